package kr.co.ixvetor.coredocs.pdf;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.security.auth.x500.X500Principal;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;

/**
 * 테스트용 키와 인증서(CA, 서명자)와 CMS 서명을 BouncyCastle 로 만듭니다.
 */
public final class TestKeys {
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    public final KeyPair caKeyPair = keyPair();
    public final X509Certificate caCertificate;
    public final KeyPair signerKeyPair = keyPair();
    public final X509Certificate signerCertificate;

    /** CA 와, 그 CA 가 발급한 서명자 인증서. aiaUri 가 있으면 서명자 인증서의 AIA caIssuers 가 됩니다. */
    public TestKeys(String caDn, String aiaUri) throws Exception {
        caCertificate = certificate(caDn, caKeyPair.getPublic(), null, caKeyPair, true, b -> { });
        signerCertificate = certificate("CN=Test Signer,O=CoreDocs Test", signerKeyPair.getPublic(), caCertificate, caKeyPair, false, builder -> {
            if (aiaUri != null)
                add(builder, Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                        new AccessDescription(X509ObjectIdentifiers.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, aiaUri))));
        });
    }

    public static KeyPair keyPair() {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyPairGenerator.initialize(2048);
            return keyPairGenerator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** issuer 가 null 이면 자가 서명. 주체 키 식별자와(발급자가 있으면) 상위 키 식별자를 넣습니다. */
    public static X509Certificate certificate(String subjectDn, PublicKey publicKey, X509Certificate issuer, KeyPair issuerKeyPair,
            boolean ca, Consumer<X509v3CertificateBuilder> extensions) throws Exception {
        X500Name subject = X500Name.getInstance(new X500Principal(subjectDn).getEncoded());
        X500Name issuerName = issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(SERIAL.incrementAndGet()),
                new Date(now - 3_600_000L), new Date(now + 86_400_000L), subject, publicKey);
        JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
        add(builder, Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(publicKey));
        add(builder, Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(issuerKeyPair.getPublic()));
        if (ca)
            add(builder, Extension.basicConstraints, true, new BasicConstraints(true));
        extensions.accept(builder);
        X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeyPair.getPrivate()));
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    public static void add(X509v3CertificateBuilder builder, org.bouncycastle.asn1.ASN1ObjectIdentifier oid, boolean critical,
            org.bouncycastle.asn1.ASN1Encodable value) {
        try {
            builder.addExtension(oid, critical, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SHA256withRSA CMS 서명. 서명자 인증서만 담습니다. */
    public CMSSignedData sign(byte[] content, boolean encapsulate) throws Exception {
        return sign(content, encapsulate, signerKeyPair.getPrivate(), signerCertificate);
    }

    /** PDF 의 서명이 그 바이트 범위에 대해 서명자 인증서로 검증되는지 확인합니다. */
    public static boolean verifies(byte[] pdf, PDSignature pdSignature) throws Exception {
        CMSSignedData cmsSignedData = new CMSSignedData(new CMSProcessableByteArray(pdSignature.getSignedContent(pdf)),
                ContentInfo.getInstance(new ASN1InputStream(pdSignature.getContents(pdf)).readObject()));
        SignerInformation signerInformation = cmsSignedData.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder certificateHolder = (X509CertificateHolder) cmsSignedData.getCertificates().getMatches(signerInformation.getSID()).iterator().next();
        return signerInformation.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificateHolder));
    }

    /** 미리 계산된 SHA-256 다이제스트에 대한 detached CMS 서명. 서명자 인증서만 담습니다. */
    public CMSSignedData signDigest(byte[] digest) throws Exception {
        AlgorithmIdentifier sha256 = new DefaultDigestAlgorithmIdentifierFinder().find("SHA-256");
        DigestCalculatorProvider digestCalculatorProvider = algorithm -> new DigestCalculator() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return sha256;
            }

            public OutputStream getOutputStream() {
                return OutputStream.nullOutputStream();
            }

            public byte[] getDigest() {
                return digest;
            }
        };
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digestCalculatorProvider)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(signerKeyPair.getPrivate()), signerCertificate));
        generator.addCertificates(new JcaCertStore(List.of(signerCertificate)));
        return generator.generate(new CMSAbsentContent(), false);
    }

    public static CMSSignedData sign(byte[] content, boolean encapsulate, PrivateKey privateKey, X509Certificate certificate) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(privateKey), certificate));
        generator.addCertificates(new JcaCertStore(List.of(certificate)));
        return generator.generate(new CMSProcessableByteArray(content), encapsulate);
    }
}
