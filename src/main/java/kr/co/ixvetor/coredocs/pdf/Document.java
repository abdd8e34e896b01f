package kr.co.ixvetor.coredocs.pdf;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import kr.co.ixvetor.coredocs.pdf.interactive.annotation.Annotation;
import kr.co.ixvetor.coredocs.pdf.interactive.form.AcroForm;
import kr.co.ixvetor.coredocs.pdf.interactive.form.Field;
import kr.co.ixvetor.coredocs.pdf.interactive.form.NonTerminalField;
import kr.co.ixvetor.coredocs.pdf.interactive.form.SignatureField;
import kr.co.ixvetor.coredocs.pdf.license.LicenseManager;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;

/**
 * PDF 문서 모델. PDF 를 열어 페이지, 어노테이션, 폼 필드 모델을 만들고, 모델의 변경을 증분 업데이트로 저장합니다.
 */
@Slf4j
@NoArgsConstructor
public class Document {
    private static final String PRODUCT_NAME = "CoreDocsPDF";

    private static final ConcurrentHashMap<String, Path> FONT_MAP = new ConcurrentHashMap<>();

    private static volatile LicenseManager licenseManager;

    @Getter
    @Setter
    private DocumentCatalog documentCatalog;

    /**
     * 다음 Signer 또는 TimeStamper 호출에서 서명할 SignatureField 의 Id 목록.
     */
    @Getter
    @Setter
    private List<String> signingSignatureFieldIds = new ArrayList<>();

    private PDDocument pdDocument;

    public Document(Path path) throws IOException {
        pdDocument = Loader.loadPDF(path.toFile());
        documentCatalog = new DocumentCatalog(pdDocument, pdDocument.getDocumentCatalog());
        join();
    }

    @JsonIgnore
    public PDDocument getPDDocument() {
        return pdDocument;
    }

    /**
     * 모델을 새로 연 PDDocument 에 연결합니다. 변경되지 않은 객체는 다음 증분 업데이트에서 제외됩니다.
     */
    @JsonIgnore
    public void setPDDocument(PDDocument pdDocument) {
        this.pdDocument = pdDocument;
        documentCatalog.setDocument(this);
        documentCatalog.setPDDocumentCatalog(pdDocument.getDocumentCatalog(), true);
        join();
    }

    public Field findFieldById(String id) {
        for (Field field : documentCatalog.getAcroForm().getFieldTree()) {
            if (id != null && id.equals(field.getId()))
                return field;
        }
        return null;
    }

    /**
     * 모델의 각 객체에 Document, Page, 상위 필드를 연결하고, 필드의 위젯을 페이지의 Annotation 객체와 연결합니다.
     */
    private void join() {
        documentCatalog.setDocument(this);
        AcroForm acroForm = documentCatalog.getAcroForm();
        acroForm.setDocument(this);

        for (Page page : documentCatalog.getPages()) {
            for (Annotation annotation : page.getAnnotations()) {
                annotation.setDocument(this);
                annotation.setPage(page);
            }
        }

        for (Field field : acroForm.getFieldTree()) {
            field.setDocument(this);
            if (field instanceof NonTerminalField nonTerminalField) {
                for (Field child : nonTerminalField.getChildren()) {
                    if (child != null)
                        child.setParent(nonTerminalField);
                }
            }
            if (field instanceof SignatureField signatureField)
                signatureField.getSignature().setDocument(this);

            List<Annotation> widgets = field.getWidgets();
            for (PDAnnotationWidget pdWidget : field.getPDWidgets()) {
                Annotation annotation = documentCatalog.getAnnotationTree().stream()
                        .filter(a -> a.equals(pdWidget)).findFirst().orElse(null);
                if (annotation == null)
                    continue;

                int index = widgets.indexOf(annotation);
                if (index < 0)
                    widgets.add(annotation);
                else
                    widgets.set(index, annotation);
            }
            for (Annotation widget : widgets)
                widget.setField(field);
        }
    }

    /**
     * 모델의 변경을 PDF 에 반영하고 증분 업데이트로 저장합니다. 저장에 실패하면 원본은 보존됩니다. 문서는 열린 채로 남습니다.
     */
    public void applyToPDF(Path path, Path cachePath) throws IOException {
        join();

        documentCatalog.getAcroForm().applyToPDF();
        for (Annotation annotation : documentCatalog.getAnnotationTree()) {
            if (annotation.getField() == null)
                annotation.applyToPDF(null);
        }
        documentCatalog.applyToPDF();

        Path tempPath = resolveTempPath(path);
        try (FileOutputStream fileOutputStream = new FileOutputStream(tempPath.toFile())) {
            pdDocument.saveIncremental(fileOutputStream);
        } catch (IOException e) {
            deleteTempFile(tempPath);
            log.error(String.format("업데이트 완료된 PDF를 파일로 저장하는데 실패하였습니다. 원본은 보존됩니다. (path: %s)", path), e);
            throw e;
        }

        replaceWithTempFile(tempPath, path);

        for (Field field : documentCatalog.getAcroForm().getFields())
            field.syncObjectKey();

        for (Annotation annotation : documentCatalog.getAnnotationTree()) {
            if (annotation.getStatus().isDelete())
                continue;

            annotation.syncObjectKey();
        }

        if (cachePath == null)
            return;

        for (Annotation annotation : documentCatalog.getAnnotationTree()) {
            boolean bCreateCache = (annotation.getStatus().isNew() || annotation.getStatus().isUpdate());
            if (!bCreateCache || annotation.getImage() == null)
                continue;

            Path annotationImagePath = getAnnotationRenderImagePath(cachePath,
                    annotation.getObjectKey().getNumber(),
                    annotation.getObjectKey().getGeneration(),
                    2.0F);
            try {
                ImageIO.write(annotation.getImage(), "png", annotationImagePath.toFile());
            } catch (IOException e) {
                log.error("ImageIO.write", e);
            }
        }
    }

    /**
     * path 와 같은 폴더의 새 임시 파일 경로를 반환합니다. 마지막 단계가 이름 바꾸기가 되도록 합니다.
     */
    public static Path resolveTempPath(Path path) {
        return path.resolveSibling(String.format(".%s.%s.tmp", path.getFileName(), UUID.randomUUID()));
    }

    public static void deleteTempFile(Path tempPath) {
        try {
            Files.deleteIfExists(tempPath);
        } catch (IOException e) {
            log.error(String.format("임시 파일 삭제에 실패하였습니다. (path: %s)", tempPath), e);
        }
    }

    public static void replaceWithTempFile(Path tempPath, Path path) throws IOException {
        Files.move(tempPath, path, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * 어노테이션 렌더 이미지의 캐시 경로를 반환합니다. 캐시 폴더가 없으면 만듭니다.
     */
    public static Path getAnnotationRenderImagePath(Path cachePath, long number, int generation, float scale) throws IOException {
        Files.createDirectories(cachePath);
        return cachePath.resolve(String.format("%d_%d_%s.png", number, generation, scale));
    }

    /**
     * 폰트 이름과 TrueType 폰트 파일 경로. AcroForm 의 /DR 에 그 이름으로 포함됩니다.
     */
    public static ConcurrentHashMap<String, Path> getFontMap() {
        return FONT_MAP;
    }

    public static synchronized void setLicenseKey(String licenseKey) {
        LicenseManager newLicenseManager = new LicenseManager(PRODUCT_NAME);
        licenseManager = newLicenseManager;
        newLicenseManager.setLicenseKey(licenseKey);
        newLicenseManager.validate();
    }

    public static boolean isValidLicense() {
        LicenseManager currentLicenseManager = licenseManager;
        return currentLicenseManager != null && currentLicenseManager.isValid();
    }
}
