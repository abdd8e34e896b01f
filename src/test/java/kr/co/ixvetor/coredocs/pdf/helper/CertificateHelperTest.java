package kr.co.ixvetor.coredocs.pdf.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import kr.co.ixvetor.coredocs.pdf.TestKeys;
import kr.co.ixvetor.coredocs.pdf.helper.CertificateHelper.NPKICertificateAuthority;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertificateHelperTest {
    private static TestKeys keys;

    @BeforeAll
    static void keys() throws Exception {
        // Null AIA URL: certificates from these keys carry no location for fetching the issuer.
        keys = new TestKeys("CN=Test CA,O=CoreDocs Test", null);
    }

    @Test
    void npkiAuthorityByPolicyArcAndOrganization() throws Exception {
        // The organization is the test one, so only the policy OID can lead to YESSIGN.
        X509Certificate yessignPolicy = TestKeys.certificate("CN=Policy,O=CoreDocs Test", keys.signerKeyPair.getPublic(), keys.caCertificate,
                keys.caKeyPair, false, builder -> TestKeys.add(builder, Extension.certificatePolicies, false,
                        new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.410.200005.1.1.4")))));
        assertEquals(NPKICertificateAuthority.YESSIGN, CertificateHelper.getNPKICertificateAuthority(yessignPolicy));
        // No policy and an unrecognized organization give UNKNOWN, not null.
        assertEquals(NPKICertificateAuthority.UNKNOWN, CertificateHelper.getNPKICertificateAuthority(keys.signerCertificate));
        // With only a principal, the authority is told from the organization attribute.
        assertEquals(NPKICertificateAuthority.TRADESIGN, CertificateHelper.getNPKICertificateAuthority(
                new X500Principal("CN=User,OU=Personal,O=TradeSign,C=KR")));
        // The organization must match whole. A name that merely starts with a known one is
        // UNKNOWN.
        assertEquals(NPKICertificateAuthority.UNKNOWN, CertificateHelper.getNPKICertificateAuthority(new X500Principal("CN=User,O=yessign2,C=KR")));
        // Expected to be an empty list here, not null.
        assertEquals(List.of(), CertificateHelper.NPKICertificates.getAll());
    }

    @Test
    void ldapEntryUrlEscapesTheDistinguishedName() {
        // The # arrives backslash-escaped from the DN, and both the backslash and the # are
        // percent-encoded. Commas and = stay literal so the DN structure survives.
        assertEquals("ldap://ds.yessign.or.kr:389/CN=Hong%20Gildong%5C%23%3F%7C,OU=AccreditedCA,O=yessign,C=kr",
                CertificateHelper.getLdapEntryUrl(new X500Principal("CN=Hong Gildong#?|,OU=AccreditedCA,O=yessign,C=kr")));
        // Characters outside ASCII become percent-encoded UTF-8 bytes. The attribute name is
        // appended after '?'.
        assertEquals("ldap://ds.yessign.or.kr:389/CN=%ED%99%8D,O=yessign,C=kr?caCertificate",
                CertificateHelper.getLdapEntryUrl(new X500Principal("CN=\ud64d,O=yessign,C=kr"), LDAPHelper.AttributeName.CA_CERTIFICATE));
        // A DN outside the known directory yields null instead of a URL.
        assertNull(CertificateHelper.getLdapEntryUrl(new X500Principal("CN=Other,O=CoreDocs Test")));
    }

    @Test
    void readsAiaCrlAndOcspUris() throws Exception {
        X509Certificate certificate = TestKeys.certificate("CN=URIs,O=CoreDocs Test", keys.signerKeyPair.getPublic(), keys.caCertificate,
                keys.caKeyPair, false, builder -> {
                    // One AIA extension holds both access methods, so the getters must separate
                    // them by method.
                    TestKeys.add(builder, Extension.authorityInfoAccess, false, AuthorityInformationAccess.getInstance(new DERSequence(new AccessDescription[] {
                            new AccessDescription(X509ObjectIdentifiers.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1/ca.cer")),
                            new AccessDescription(X509ObjectIdentifiers.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1/ocsp"))})));
                    TestKeys.add(builder, Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                            new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,
                                    "ldap://127.0.0.1/cn=crl,o=test"))), null, null)}));
                });
        assertEquals(List.of(URI.create("http://127.0.0.1/ca.cer")), CertificateHelper.getCAIssuerURIs(certificate));
        assertEquals(List.of(URI.create("http://127.0.0.1/ocsp")), CertificateHelper.getOCSPURIs(certificate));
        // The ldap scheme is kept as written for CRL distribution points.
        assertEquals(List.of(URI.create("ldap://127.0.0.1/cn=crl,o=test")), CertificateHelper.getCRLDistributionPointURIs(certificate));
        // A certificate without an AIA extension gives an empty list.
        assertEquals(List.of(), CertificateHelper.getCAIssuerURIs(keys.caCertificate));
    }

    @Test
    void issuerRules() throws Exception {
        assertTrue(CertificateHelper.isSelfSigned(keys.caCertificate));
        assertFalse(CertificateHelper.isSelfSigned(keys.signerCertificate));
        assertTrue(CertificateHelper.isIssuedBy(keys.signerCertificate, keys.caCertificate));

        KeyPair otherKeyPair = TestKeys.keyPair();
        // Same subject as the CA but a different key. A name match alone must not count as
        // issuance.
        X509Certificate sameNameOtherKey = TestKeys.certificate("CN=Test CA,O=CoreDocs Test", otherKeyPair.getPublic(), null, otherKeyPair, true, b -> { });
        assertFalse(CertificateHelper.isIssuedBy(keys.signerCertificate, sameNameOtherKey));
        // 키 식별자가 없는 발급자 후보는 서명 검증으로 가린다
        X509Certificate noKeyIdentifiers = TestKeys.certificate("CN=Test CA,O=CoreDocs Test", otherKeyPair.getPublic(), null, otherKeyPair, true,
                builder -> { });
        assertFalse(CertificateHelper.isIssuedBy(keys.signerCertificate, withoutKeyIdentifiers(noKeyIdentifiers, otherKeyPair)));

        // The same-named impostor comes first and must be skipped. The result is the very instance
        // from the list.
        assertSame(keys.caCertificate, CertificateHelper.findIssuerCertificate(keys.signerCertificate, List.of(sameNameOtherKey, keys.caCertificate)));
        X509Certificate caWithoutSki = withoutKeyIdentifiers(keys.caCertificate, keys.caKeyPair);
        // Without key identifiers the real CA is still found, because the signer's signature
        // verifies with its key.
        assertSame(caWithoutSki, CertificateHelper.findIssuerCertificate(keys.signerCertificate, List.of(caWithoutSki)));
        // No candidate issued the CA certificate, so null.
        assertNull(CertificateHelper.findIssuerCertificate(keys.caCertificate, List.of(keys.signerCertificate)));
    }

    /** 같은 주체와 키로, 키 식별자 없이 다시 만든 자가 서명 인증서. */
    private static X509Certificate withoutKeyIdentifiers(X509Certificate certificate, KeyPair keyPair) throws Exception {
        // Issuer equals subject and no extensions are added, so the result has no key identifiers
        // at all.
        var holder = new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(certificate.getSubjectX500Principal(), certificate.getSerialNumber(),
                certificate.getNotBefore(), certificate.getNotAfter(), certificate.getSubjectX500Principal(), keyPair.getPublic())
                .build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
        return new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(holder);
    }

    @Test
    void asn1KindsAreTold() throws Exception {
        byte[] cms = keys.sign(new byte[] {1, 2, 3}, false).getEncoded();
        byte[] certificate = keys.caCertificate.getEncoded();
        assertTrue(ASN1Helper.isCMSSignedData(ASN1Helper.toASN1Primitive(cms)));
        assertFalse(ASN1Helper.isCMSSignedData(ASN1Helper.toASN1Primitive(certificate)));
        assertTrue(ASN1Helper.isCertificate(ASN1Helper.toASN1Primitive(certificate)));
        assertFalse(ASN1Helper.isCertificate(ASN1Helper.toASN1Primitive(cms)));
        // A SEQUENCE of the wrong shape is not a certificate. The check must look past the outer
        // tag.
        assertFalse(ASN1Helper.isCertificate(new DERSequence(new ASN1ObjectIdentifier("1.2.3"))));
    }
}
