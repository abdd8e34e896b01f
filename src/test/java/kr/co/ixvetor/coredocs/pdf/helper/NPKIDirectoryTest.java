package kr.co.ixvetor.coredocs.pdf.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;

import kr.co.ixvetor.coredocs.pdf.TestKeys;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 발급자 인증서 찾기의 LDAP 단계. 디렉터리는 UnboundID 의 메모리 디렉터리 서버이며, 코드에 적힌 yessign 디렉터리 호스트와 포트(389)로
 * 연결되도록 이 테스트만 따로 -Djdk.net.hosts.file(src/test/resources/npki-hosts) 를 받은 JVM 에서 돕니다 (pom.xml).
 */
class NPKIDirectoryTest {
    private static final String CA_DN = "CN=yessignCA Test,OU=AccreditedCA,O=yessign,C=kr";
    private static final String EMPTY_DN = "CN=Empty,OU=AccreditedCA,O=yessign,C=kr";

    private static InMemoryDirectoryServer server;
    private static TestKeys keys;

    @BeforeAll
    static void start() throws Exception {
        keys = new TestKeys(CA_DN, null);
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("O=yessign,C=kr");
        // No schema, so entries are accepted with any object class and attribute without checks.
        config.setSchema(null);
        // Fixed port 389 on loopback, matching the port written in the code.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 389, null));
        server = new InMemoryDirectoryServer(config);
        // Parents are added before children, since the directory rejects entries whose parent is
        // missing.
        server.add(new Entry("O=yessign,C=kr", new Attribute("objectClass", "organization")));
        server.add(new Entry("OU=AccreditedCA,O=yessign,C=kr", new Attribute("objectClass", "organizationalUnit")));
        server.add(new Entry(CA_DN, new Attribute("objectClass", "certificationAuthority"),
                new Attribute("caCertificate;binary", keys.caCertificate.getEncoded())));
        // An entry without a caCertificate attribute must give null rather than fail.
        server.add(new Entry(EMPTY_DN, new Attribute("objectClass", "person")));
        server.startListening();
    }

    @AfterAll
    static void stop() {
        server.shutDown(true);
    }

    @Test
    void readsCaCertificateFromEntry() throws Exception {
        assertArrayEquals(keys.caCertificate.getEncoded(), LDAPHelper.getCACertificate("ldap://127.0.0.1:389/" + CA_DN));
        assertNull(LDAPHelper.getCACertificate("ldap://127.0.0.1:389/" + EMPTY_DN));
    }

    @Test
    void resolverFindsIssuerInItsAuthoritysDirectory() {
        // The signer has no AIA, so only the LDAP step can find the issuer. Without withLDAP the
        // result is null.
        assertEquals(keys.caCertificate, new IssuerCertificateResolver().withLDAP().findIssuerCertificate(keys.signerCertificate));
        assertNull(new IssuerCertificateResolver().findIssuerCertificate(keys.signerCertificate));
    }
}
