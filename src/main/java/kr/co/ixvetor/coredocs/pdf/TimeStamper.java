package kr.co.ixvetor.coredocs.pdf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import javax.imageio.ImageIO;

import kr.co.ixvetor.coredocs.pdf.helper.CMSHelper;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.Annotation;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.AnnotationWidget;
import kr.co.ixvetor.coredocs.pdf.interactive.form.Field;
import kr.co.ixvetor.coredocs.pdf.interactive.form.NonTerminalField;
import kr.co.ixvetor.coredocs.pdf.interactive.form.SignatureField;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.Hex;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

/**
 * 문서에 대해 시간 스탬프를 추가하는 기능을 제공하는 클래스.
 *
 * <p>
 * 필요한 경우 문서의 필드에 대해 잠금 처리를 하여 추가적인 변경을 방지하고,
 * 문서 전체에 대해 외부에서 제공되는 시간 스탬프 토큰을 통합합니다.
 * </p>
 *
 * @constructor TimeStamper 객체를 초기화합니다.
 */
@Slf4j
public class TimeStamper extends SignerBase {
    /**
     * TimeStamper 객체를 초기화합니다.
     *
     * @param document Document 객체
     */
    public TimeStamper(Document document) {
        super(document);
    }

    /**
     * 외부 시간서버에서 가져온 TimeStampToken을 PDF 문서의 특정 서명 필드에 통합하기 위한 메서드입니다.
     *
     * <p>
     * 토큰은 그 서명 값에 대해 발급된 것이어야 하며, 서명 필드의 CMS 서명자 정보에 서명 타임스탬프 비서명 속성으로 추가됩니다.
     * 서명의 /Contents 만 기존 바이트 범위 안에서 다시 쓰므로 서명된 바이트와 서명의 유효성은 유지됩니다.
     * </p>
     *
     * @param timeStampToken             시간 스탬프 토큰
     * @param signatureFieldFullyQualifiedName 서명 필드의 전체 이름
     * @param path                       PDF 문서의 경로
     * @param cachePath                  캐시 경로
     * @param close                      작업 완료 후 문서 닫기 여부
     * @throws IllegalArgumentException 서명된 서명 필드가 아닌 경우
     * @throws IOException 새 서명이 예약된 공간에 들어가지 않거나 저장에 실패한 경우
     */
    public void addTimeStampToSignature(final byte[] timeStampToken, final String signatureFieldFullyQualifiedName, final Path path, final Path cachePath, final boolean close) throws CertificateException, CMSException, IOException {
        // The first field whose fully qualified name matches is taken. The result is null when
        // none matches.
        var field = document.getDocumentCatalog().getAcroForm().getFieldTree().stream()
                .filter(f -> signatureFieldFullyQualifiedName.equals(f.getFullyQualifiedName())).findFirst().orElse(null);
        if (!(field instanceof SignatureField signatureField) || !signatureField.isSigned()
                || signatureField.getPDField() == null || signatureField.getPDField().getSignature() == null) {
            throw new IllegalArgumentException("서명된 서명 필드가 아닙니다: " + signatureFieldFullyQualifiedName);
        }

        var pdSignature = signatureField.getPDField().getSignature();
        byte[] pdfByteArray = Files.readAllBytes(path);
        int[] byteRange = pdSignature.getByteRange();
        // ByteRange is [start1, len1, start2, len2], and the gap between the two ranges is the
        // /Contents hex string "<...>". The +1 skips '<' and the -1 excludes '>'. For [0, 1000,
        // 9194, 500], the hex digits are 1001..9192: 8192 chars, or 4096 bytes.
        int contentsStart = byteRange[0] + byteRange[1] + 1;
        int contentsEnd = byteRange[2] - 1;

        ContentInfo contentInfo;
        // The existing signature is read from the file bytes at the ByteRange gap.
        try (var asn1InputStream = new ASN1InputStream(pdSignature.getContents(pdfByteArray))) {
            contentInfo = ContentInfo.getInstance(asn1InputStream.readObject());
        }
        var cmsSignedData = CMSHelper.addMissingChainCertificates(new CMSSignedData(contentInfo));
        // The function ignores its input. The supplied token must already be issued for this
        // signature's value, and every signer in the CMS receives this same token.
        var newCMSSignedData = addSignatureTimeStampToken(cmsSignedData, signatureValue -> timeStampToken);

        // Hex encoding doubles the size, so it is compared against the character count of the
        // slot.
        byte[] hex = Hex.getBytes(newCMSSignedData.getEncoded());
        if (hex.length > contentsEnd - contentsStart) {
            throw new IOException(String.format("타임스탬프가 추가된 서명이 예약된 공간보다 큽니다. (필요: %d, 예약: %d 바이트)", hex.length / 2, (contentsEnd - contentsStart) / 2));
        }
        // The rest of the slot is padded with '0', so file length and offsets stay the same and
        // the ByteRange and the signed bytes still match.
        for (int i = contentsStart; i < contentsEnd; i++) {
            int hexIndex = i - contentsStart;
            pdfByteArray[i] = hexIndex < hex.length ? hex[hexIndex] : (byte) '0';
        }

        // Writing to a temp file and then replacing leaves the original untouched if the write
        // fails.
        Path tempPath = Document.resolveTempPath(path);
        try {
            Files.write(tempPath, pdfByteArray);
        } catch (final IOException e) {
            Document.deleteTempFile(tempPath);
            log.error(String.format("서명 타임스탬프 추가에 실패하였습니다. 원본은 보존됩니다. (path: %s)", path), e);
            throw e;
        }

        Document.replaceWithTempFile(tempPath, path);

        // The PDDocument stays open unless close is set.
        if (close) {
            document.getPDDocument().close();
        }
    }

    public SignatureField createDocumentTimeStampSignatureField() {
        // A random UUID keeps the generated name from colliding with earlier timestamps.
        return createDocumentTimeStampSignatureField("coredocs-pdf-doc-time-stamp-" + UUID.randomUUID());
    }

    public SignatureField createDocumentTimeStampSignatureField(String partialName) {
        // The widget goes on the first page, so the document needs at least one page.
        var annotations = document.getDocumentCatalog().getPages().get(0).getAnnotations();
        String widgetName = String.format("%s-widget", partialName);

        // Uniqueness is checked only through the derived widget name, across all annotations.
        for (var annotation : document.getDocumentCatalog().getAnnotationTree()) {
            if (widgetName.equals(annotation.getAnnotationName())) {
                throw new IllegalArgumentException("문서 타임스탬프 이름이 이미 존재합니다: " + partialName);
            }
        }

        var signatureField = new SignatureField();

        signatureField.setFullyQualifiedName(partialName);
        signatureField.setId(partialName);
        signatureField.setPartialName(partialName);
        signatureField.setStatus(Field.Status.NEW);
        signatureField.setSubType(SignatureField.SubType.DOCUMENT_TIME_STAMP);

        var widget = new AnnotationWidget();

        // The index equals the current count because the widget is appended to this page's list
        // below.
        widget.setAnnotationIndex(annotations.size());
        widget.setAnnotationName(widgetName);
        // A zero-size rectangle makes the timestamp widget invisible.
        widget.setRectangle(new Rectangle(0F, 0F, 0F, 0F));
        widget.setStatus(Annotation.Status.NEW);

        signatureField.getWidgets().add(widget);

        document.getDocumentCatalog().getAcroForm().getFields().add(signatureField);
        annotations.add(widget);

        return signatureField;
    }

    /**
     * 이 메소드는 주어진 문서 타임스탬프 SignatureField에 대해, 잠금이 지정된 경우 PDF 문서와 폼 필드를 잠근 후,
     * TimeStampToken을 문서 시그니처에 통합합니다.
     *
     * @param signatureField 문서 타임스탬프 SignatureField를 지정합니다.
     * @param lock 폼 필드와 문서를 잠금 여부를 지정합니다.
     * @param getTimeStampTokenFunction 타임스탬프 토큰을 생성하는 함수를 지정합니다.
     * @param path PDF 문서의 저장 경로를 지정합니다.
     * @param cachePath 주석 렌더 이미지를 저장할 캐시 경로를 지정합니다.
     * @param close 작업 완료 후 PDF 문서 닫기 여부를 지정합니다.
     */
    public void addDocumentTimeStamp(final SignatureField signatureField, final boolean lock, final Function<InputStream, byte[]> getTimeStampTokenFunction, final Path path, final Path cachePath, final boolean close) throws CertificateException, CMSException, IOException{
        // The license is checked before anything in the document is changed.
        if (!Document.isValidLicense()) {
            throw new RuntimeException("Invalid license");
        }

        // The sign date is set before applyToPDF so that it is written with the field.
        signatureField.getSignature().setSignDate(Calendar.getInstance());

        List<String> signingSignatureFieldIds = new ArrayList<>();

        // Only this field is signed. Any earlier list of signing ids is replaced.
        signingSignatureFieldIds.add(signatureField.getId());
        document.setSigningSignatureFieldIds(signingSignatureFieldIds);

        if (lock) {
            for (var field : document.getDocumentCatalog().getAcroForm().getFieldTree()) {
                // Non-terminal fields and fields that are already read-only are left alone, so
                // they aren't marked for update.
                if ((field instanceof NonTerminalField) || field.isReadOnly()) {
                    continue;
                }

                field.setReadOnly(true);
                field.setStatus(Field.Status.UPDATE);
            }
        }

        // Pending field and lock changes are applied first, so the timestamp covers them.
        document.applyToPDF(path, null);

        if (lock) {
            signatureField.lock();
        }

        validateSigningSignatureFields();

        PDDocument pdDocument = document.getPDDocument();
        Path tempPath = Document.resolveTempPath(path);

        try (var fileOutputStream = new FileOutputStream(tempPath.toFile())) {
            var externalSigningSupport = getExternalSigningSupport(fileOutputStream);
            var signingContentInputStream = externalSigningSupport.getContent();
            // The function receives the byte-range content and must return a timestamp token over
            // it.
            var timeStampToken = getTimeStampTokenFunction.apply(signingContentInputStream);
            var cmsSignedData = CMSHelper.toCMSSignedData(timeStampToken);
            var newCMSSignedData = CMSHelper.addMissingChainCertificates(cmsSignedData);

            // The token is written into the /Contents space that the incremental save reserved.
            externalSigningSupport.setSignature(newCMSSignedData.getEncoded());
            pdDocument.saveIncremental(fileOutputStream);
        } catch (final Exception e) {
            // On any failure the temp file is removed and the original file is kept. The exception
            // is rethrown as it was.
            Document.deleteTempFile(tempPath);
            log.error(String.format("문서 타임스탬프 적용에 실패하였습니다. 원본은 보존됩니다. (path: %s)", path), e);
            throw e;
        }

        Document.replaceWithTempFile(tempPath, path);

        // Object keys are refreshed after the save and before the cache paths below are built from
        // annotation object keys.
        for (var field : document.getDocumentCatalog().getAcroForm().getFields()) {
            field.syncObjectKey();
        }

        for (Annotation annotation : document.getDocumentCatalog().getAnnotationTree()) {
            annotation.syncObjectKey();
        }

        if (cachePath != null) {
            // 새 이미지가 있는 주석의 렌더 이미지를 캐시에 저장
            for (var annotation : document.getDocumentCatalog().getAnnotationTree()) {
                if (annotation.getNewImageByteArray() == null) {
                    continue;
                }

                Path annotationImagePath = Document.getAnnotationRenderImagePath(cachePath, annotation.getObjectKey().getNumber(), annotation.getObjectKey().getGeneration(), 2.0F);

                try {
                    ImageIO.write(annotation.getImage(), "png", annotationImagePath.toFile());
                } catch (final IOException e) {
                    // An image failure is only logged, because the timestamp is already saved by
                    // this point.
                    log.error("ImageIO.write", e);
                }
            }
        }

        if (!close) {
            return;
        }

        try {
            pdDocument.close();
        } catch (final IOException e) {
            log.error(String.format("업데이트 완료된 PDF 닫기에 실패하였습니다. (path: %s)", path), e);
            throw e;
        }
    }
}
