package kr.co.ixvetor.coredocs.pdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kr.co.ixvetor.coredocs.pdf.helper.CMSHelper;
import kr.co.ixvetor.coredocs.pdf.helper.IOHelper;
import kr.co.ixvetor.coredocs.pdf.interactive.form.SignatureField;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.Attributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * PDF 문서에 대한 서명자의 기본 기능을 제공하는 추상 클래스.
 *
 * <p>
 * 이 클래스는 PDF 문서에 대한 서명 작업을 수행하기 위한 기본적인 기능과 메서드를 제공합니다.
 * 서명 필드 검증, PDF 문서내 SignatureField 객체에 서명 수행, 외부 서명 지원 객체 생성 등
 * 다양한 작업이 포함되어 있습니다. 상속을 통해 특정 서명 처리를 구현할 수 있도록 설계되었습니다.
 * </p>
 *
 * @fieldname document PDF 문서 객체
 * @fieldname signingSignatureFields 서명에 포함될 SignatureField 목록
 * @fieldname digitalSignatureField 디지털 서명 필드
 *
 * @constructor SignerBase 객체를 초기화합니다.
 */
public abstract class SignerBase {

    /**
     * PDF 문서 객체.
     */
    protected Document document;

    /**
     * SignerBase 객체를 초기화합니다.
     *
     * @param document Document 객체
     */
    public SignerBase(Document document) {
        this.document = document;
    }

    /**
     * 서명에 포함될 SignatureField 목록.
     */
    protected List<SignatureField> signingSignatureFields = new ArrayList<>();

    /**
     * 디지털 서명 필드.
     */
    protected SignatureField digitalSignatureField = null;

    /**
     * 서명 필드의 유효성을 검증합니다.
     *
     * <p>
     * 서명에 포함될 SignatureField ID가 유효한지 확인하고, 디지털 서명 필드가 둘 이상 포함되지 않도록 검증합니다.
     * 유효하지 않은 경우 예외를 발생시킵니다.
     * </p>
     *
     * @throws IllegalArgumentException 서명 필드 ID가 없거나 디지털 서명 필드가 두 개 이상 포함된 경우
     */
    protected void validateSigningSignatureFields() {
        // A null or empty id list is rejected before the previous selection is cleared, so that
        // selection stays as it was.
        if (document.getSigningSignatureFieldIds() == null || document.getSigningSignatureFieldIds().size() == 0) {
            throw new IllegalArgumentException("전자서명 대상 SignatureField의 Id가 없습니다.");
        }

        // Reset first, so repeated calls don't add onto fields picked by an earlier call.
        this.signingSignatureFields.clear();
        this.digitalSignatureField = null;

        List<String> signatureFieldIds = document.getSigningSignatureFieldIds();
        int digitalSignatureFieldCount = 0;

        for (var signatureFieldId : signatureFieldIds) {
            // Every id must resolve to a SignatureField. The cast and the getSubType call below
            // both assume this.
            var signatureField = (SignatureField) document.findFieldById(signatureFieldId);
            signingSignatureFields.add(signatureField);

            if (signatureField.getSubType().isDigitalSignature()) {
                // If several digital fields are listed, the last one is kept here, but the count
                // check below rejects that case.
                this.digitalSignatureField = signatureField;
                digitalSignatureFieldCount++;
            }
        }

        // Both are cleared before throwing, so a failed validation leaves no partial selection
        // behind.
        if (digitalSignatureFieldCount > 1) {
            this.signingSignatureFields.clear();
            this.digitalSignatureField = null;

            throw new IllegalArgumentException("전자서명 대상 SignatureField 중 SubType이 DIGITAL_SIGNATURE인 Field는 하나만 포함 가능합니다.");
        }
    }

    /**
     * 외부 서명 지원 객체를 생성합니다.
     *
     * @return 생성된 {@link ExternalSigningSupport} 객체
     * @throws IOException 서명 지원 객체 생성 중 오류 발생 시
     */
    protected ExternalSigningSupport getExternalSigningSupport() throws IOException {
        // The content is read from the returned support, and the bytes written to this in-memory
        // stream are discarded.
        var outputStream = new ByteArrayOutputStream();

        return getExternalSigningSupport(outputStream);
    }

    /**
     * 외부 서명 지원 객체를 생성합니다.
     *
     * <p>
     * PDF 문서의 증분 서명을 위해 외부 서명 지원 객체를 생성합니다. 디지털 서명이 아닌 SignatureField에 서명을 적용하고,
     * 디지털 서명 필드가 있는 경우 해당 필드에 서명한 후 AcroForm의 서명 관련 플래그를 설정합니다.
     * </p>
     *
     * @param outputStream 출력 스트림
     * @return 생성된 {@link ExternalSigningSupport} 객체
     * @throws IOException 서명 처리 중 오류 발생 시
     */
    protected ExternalSigningSupport getExternalSigningSupport(OutputStream outputStream) throws IOException {
        var pdDocument = document.getPDDocument();

        // PDFBox uses this value in place of the clock when it generates the trailer ID, so the
        // saved bytes don't depend on when they are written.
        pdDocument.setDocumentId(1L);

        // Non-digital fields are signed first. The one digital field is signed last, just before
        // the AcroForm flags are set and the save reserves its /Contents.
        for (var signatureField : this.signingSignatureFields) {
            if (signatureField.getSubType().isDigitalSignature()) {
                continue;
            }
            signatureField.sign();
        }

        if (digitalSignatureField != null) {
            digitalSignatureField.sign();

            // The flags are set only on the first signature. The coredocs wrapper and the PDFBox
            // PDAcroForm are both updated so the two stay consistent.
            if (!document.getDocumentCatalog().getAcroForm().getPDAcroForm().isSignaturesExist()) {
                document.getDocumentCatalog().getAcroForm().setSignatureExist(true);
                document.getDocumentCatalog().getAcroForm().setAppendOnly(true);
                document.getDocumentCatalog().getAcroForm().getPDAcroForm().setSignaturesExist(true);
                document.getDocumentCatalog().getAcroForm().getPDAcroForm().setAppendOnly(true);
            }
        }

        // The returned support exposes the byte-range content. The save is finished only when
        // setSignature is called on it.
        return pdDocument.saveIncrementalForExternalSigning(outputStream);
    }

    /**
     * CMS 서명의 각 서명자 정보에 서명 타임스탬프 토큰을 비서명 속성으로 추가합니다.
     *
     * <p>
     * 토큰은 서명 값을 입력으로 함수에서 받으며, 토큰의 누락된 체인 인증서는 보충됩니다.
     * </p>
     *
     * @param cmsSignedData 타임스탬프를 추가할 CMS 서명
     * @param getTimeStampTokenFunction 서명 값을 받아 타임스탬프 토큰을 반환하는 함수
     * @return 타임스탬프 토큰이 추가된 CMS 서명
     */
    protected static CMSSignedData addSignatureTimeStampToken(CMSSignedData cmsSignedData, Function<InputStream, byte[]> getTimeStampTokenFunction)
            throws CertificateException, CMSException, IOException {
        // Each signer gets its own token and its own rebuilt SignerInformation. The store is then
        // replaced as a whole.
        SignerInformationStore signerInformationStore = cmsSignedData.getSignerInfos();
        List<SignerInformation> newSignerInformationList = new ArrayList<>();
        for (SignerInformation signerInformation : signerInformationStore.getSigners()) {
            AttributeTable unsignedAttributes = signerInformation.getUnsignedAttributes();
            ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
            // Signers without unsigned attributes start from an empty vector.
            if (unsignedAttributes != null)
                asn1EncodableVector = unsignedAttributes.toASN1EncodableVector();

            // The token is requested over the signer's signature value, not over the signed
            // content.
            byte[] timeStampToken = getTimeStampTokenFunction.apply(new ByteArrayInputStream(signerInformation.getSignature()));
            CMSSignedData tstCMSSignedData = CMSHelper.toCMSSignedData(timeStampToken);
            CMSSignedData newTSTCMSSignedData = CMSHelper.addMissingChainCertificates(tstCMSSignedData);

            byte[] encodedTimeStampToken = newTSTCMSSignedData.getEncoded();
            ASN1ObjectIdentifier oid = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
            // The attribute value is a SET that holds the token's encoded ContentInfo.
            ASN1Encodable signatureTimeStamp = new Attribute(oid,
                    new DERSet(ASN1Primitive.fromByteArray(encodedTimeStampToken)));

            // The new attribute is appended. Any existing timestamp attribute is kept, so each
            // call adds one more.
            asn1EncodableVector.add(signatureTimeStamp);
            Attributes signedAttributes = new Attributes(asn1EncodableVector);
            AttributeTable newUnsignedAttributes = new AttributeTable(signedAttributes);

            // Unsigned attributes lie outside the signed bytes, so the signature value itself
            // stays unchanged.
            SignerInformation newSignerInformation = SignerInformation.replaceUnsignedAttributes(signerInformation, newUnsignedAttributes);
            newSignerInformationList.add(newSignerInformation);
        }

        return CMSSignedData.replaceSigners(cmsSignedData, new SignerInformationStore(newSignerInformationList));
    }

    /**
     * 서명할 대상 PDF 문서 contents 데이타 InputStream을 가져옵니다.
     *
     * <p>
     * 서명 대상 PDF 문서의 데이타를 InputStream 형태로 가져옵니다.
     * </p>
     *
     * @return 서명할 대상 PDF 문서 contents 데이타 InputStream
     * @throws IOException 데이타 접근 중 오류 발생 시
     */
    public InputStream getSigningContentInputStream() throws IOException {
        // Each call prepares and saves the document again into a discarded in-memory stream.
        // Non-digital fields are signed again on every call.
        return getExternalSigningSupport().getContent();
    }

    /**
     * 서명할 대상 PDF 문서 contents 데이타를 바이트 배열로 가져옵니다.
     *
     * <p>
     * 서명 대상 PDF 문서의 데이타를 바이트 배열로 가져옵니다.
     * </p>
     *
     * @return 서명할 대상 PDF 문서 contents 데이타 바이트 배열
     * @throws IOException 데이타 접근 중 오류 발생 시
     */
    public byte[] getSigningContent() throws IOException {
        // The whole byte-range content is held in memory.
        return IOHelper.readAllBytes(getSigningContentInputStream());
    }
}
