package kr.co.ixvetor.coredocs.pdf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.bouncycastle.cms.CMSException;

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

    // TODO 개발 필요
    /**
     * 외부 시간서버에서 가져온 TimeStampToken을 PDF 문서의 특정 서명 필드에 통합하기 위한 메서드입니다.
     * 현재는 아무 작업도 수행하지 않습니다.
     *
     * @param timeStampToken             시간 스탬프 토큰
     * @param signatureFieldFullyQualifiedName 서명 필드의 전체 이름
     * @param path                       PDF 문서의 경로
     * @param cachePath                  캐시 경로
     * @param close                      작업 완료 후 문서 닫기 여부
     */
    public void addTimeStampToSignature(final byte[] timeStampToken, final String signatureFieldFullyQualifiedName, final Path path, final Path cachePath, final boolean close) {

    }

    public SignatureField createDocumentTimeStampSignatureField() {
        return createDocumentTimeStampSignatureField("coredocs-pdf-doc-time-stamp-" + UUID.randomUUID());
    }

    public SignatureField createDocumentTimeStampSignatureField(String partialName) {
        var annotations = document.getDocumentCatalog().getPages().get(0).getAnnotations();
        String widgetName = String.format("%s-widget", partialName);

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

        widget.setAnnotationIndex(annotations.size());
        widget.setAnnotationName(widgetName);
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
        if (!Document.isValidLicense()) {
            throw new RuntimeException("Invalid license");
        }

        signatureField.getSignature().setSignDate(Calendar.getInstance());

        List<String> signingSignatureFieldIds = new ArrayList<>();

        signingSignatureFieldIds.add(signatureField.getId());
        document.setSigningSignatureFieldIds(signingSignatureFieldIds);

        if (lock) {
            for (var field : document.getDocumentCatalog().getAcroForm().getFieldTree()) {
                if ((field instanceof NonTerminalField) || field.isReadOnly()) {
                    continue;
                }

                field.setReadOnly(true);
                field.setStatus(Field.Status.UPDATE);
            }
        }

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
            var timeStampToken = getTimeStampTokenFunction.apply(signingContentInputStream);
            var cmsSignedData = CMSHelper.toCMSSignedData(timeStampToken);
            var newCMSSignedData = CMSHelper.addMissingChainCertificates(cmsSignedData);

            externalSigningSupport.setSignature(newCMSSignedData.getEncoded());
            pdDocument.saveIncremental(fileOutputStream);
        } catch (final Exception e) {
            Document.deleteTempFile(tempPath);
            log.error(String.format("문서 타임스탬프 적용에 실패하였습니다. 원본은 보존됩니다. (path: %s)", path), e);
            throw e;
        }

        Document.replaceWithTempFile(tempPath, path);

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
