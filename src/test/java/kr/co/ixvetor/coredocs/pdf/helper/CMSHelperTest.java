package kr.co.ixvetor.coredocs.pdf.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kr.co.ixvetor.coredocs.pdf.TestKeys;
import kr.co.ixvetor.coredocs.pdf.stubs.StubTimeStampServer;
import kr.co.ixvetor.coredocs.pdf.tools.TSAClient;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.CollectionStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CMSHelperTest {
    private static final byte[] CONTENT = {1, 2, 3, 4};

    private static HttpServer aiaServer;
    private static TestKeys keys;
    private static TestKeys wrongKeys;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port. The AIA URLs below are built from it, so the
        // server must exist before the TestKeys that embed them.
        aiaServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + aiaServer.getAddress().getPort();
        keys = new TestKeys("CN=Test CA,O=CoreDocs Test", base + "/ca.cer");
        // Both key sets use the same CA name, so only keys and signatures can tell the right
        // issuer from the wrong one.
        wrongKeys = new TestKeys("CN=Test CA,O=CoreDocs Test", base + "/wrong.cer");
        // /wrong.cer 는 같은 이름의 다른 CA: 서명자 인증서를 발급하지 않았다
        KeyPair otherKeyPair = TestKeys.keyPair();
        X509Certificate otherCa = TestKeys.certificate("CN=Test CA,O=CoreDocs Test", otherKeyPair.getPublic(), null, otherKeyPair, true, b -> { });
        for (var served : List.of(new Object[] {"/ca.cer", keys.caCertificate}, new Object[] {"/wrong.cer", otherCa})) {
            // The DER bytes are encoded once per path, outside the handler, so each request only
            // writes them.
            byte[] body = ((X509Certificate) served[1]).getEncoded();
            aiaServer.createContext((String) served[0], exchange -> {
                // The declared length equals the body length, so the client reads exactly one
                // encoded certificate.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        // Started only after every context is registered, so no early request can get a 404.
        aiaServer.start();
    }

    @AfterAll
    static void stop() {
        aiaServer.stop(0);
    }

    @Test
    void chainIsCompletedByAia() throws Exception {
        CMSSignedData cmsSignedData = keys.sign(CONTENT, false);
        // The signed data carries only the signer certificate, whose issuer is absent, so the
        // signer is where the chain breaks.
        assertFalse(CMSHelper.hasCompleteCertificateChain(cmsSignedData));
        assertEquals(List.of(keys.signerCertificate), CMSHelper.getChainBreakCertificates(cmsSignedData));

        // Completion follows the signer's AIA URL to /ca.cer and adds what it fetched.
        CMSSignedData completed = CMSHelper.addMissingChainCertificates(cmsSignedData);
        assertEquals(Set.of(keys.signerCertificate, keys.caCertificate), Set.copyOf(CMSHelper.getCertificates(completed)));
        assertTrue(CMSHelper.hasCompleteCertificateChain(completed));
        assertEquals(List.of(), CMSHelper.getChainBreakCertificates(completed));

        // /wrong.cer returns a CA with the same name but another key. It must not be added, so the
        // store stays signer-only.
        CMSSignedData notIssuer = CMSHelper.addMissingChainCertificates(wrongKeys.sign(CONTENT, false));
        assertEquals(List.of(wrongKeys.signerCertificate), CMSHelper.getCertificates(notIssuer));
    }

    @Test
    void detachingKeepsSignersAndCertificates() throws Exception {
        CMSSignedData encapsulated = keys.sign(CONTENT, true);
        CMSSignedData detached = CMSHelper.toDetachedCMSSignedData(encapsulated);

        assertTrue(detached.isDetachedSignature());
        assertEquals(CMSHelper.getCertificates(encapsulated), CMSHelper.getCertificates(detached));
        SignerInformation signer = detached.getSignerInfos().getSigners().iterator().next();
        assertArrayEquals(encapsulated.getSignerInfos().getSigners().iterator().next().getSignature(), signer.getSignature());
        // Verifying against CONTENT supplied from outside shows that detaching kept the signature
        // and signed attributes intact.
        assertTrue(new CMSSignedData(new CMSProcessableByteArray(CONTENT), detached.getEncoded()).getSignerInfos().getSigners().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().build(keys.signerCertificate)));
    }

    @Test
    void addCertificatesAddsOnlyNewOnesAndKeepsCrls() throws Exception {
        // Any CRL from the test CA will do. Only its survival through addCertificates is checked.
        X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(X500Name.getInstance(keys.caCertificate.getSubjectX500Principal().getEncoded()), new Date());
        X509CRLHolder crl = crlBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.caKeyPair.getPrivate()));
        CMSSignedData signed = keys.sign(CONTENT, false);
        // Null leaves out attribute certificates. The existing certificates are kept and the CRL
        // store is attached.
        CMSSignedData withCrl = CMSSignedData.replaceCertificatesAndCRLs(signed, signed.getCertificates(), null, new CollectionStore<>(List.of(crl)));

        // The signer is already present and the CA appears twice, so exactly two certificates must
        // result.
        CMSSignedData added = CMSHelper.addCertificates(withCrl, List.of(keys.signerCertificate, keys.caCertificate, keys.caCertificate));
        assertEquals(2, CMSHelper.getCertificates(added).size());
        assertEquals(Set.of(keys.signerCertificate, keys.caCertificate), Set.copyOf(CMSHelper.getCertificates(added)));
        assertEquals(List.of(crl), List.copyOf(added.getCRLs().getMatches(null)));

        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        // The attribute value is simply the signed data itself. Only the presence of an
        // archive-timestamp attribute matters here.
        attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_archiveTimestamp, new DERSet(ASN1Primitive.fromByteArray(signed.getEncoded()))));
        CMSSignedData archived = CMSSignedData.replaceSigners(signed, new SignerInformationStore(
                SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(attributes))));
        // Once an archive timestamp exists, adding certificates must fail instead of changing the
        // signed data.
        assertThrows(CMSException.class, () -> CMSHelper.addCertificates(archived, List.of(keys.caCertificate)));
    }

    @Test
    void timeStampTokensAreFoundInUnsignedAttributes() throws Exception {
        CMSSignedData signed = keys.sign(CONTENT, false);
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        byte[] token;
        // A free port, one accepted policy and no credentials. The server closes once the single
        // token is fetched.
        try (StubTimeStampServer server = new StubTimeStampServer(0, List.of(StubTimeStampServer.DEFAULT_POLICY_OID), null, null)) {
            // The token is taken over the signer's signature bytes, as a signature timestamp is.
            token = new TSAClient(server.getUri()).getTimeStampToken(new ByteArrayInputStream(signer.getSignature()));
        }
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Primitive.fromByteArray(token))));
        CMSSignedData stamped = CMSSignedData.replaceSigners(signed, new SignerInformationStore(
                SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(attributes))));

        assertFalse(CMSHelper.hasTimeStampToken(signed));
        // The call without a location argument must also find tokens in unsigned attributes.
        assertTrue(CMSHelper.hasTimeStampToken(stamped));
        assertTrue(CMSHelper.hasTimeStampToken(stamped, CMSHelper.SignerInfoAttributeLocation.UNSIGNED));
        assertFalse(CMSHelper.hasTimeStampToken(stamped, CMSHelper.SignerInfoAttributeLocation.SIGNED));
        List<CMSSignedData> tokens = CMSHelper.getTimeStampTokens(stamped);
        assertEquals(1, tokens.size());
        // The token comes back byte-for-byte as the server returned it.
        assertArrayEquals(token, tokens.get(0).getEncoded());
        assertTrue(CMSHelper.isTimeStampToken(tokens.get(0)));
        assertFalse(CMSHelper.isTimeStampToken(signed));
    }
}
