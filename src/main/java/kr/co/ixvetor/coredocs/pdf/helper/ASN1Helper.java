package kr.co.ixvetor.coredocs.pdf.helper;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * ASN1 파싱과 검사를 위한 유틸리티 클래스입니다.
 * 이 클래스는 ASN1 데이터를 디코딩, 검사하는 정적 메서드들을 제공합니다.
 */
@Slf4j
public class ASN1Helper {

    /**
     * 주어진 바이트 배열을 ASN1 Primitive 객체로 변환합니다.
     *
     * @param bytes 변환할 바이트 배열
     * @return ASN1Primitive 객체, 또는 입력 데이터가 없을 경우 null
     * @throws IOException 데이터를 변환하는 과정에서 발생할 수 있는 예외
     */
    public static ASN1Primitive toASN1Primitive(byte[] bytes) throws IOException {
        // Null or empty input yields null rather than a parse error.
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        // Only the first object is read. Any trailing bytes, such as zero padding, are ignored.
        try (var asn1InputStream = new ASN1InputStream(new ByteArrayInputStream(bytes))) {
            return asn1InputStream.readObject();
        } catch (final IOException e) {
            log.error("ASN1Helper.toASN1Primitive", e);
            throw e;
        }
    }

    /**
     * 주어진 ASN1 Primitive 객체가 CMSSignedData인지 확인합니다.
     *
     * @param asn1Primitive 확인할 ASN1Primitive 객체
     * @return CMSSignedData인 경우 true, 아닌 경우 false
     */
    public static boolean isCMSSignedData(ASN1Primitive asn1Primitive) {
        // A ContentInfo is a SEQUENCE of a contentType OID and an optional [0] content, so it has
        // one or two elements. This is a structural check only, and the content itself is not
        // parsed.
        if (!(asn1Primitive instanceof ASN1Sequence sequence)) {
            return false;
        }

        if (sequence.size() < 1 || sequence.size() > 2) {
            return false;
        }

        ASN1Primitive contentType = sequence.getObjectAt(0).toASN1Primitive();

        if (!(contentType instanceof ASN1ObjectIdentifier)) {
            return false;
        }

        if (!CMSObjectIdentifiers.signedData.equals(contentType)) {
            return false;
        }

        if (sequence.size() == 1) {
            return true;
        }

        ASN1Primitive content = sequence.getObjectAt(1).toASN1Primitive();

        if (!(content instanceof ASN1TaggedObject)) {
            return false;
        }

        ASN1TaggedObject taggedObject = (ASN1TaggedObject) content;

        // The content, when present, must carry the context-specific tag [0].
        return taggedObject.getTagClass() == BERTags.CONTEXT_SPECIFIC && taggedObject.getTagNo() == 0;
    }

    /**
     * 주어진 ASN1 Primitive 객체가 유효한 X.509 인증서인지 확인합니다.
     *
     * @param asn1Primitive 확인할 ASN1Primitive 객체
     * @return 인증서인 경우 true, 아닌 경우 false
     */
    public static boolean isCertificate(ASN1Primitive asn1Primitive) {
        // A certificate is a SEQUENCE of tbsCertificate, signatureAlgorithm and signatureValue.
        // These shape checks reject most non-certificates before the full parse.
        if (!(asn1Primitive instanceof ASN1Sequence))
            return false;

        var sequence = (ASN1Sequence) asn1Primitive;

        if (sequence.size() != 3)
            return false;

        if (!(sequence.getObjectAt(0).toASN1Primitive() instanceof ASN1Sequence))
            return false;

        if (!(sequence.getObjectAt(1).toASN1Primitive() instanceof ASN1Sequence))
            return false;

        if (!(sequence.getObjectAt(2).toASN1Primitive() instanceof ASN1BitString))
            return false;

        try {
            Certificate.getInstance(sequence);

            return true;
        } catch (final RuntimeException e) {
            log.debug("ASN1Helper.isCertificate - X.509 인증서가 아님: {}", e.toString());
        }

        return false;
    }

}
