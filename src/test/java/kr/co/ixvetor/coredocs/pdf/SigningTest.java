package kr.co.ixvetor.coredocs.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Function;

import kr.co.ixvetor.coredocs.pdf.helper.CMSHelper;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.Annotation;
import kr.co.ixvetor.coredocs.pdf.interactive.form.Field;
import kr.co.ixvetor.coredocs.pdf.interactive.form.SignatureField;
import kr.co.ixvetor.coredocs.pdf.stubs.StubTimeStampServer;
import kr.co.ixvetor.coredocs.pdf.tools.TSAClient;
import kr.co.ixvetor.coredocs.pdf.tools.Verifier;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.util.Hex;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 서명 작업. 라이선스가 필요한 Signer.sign 과 TimeStamper.addDocumentTimeStamp 는 라이선스 확인 뒤의 단계를
 * 같은 패키지에서 그대로 밟아 시험합니다. 키는 만들지 않습니다.
 */
class SigningTest {
    private static StubTimeStampServer timeStampServer;
    private static HttpServer aiaServer;
    private static TestKeys keys;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        timeStampServer = new StubTimeStampServer(0, List.of(StubTimeStampServer.DEFAULT_POLICY_OID), null, null);
        aiaServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        keys = new TestKeys("CN=Test CA,O=CoreDocs Test", "http://127.0.0.1:" + aiaServer.getAddress().getPort() + "/ca.cer");
        byte[] caCertificate = keys.caCertificate.getEncoded();
        aiaServer.createContext("/ca.cer", exchange -> {
            exchange.sendResponseHeaders(200, caCertificate.length);
            exchange.getResponseBody().write(caCertificate);
            exchange.close();
        });
        aiaServer.start();
    }

    @AfterAll
    static void stop() {
        timeStampServer.close();
        aiaServer.stop(0);
    }

    static Function<InputStream, byte[]> timeStampFunction() throws IOException {
        TSAClient tsaClient = new TSAClient(timeStampServer.getUri());
        return inputStream -> {
            try {
                return tsaClient.getTimeStampToken(inputStream);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    /** Signer.sign(path, cachePath[, timeStampFunction], close) 의 라이선스 확인 뒤 단계. */
    static void signBehindCheck(Document document, Path path, Function<InputStream, byte[]> timeStampFunction) throws Exception {
        Signer signer = new Signer(document);
        signer.validateSigningSignatureFields();
        Path tempPath = Document.resolveTempPath(path);
        try (FileOutputStream fileOutputStream = new FileOutputStream(tempPath.toFile())) {
            if (signer.digitalSignatureField == null) {
                for (SignatureField signatureField : signer.signingSignatureFields)
                    signatureField.sign();
            } else {
                byte[] contents = Hex.decodeHex(signer.digitalSignatureField.getSignature().getContents());
                CMSSignedData cmsSignedData = CMSHelper.addMissingChainCertificates(
                        CMSHelper.toDetachedCMSSignedData(CMSHelper.toCMSSignedData(contents)));
                if (timeStampFunction != null)
                    cmsSignedData = SignerBase.addSignatureTimeStampToken(cmsSignedData, timeStampFunction);
                signer.getExternalSigningSupport(fileOutputStream).setSignature(cmsSignedData.getEncoded());
            }
            document.getPDDocument().saveIncremental(fileOutputStream);
        }
        Document.replaceWithTempFile(tempPath, path);
        document.getPDDocument().close();
    }

    /** 서명되지 않은 DIGITAL_SIGNATURE 필드 sign1 을 저장하고, 두 번에 나누어 서명합니다. */
    private Path signTwoPass(Function<InputStream, byte[]> timeStampFunction) throws Exception {
        Path path = TestPdfs.createForm(dir.resolve("form.pdf"));
        Document document = new Document(path);
        PieceInfoTest.addSignatureField(document, null, "sign1", SignatureField.SubType.DIGITAL_SIGNATURE,
                new int[] {0}, new Annotation.Dock[] {Annotation.Dock.NONE});
        document.applyToPDF(path, null);
        document.getPDDocument().close();
        Calendar signDate = Calendar.getInstance();

        Document first = new Document(path);
        first.setSigningSignatureFieldIds(List.of("sign1"));
        ((SignatureField) first.findFieldById("sign1")).getSignature().setSignDate(signDate);
        byte[] digest = new Signer(first).digest();
        first.getPDDocument().close();

        CMSSignedData cmsSignedData = keys.signDigest(digest);

        Document second = new Document(path);
        second.setSigningSignatureFieldIds(List.of("sign1"));
        SignatureField signatureField = (SignatureField) second.findFieldById("sign1");
        signatureField.getSignature().setSignDate(signDate);
        signatureField.getSignature().setContents(Hex.getString(cmsSignedData.getEncoded()));
        signBehindCheck(second, path, timeStampFunction);
        return path;
    }

    private static CMSSignedData cms(byte[] pdf, PDSignature pdSignature) throws IOException, org.bouncycastle.cms.CMSException {
        try (ASN1InputStream asn1InputStream = new ASN1InputStream(pdSignature.getContents(pdf))) {
            return new CMSSignedData(ContentInfo.getInstance(asn1InputStream.readObject()));
        }
    }

    @Test
    void twoPassDigitalSignatureWithChainAndTimeStamp() throws Exception {
        Path path = signTwoPass(timeStampFunction());

        byte[] pdf = Files.readAllBytes(path);
        try (PDDocument pdDocument = Loader.loadPDF(pdf)) {
            PDSignature pdSignature = pdDocument.getSignatureDictionaries().get(0);
            assertTrue(TestKeys.verifies(pdf, pdSignature));
            CMSSignedData cmsSignedData = cms(pdf, pdSignature);
            assertTrue(cmsSignedData.getCertificates().getMatches(null).contains(new X509CertificateHolder(keys.caCertificate.getEncoded())));
            assertTrue(CMSHelper.hasCompleteCertificateChain(cmsSignedData));

            SignerInformation signerInformation = cmsSignedData.getSignerInfos().getSigners().iterator().next();
            var attribute = signerInformation.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            TimeStampToken timeStampToken = new TimeStampToken(new CMSSignedData(attribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signerInformation.getSignature()),
                    timeStampToken.getTimeStampInfo().getMessageImprintDigest());
        }
    }

    @Test
    void stampSignatureBecomesRubberStamps() throws Exception {
        Path path = TestPdfs.createForm(dir.resolve("form.pdf"));
        Document document = new Document(path);
        PieceInfoTest.addSignatureField(document, null, "stamp1", SignatureField.SubType.STAMP, new int[] {0}, new Annotation.Dock[] {Annotation.Dock.NONE});
        SignatureField cross = PieceInfoTest.addSignatureField(document, null, "cross", SignatureField.SubType.CROSS_PAGE_STAMP, new int[] {0, 1},
                new Annotation.Dock[] {Annotation.Dock.TOP, Annotation.Dock.BOTTOM});
        cross.setCrossPagePosition(SignatureField.CrossPagePosition.TOP_AND_BOTTOM);
        document.applyToPDF(path, null);
        document.getPDDocument().close();

        Document signing = new Document(path);
        signing.setSigningSignatureFieldIds(List.of("stamp1", "cross"));
        for (String id : List.of("stamp1", "cross")) {
            for (Annotation widget : signing.findFieldById(id).getWidgets())
                widget.setNewImageByteArray(TestPdfs.png(80, 40));
        }
        signBehindCheck(signing, path, null);

        try (PDDocument pdDocument = Loader.loadPDF(path.toFile())) {
            List<String> contents = new ArrayList<>();
            for (int pageIndex = 0; pageIndex < 2; pageIndex++) {
                for (PDAnnotation pdAnnotation : pdDocument.getPage(pageIndex).getAnnotations()) {
                    if (pdAnnotation instanceof PDAnnotationRubberStamp)
                        contents.add(pdAnnotation.getAnnotationName() + " " + new String(
                                pdAnnotation.getNormalAppearanceStream().getContentStream().toByteArray(), StandardCharsets.ISO_8859_1).trim());
                }
            }
            assertEquals(List.of("stamp1-widget-0 q 80.0 0 0 40.0 0.0 0.0 cm /img1 Do Q", "cross-widget-0 q 80.0 0 0 80.0 0.0 0.0 cm /img1 Do Q",
                    "cross-widget-1 q 80.0 0 0 80.0 0.0 -40.0 cm /img1 Do Q"), contents);
        }
        Document reopened = new Document(path);
        assertTrue(((SignatureField) reopened.findFieldById("stamp1")).isSigned());
        assertTrue(((SignatureField) reopened.findFieldById("cross")).isSigned());
        reopened.getPDDocument().close();
    }

    @Test
    void documentTimeStampLocksTheForm() throws Exception {
        Path path = TestPdfs.createForm(dir.resolve("form.pdf"));
        Document document = new Document(path);
        TimeStamper timeStamper = new TimeStamper(document);
        SignatureField signatureField = timeStamper.createDocumentTimeStampSignatureField("doc-ts");

        // TimeStamper.addDocumentTimeStamp(signatureField, true, function, path, null, true) 의 라이선스 확인 뒤 단계
        signatureField.getSignature().setSignDate(Calendar.getInstance());
        document.setSigningSignatureFieldIds(List.of(signatureField.getId()));
        for (Field field : document.getDocumentCatalog().getAcroForm().getFieldTree()) {
            if (!(field instanceof kr.co.ixvetor.coredocs.pdf.interactive.form.NonTerminalField) && !field.isReadOnly()) {
                field.setReadOnly(true);
                field.setStatus(Field.Status.UPDATE);
            }
        }
        document.applyToPDF(path, null);
        signatureField.lock();
        timeStamper.validateSigningSignatureFields();
        Path tempPath = Document.resolveTempPath(path);
        try (FileOutputStream fileOutputStream = new FileOutputStream(tempPath.toFile())) {
            var externalSigningSupport = timeStamper.getExternalSigningSupport(fileOutputStream);
            byte[] timeStampToken = timeStampFunction().apply(externalSigningSupport.getContent());
            externalSigningSupport.setSignature(CMSHelper.addMissingChainCertificates(CMSHelper.toCMSSignedData(timeStampToken)).getEncoded());
            document.getPDDocument().saveIncremental(fileOutputStream);
        }
        Document.replaceWithTempFile(tempPath, path);
        document.getPDDocument().close();

        byte[] pdf = Files.readAllBytes(path);
        try (PDDocument pdDocument = Loader.loadPDF(pdf)) {
            PDSignature pdSignature = pdDocument.getSignatureDictionaries().get(0);
            assertEquals("DocTimeStamp", pdSignature.getCOSObject().getNameAsString(COSName.TYPE));
            TimeStampToken timeStampToken = new TimeStampToken(cms(pdf, pdSignature));
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(pdSignature.getSignedContent(pdf)),
                    timeStampToken.getTimeStampInfo().getMessageImprintDigest());
            for (var pdField : pdDocument.getDocumentCatalog().getAcroForm().getFieldTree()) {
                if (pdField instanceof org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField && !"doc-ts".equals(pdField.getFullyQualifiedName()))
                    assertTrue(pdField.isReadOnly(), pdField.getFullyQualifiedName());
            }
            assertNotNull(pdDocument.getDocumentCatalog().getAcroForm().getField("doc-ts").getCOSObject().getCOSDictionary(COSName.getPDFName("Lock")));
        }
    }

    @Test
    void timeStampAddedToExistingSignature() throws Exception {
        Path path = signTwoPass(null);
        byte[] signed = Files.readAllBytes(path);
        byte[] signatureValue;
        int[] byteRange;
        try (PDDocument pdDocument = Loader.loadPDF(signed)) {
            PDSignature pdSignature = pdDocument.getSignatureDictionaries().get(0);
            byteRange = pdSignature.getByteRange();
            signatureValue = cms(signed, pdSignature).getSignerInfos().getSigners().iterator().next().getSignature();
        }
        byte[] timeStampToken = timeStampFunction().apply(new java.io.ByteArrayInputStream(signatureValue));

        Document refused = new Document(path);
        assertThrows(IllegalArgumentException.class,
                () -> new TimeStamper(refused).addTimeStampToSignature(timeStampToken, "name", path, null, true));
        assertArrayEquals(signed, Files.readAllBytes(path));

        Document document = new Document(path);
        new TimeStamper(document).addTimeStampToSignature(timeStampToken, "sign1", path, null, true);

        byte[] pdf = Files.readAllBytes(path);
        assertEquals(signed.length, pdf.length);
        try (PDDocument pdDocument = Loader.loadPDF(pdf)) {
            PDSignature pdSignature = pdDocument.getSignatureDictionaries().get(0);
            assertArrayEquals(byteRange, pdSignature.getByteRange());
            assertTrue(TestKeys.verifies(pdf, pdSignature));
            SignerInformation signerInformation = cms(pdf, pdSignature).getSignerInfos().getSigners().iterator().next();
            var attribute = signerInformation.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            assertArrayEquals(timeStampToken, attribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded());
        }
    }

    @Test
    void verifierHandsEachSignatureToTheCheck() throws Exception {
        Path path = signTwoPass(null);
        byte[] pdf = Files.readAllBytes(path);
        PDSignature pdSignature;
        try (PDDocument pdDocument = Loader.loadPDF(pdf)) {
            pdSignature = pdDocument.getSignatureDictionaries().get(0);
        }
        List<Verifier.VerificationInput> inputs = new ArrayList<>();

        List<Verifier.Result> results = Verifier.verifyAll(pdf, input -> {
            inputs.add(input);
            return new Verifier.Outcome(Verifier.Verdict.VALID, Verifier.CertStatus.VALID, "Test Signer", "CN=Test CA");
        });
        assertEquals(1, results.size());
        assertArrayEquals(pdSignature.getSignedContent(pdf), inputs.get(0).signedContent);
        assertArrayEquals(pdSignature.getContents(pdf), inputs.get(0).signature);
        assertEquals("ETSI.CAdES.detached", inputs.get(0).subFilter);
        assertEquals(Verifier.Verdict.VALID, results.get(0).verdict);
        assertEquals("Test Signer", results.get(0).signerName);

        Verifier.Result unknown = Verifier.verify(pdf, 0, input -> null);
        assertEquals(Verifier.Verdict.UNVERIFIABLE, unknown.verdict);
        assertEquals(Verifier.CertStatus.UNKNOWN, unknown.certStatus);
        Verifier.Result timeStamp = Verifier.verify(pdf, 0, input -> new Verifier.Outcome(Verifier.Verdict.TIMESTAMP, null, null, null));
        assertEquals(Verifier.Verdict.TIMESTAMP, timeStamp.verdict);
        assertNull(timeStamp.certStatus);
        Verifier.Result failed = Verifier.verify(pdf, 0, input -> {
            throw new IllegalStateException("broken check");
        });
        assertEquals(Verifier.Verdict.UNVERIFIABLE, failed.verdict);
        assertEquals("broken check", failed.reason);
        assertThrows(IndexOutOfBoundsException.class, () -> Verifier.verify(pdf, 1, input -> null));
    }
}
