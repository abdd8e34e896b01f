package kr.co.ixvetor.coredocs.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.List;

import kr.co.ixvetor.coredocs.pdf.license.util.DateUtil;
import kr.co.ixvetor.coredocs.pdf.license.util.NetworkUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseTest {
    @TempDir
    Path dir;

    @Test
    void badKeysLeaveLicenseInvalid() {
        // A blank key is rejected with IllegalArgumentException, and the license must still read
        // as invalid afterwards.
        assertThrows(IllegalArgumentException.class, () -> Document.setLicenseKey("  "));
        assertFalse(Document.isValidLicense());
        // A malformed key does not throw. It only leaves the license invalid, unlike the blank key
        // above.
        Document.setLicenseKey("not base64 !!");
        assertFalse(Document.isValidLicense());
        // Keys that decode as base64 but whose content is not accepted also fail without throwing.
        Document.setLicenseKey(Base64.getEncoder().encodeToString("1 1 TRIAL".getBytes(StandardCharsets.UTF_8)));
        assertFalse(Document.isValidLicense());
        Document.setLicenseKey(Base64.getEncoder().encodeToString("7 1 TRIAL AAAAAAAAAAAAAAAAAAAAAAAA".getBytes(StandardCharsets.UTF_8)));
        assertFalse(Document.isValidLicense());
    }

    @Test
    void licensedMethodsRefuseWithoutKeyAndLeaveFile() throws Exception {
        Path path = TestPdfs.createForm(dir.resolve("form.pdf"));
        byte[] original = Files.readAllBytes(path);
        Document document = new Document(path);
        document.setSigningSignatureFieldIds(List.of("name"));

        // With no valid license, signing and time-stamping must both refuse with exactly this
        // message.
        RuntimeException signError = assertThrows(RuntimeException.class, () -> new Signer(document).sign(path, null));
        assertEquals("Invalid license", signError.getMessage());
        TimeStamper timeStamper = new TimeStamper(document);
        var field = timeStamper.createDocumentTimeStampSignatureField();
        RuntimeException stampError = assertThrows(RuntimeException.class,
                () -> timeStamper.addDocumentTimeStamp(field, true, in -> new byte[0], path, null, true));
        assertEquals("Invalid license", stampError.getMessage());
        document.getPDDocument().close();

        // The refusal must leave the file byte-identical and must not leave any temp or output
        // file in the directory.
        assertArrayEquals(original, Files.readAllBytes(path));
        try (var files = Files.list(dir)) {
            assertEquals(1, files.count());
        }
    }

    @Test
    void expirationDateRules() {
        assertEquals(LocalDate.of(2030, 1, 31), DateUtil.parseExpirationDate("2030-01-31"));
        assertNull(DateUtil.parseExpirationDate(DateUtil.UNLIMITED));
        assertTrue(DateUtil.isUnlimitedLicense("unlimited"));
        assertFalse(DateUtil.isUnlimitedLicense("2030-01-31"));
        // An impossible calendar date is rejected rather than rolled over, and so is any layout
        // other than year-month-day.
        assertThrows(DateTimeParseException.class, () -> DateUtil.parseExpirationDate("2030-02-30"));
        assertThrows(DateTimeParseException.class, () -> DateUtil.parseExpirationDate("31.01.2030"));
        // A null expiration means no limit. An expiration of today is still valid, and yesterday
        // is not.
        assertTrue(DateUtil.isLicenseValid(null));
        assertTrue(DateUtil.isLicenseValid(LocalDate.now()));
        assertFalse(DateUtil.isLicenseValid(LocalDate.now().minusDays(1)));
    }

    @Test
    void ipAddressRules() throws Exception {
        for (String ip : List.of("192.168.0.1", "0.0.0.0", "255.255.255.255", "::1", "2001:db8::8a2e:370:7334"))
            assertTrue(NetworkUtil.isValidIpAddress(ip), ip);
        for (String ip : List.of("256.1.1.1", "1.2.3", "1.2.3.4.5", "a.b.c.d", "localhost", "2001:db8:::1", ""))
            assertFalse(NetworkUtil.isValidIpAddress(ip), ip);
        // The detected current address must pass the same check as the listed literals.
        assertTrue(NetworkUtil.isValidIpAddress(NetworkUtil.getCurrentIpAddress()));
    }
}
