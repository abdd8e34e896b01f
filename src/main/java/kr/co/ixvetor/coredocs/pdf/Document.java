package kr.co.ixvetor.coredocs.pdf;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import kr.co.ixvetor.coredocs.pdf.interactive.annotation.Annotation;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.AnnotationWidget;
import kr.co.ixvetor.coredocs.pdf.interactive.digitalsignature.Signature;
import kr.co.ixvetor.coredocs.pdf.interactive.form.AcroForm;
import kr.co.ixvetor.coredocs.pdf.interactive.form.Field;
import kr.co.ixvetor.coredocs.pdf.interactive.form.NonTerminalField;
import kr.co.ixvetor.coredocs.pdf.interactive.form.SignatureField;
import kr.co.ixvetor.coredocs.pdf.interactive.form.TextField;
import kr.co.ixvetor.coredocs.pdf.license.LicenseManager;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDFieldFactory;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/**
 * PDF 문서 모델. PDF 를 열어 페이지, 어노테이션, 폼 필드 모델을 만들고, 모델의 변경을 증분 업데이트로 저장합니다.
 */
@Slf4j
@NoArgsConstructor
public class Document {
    /**
     * Product name given to every LicenseManager that setLicenseKey creates.
     */
    private static final String PRODUCT_NAME = "CoreDocsPDF";

    /**
     * Shared by every Document in the JVM. ConcurrentHashMap lets any thread register fonts, but
     * it rejects null names and null paths.
     */
    private static final ConcurrentHashMap<String, Path> FONT_MAP = new ConcurrentHashMap<>();

    /**
     * Volatile so isValidLicense sees the manager most recently set by setLicenseKey without
     * taking the lock.
     */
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

    /**
     * Only the constructor closes this, and only when loading fails. Callers close it after
     * saving, as the tests do with getPDDocument().close().
     */
    private PDDocument pdDocument;

    /**
     * Order matters: readPieceInfo looks fields up in the catalog's field tree, and join runs last
     * so that fields and widgets rebuilt from PieceInfo are linked too.
     */
    public Document(Path path) throws IOException {
        pdDocument = Loader.loadPDF(path.toFile());
        try {
            documentCatalog = new DocumentCatalog(pdDocument, pdDocument.getDocumentCatalog());
            readPieceInfo();
            join();
        } catch (Exception e) {
            pdDocument.close();
            throw e;
        }
    }

    @JsonIgnore
    public PDDocument getPDDocument() {
        return pdDocument;
    }

    /**
     * 모델을 새로 연 PDDocument 에 연결합니다. 변경되지 않은 객체는 다음 증분 업데이트에서 제외됩니다.
     */
    @JsonIgnore
    public void setPDDocument(PDDocument pdDocument) throws IOException {
        this.pdDocument = pdDocument;
        documentCatalog.setDocument(this);
        documentCatalog.setPDDocumentCatalog(pdDocument.getDocumentCatalog(), true);

        // 서명되지 않은 서명 필드는 /Fields 에 없고 PieceInfo 에만 있으므로 그 사전에 다시 연결한다
        COSDictionary cosPrivateDictionary = documentCatalog.getCOSPieceInfoPrivate();
        // A missing private dictionary gives an empty loop. Entries without a Field dictionary
        // (signed stamp-type fields) are skipped below.
        for (COSDictionary cosDictionary : cosPrivateDictionary == null ? List.<COSDictionary>of() : getCOSDictionaries(cosPrivateDictionary, "SignatureFields")) {
            COSDictionary cosFieldDictionary = cosDictionary.getCOSDictionary(COSName.getPDFName("Field"));
            if (cosFieldDictionary != null && findFieldById(cosDictionary.getString("FullyQualifiedName")) instanceof SignatureField signatureField)
                signatureField.setPDField(toPDSignatureField(cosFieldDictionary, signatureField.getParent()), true);
        }
        // Joined again because the signature fields now hold new PD objects.
        join();
    }

    /**
     * Linear scan in field-tree order. A null id returns null, and with duplicate ids the first
     * match wins.
     */
    public Field findFieldById(String id) {
        for (Field field : documentCatalog.getAcroForm().getFieldTree()) {
            if (id != null && id.equals(field.getId()))
                return field;
        }
        return null;
    }

    /**
     * 카탈로그의 /PieceInfo /CoreDocsPDF /Private 에 저장된 라이브러리 데이터를 모델에 되돌립니다.
     * 서명되지 않은 서명 필드와 서명된 도장류 서명 필드는 이 데이터에만 있으므로 여기서 다시 만듭니다.
     */
    private void readPieceInfo() throws IOException {
        COSDictionary cosPrivateDictionary = documentCatalog.getCOSPieceInfoPrivate();
        if (cosPrivateDictionary != null) {
            // Entries whose name is not found, or that name a different field type, are ignored.
            for (COSDictionary cosDictionary : getCOSDictionaries(cosPrivateDictionary, "NonTerminalFields")) {
                if (findFieldById(cosDictionary.getString("FullyQualifiedName")) instanceof NonTerminalField nonTerminalField)
                    nonTerminalField.setMappingName(cosDictionary.getString("MappingName"));
            }

            for (COSDictionary cosDictionary : getCOSDictionaries(cosPrivateDictionary, "TextFields")) {
                if (findFieldById(cosDictionary.getString("FullyQualifiedName")) instanceof TextField textField) {
                    // Format must be a TextField.Format constant name. Anything else throws, and
                    // the constructor then closes the file.
                    textField.setFormat(TextField.Format.valueOf(cosDictionary.getString("Format")));
                    // ThousandSeparator defaults to true when absent.
                    textField.setThousandSeparator(cosDictionary.getBoolean("ThousandSeparator", true));
                }
            }

            // May be null; getCOSPageDictionary returns null for every page in that case.
            COSDictionary cosAnnotationsDictionary = cosPrivateDictionary.getCOSDictionary(COSName.getPDFName("Annotations"));
            List<Annotation> signatureWidgets = new ArrayList<>();
            for (COSDictionary cosDictionary : getCOSDictionaries(cosPrivateDictionary, "SignatureFields"))
                readSignatureField(cosDictionary, cosAnnotationsDictionary, signatureWidgets);

            // 서명 필드 위젯을 원래 위치에 넣고, 각 위치의 AnnotationName 과 Dock 을 되돌린다
            signatureWidgets.sort(Comparator.comparingInt(Annotation::getAnnotationIndex));
            for (Annotation widget : signatureWidgets) {
                List<Annotation> annotations = widget.getPage().getAnnotations();
                // Indices past the end, including Integer.MAX_VALUE for unmatched widgets, append.
                annotations.add(Math.min(widget.getAnnotationIndex(), annotations.size()), widget);
            }
            for (Page page : documentCatalog.getPages()) {
                List<Annotation> annotations = page.getAnnotations();
                // Renumbered so every annotation's index equals its list position after the
                // inserts.
                for (int i = 0; i < annotations.size(); i++)
                    annotations.get(i).setAnnotationIndex(i);

                COSDictionary cosPageDictionary = getCOSPageDictionary(cosAnnotationsDictionary, page);
                if (cosPageDictionary == null)
                    continue;

                for (COSName cosAnnotationIndexName : cosPageDictionary.keySet()) {
                    // Keys must be decimal index names; any other key throws
                    // NumberFormatException.
                    int annotationIndex = Integer.parseInt(cosAnnotationIndexName.getName());
                    COSDictionary cosAnnotationDictionary = cosPageDictionary.getCOSDictionary(cosAnnotationIndexName);
                    if (cosAnnotationDictionary == null)
                        continue;

                    // 삭제된 어노테이션도 인덱스를 유지하므로 이름이 있는 항목은 그 이름의 어노테이션에, 이름이 없는 항목만 인덱스로 적용한다
                    String annotationName = cosAnnotationDictionary.getString("AnnotationName");
                    Annotation annotation = annotationName != null
                            ? annotations.stream().filter(a -> annotationName.equals(a.getAnnotationName())).findFirst().orElse(null)
                            : annotationIndex < annotations.size() ? annotations.get(annotationIndex) : null;
                    if (annotation != null)
                        annotation.setDock(Annotation.Dock.valueOf(cosAnnotationDictionary.getString("Dock", annotation.getDock().name())));
                }
            }
        }

        // Runs after the PieceInfo pass, so a field that has a real /V signature is marked signed
        // even when PieceInfo stored Signed false.
        for (Field field : documentCatalog.getAcroForm().getFieldTree()) {
            if (field instanceof SignatureField signatureField && signatureField.getPDField() != null
                    && signatureField.getPDField().getSignature() != null)
                signatureField.setSigned(true);
        }
    }

    /**
     * An existing field only gets its attributes updated. A missing field is built, either from
     * the stored Field dictionary (unsigned) or from the named Widgets (signed stamp-type), and
     * added under its parent.
     */
    private void readSignatureField(COSDictionary cosSignatureFieldDictionary, COSDictionary cosAnnotationsDictionary, List<Annotation> signatureWidgets) throws IOException {
        String fullyQualifiedName = cosSignatureFieldDictionary.getString("FullyQualifiedName");
        SignatureField signatureField;
        if (findFieldById(fullyQualifiedName) instanceof SignatureField existingSignatureField) {
            signatureField = existingSignatureField;
        } else {
            // "a.b.sign1" gives parent "a.b" and partial name "sign1". With no dot (-1), the whole
            // name is the partial name. A parent that is missing or is not a NonTerminalField puts
            // the field at top level.
            int dotIndex = fullyQualifiedName.lastIndexOf('.');
            NonTerminalField parent = null;
            if (dotIndex >= 0 && findFieldById(fullyQualifiedName.substring(0, dotIndex)) instanceof NonTerminalField nonTerminalField)
                parent = nonTerminalField;

            COSDictionary cosFieldDictionary = cosSignatureFieldDictionary.getCOSDictionary(COSName.getPDFName("Field"));
            if (cosFieldDictionary != null) {
                // 서명되지 않은 필드: /FT 없이 보관된 필드 사전을 PDSignatureField 로 감싸고, 위젯은 페이지 목록에 넣는다
                signatureField = new SignatureField(toPDSignatureField(cosFieldDictionary, parent));

                for (PDAnnotationWidget pdWidget : signatureField.getPDWidgets()) {
                    Page page = documentCatalog.getPages().stream().filter(p -> p.equals(pdWidget.getPage())).findFirst().orElse(null);
                    // Widgets on a page that is not in the catalog are dropped.
                    if (page == null)
                        continue;

                    AnnotationWidget widget = new AnnotationWidget(pdWidget);
                    widget.setPage(page);
                    // Appended to the page end unless a saved entry with the same AnnotationName
                    // supplies an index.
                    widget.setAnnotationIndex(Integer.MAX_VALUE);
                    COSDictionary cosPageDictionary = getCOSPageDictionary(cosAnnotationsDictionary, page);
                    for (COSName cosAnnotationIndexName : cosPageDictionary == null ? Set.<COSName>of() : cosPageDictionary.keySet()) {
                        COSDictionary cosAnnotationDictionary = cosPageDictionary.getCOSDictionary(cosAnnotationIndexName);
                        // Objects.equals lets a widget with no name match entries without
                        // AnnotationName. When several keys match, the last one iterated wins.
                        if (cosAnnotationDictionary != null && Objects.equals(widget.getAnnotationName(), cosAnnotationDictionary.getString("AnnotationName")))
                            widget.setAnnotationIndex(Integer.parseInt(cosAnnotationIndexName.getName()));
                    }
                    signatureWidgets.add(widget);
                }
            } else {
                // 서명된 도장류 필드: 위젯은 Widgets 에 이름이 있는 페이지 어노테이션(도장)이다
                signatureField = new SignatureField();
                signatureField.setPartialName(fullyQualifiedName.substring(dotIndex + 1));
                // Widgets holds annotation names as strings. Every annotation in the tree with one
                // of those names becomes a widget.
                List<String> widgetNames = cosSignatureFieldDictionary.getCOSArray(COSName.getPDFName("Widgets")).toCOSStringStringList();
                for (Annotation annotation : documentCatalog.getAnnotationTree()) {
                    if (widgetNames.contains(annotation.getAnnotationName()))
                        signatureField.getWidgets().add(annotation);
                }
            }

            signatureField.setFullyQualifiedName(fullyQualifiedName);
            // Id equals the fully qualified name, matching Field(PDField), so findFieldById finds
            // rebuilt fields.
            signatureField.setId(fullyQualifiedName);
            if (parent == null)
                documentCatalog.getAcroForm().getFields().add(signatureField);
            else
                parent.getChildren().add(signatureField);
        }

        // Applied to existing and rebuilt fields alike. CrossPagePosition must be a constant name.
        signatureField.setSubType(cosSignatureFieldDictionary.getString("SubType"));
        signatureField.setCrossPagePosition(SignatureField.CrossPagePosition.valueOf(cosSignatureFieldDictionary.getString("CrossPagePosition")));
        signatureField.setMappingName(cosSignatureFieldDictionary.getString("MappingName"));
        signatureField.setReadOnly(cosSignatureFieldDictionary.getBoolean("ReadOnly", signatureField.isReadOnly()));
        // Defaults to false. readPieceInfo later sets true for fields that carry an actual
        // signature.
        signatureField.setSigned(cosSignatureFieldDictionary.getBoolean("Signed", false));

        Signature signature = signatureField.getSignature();
        // Each absent entry keeps the current value.
        signature.setContactInfo(cosSignatureFieldDictionary.getString(COSName.CONTACT_INFO, signature.getContactInfo()));
        signature.setLocation(cosSignatureFieldDictionary.getString(COSName.LOCATION, signature.getLocation()));
        signature.setName(cosSignatureFieldDictionary.getString(COSName.NAME, signature.getName()));
        signature.setReason(cosSignatureFieldDictionary.getString(COSName.REASON, signature.getReason()));
        signature.setSignDate(cosSignatureFieldDictionary.getDate(COSName.getPDFName("SignDate"), signature.getSignDate()));
    }

    /**
     * PieceInfo 에 /FT 없이 보관된 서명되지 않은 서명 필드 사전을 PDSignatureField 로 감쌉니다.
     */
    private PDSignatureField toPDSignatureField(COSDictionary cosFieldDictionary, NonTerminalField parent) throws IOException {
        // /FT /Sig makes PDFieldFactory return a PDSignatureField, which the cast relies on. It is
        // removed afterwards and the update flag cleared, so the stored dictionary is not
        // rewritten in the next increment.
        cosFieldDictionary.setItem(COSName.FT, COSName.SIG);
        PDField pdField = PDFieldFactory.createField(documentCatalog.getAcroForm().getPDAcroForm(), cosFieldDictionary,
                parent == null ? null : parent.getPDField());
        cosFieldDictionary.removeItem(COSName.FT);
        cosFieldDictionary.setNeedToBeUpdated(false);
        return (PDSignatureField) pdField;
    }

    /**
     * A missing array gives an empty list, and entries that are not dictionaries are skipped.
     */
    private static List<COSDictionary> getCOSDictionaries(COSDictionary cosPrivateDictionary, String arrayName) {
        List<COSDictionary> cosDictionaries = new ArrayList<>();
        COSArray cosArray = cosPrivateDictionary.getCOSArray(COSName.getPDFName(arrayName));
        for (int i = 0; cosArray != null && i < cosArray.size(); i++) {
            if (cosArray.getObject(i) instanceof COSDictionary cosDictionary)
                cosDictionaries.add(cosDictionary);
        }
        return cosDictionaries;
    }

    private static COSDictionary getCOSPageDictionary(COSDictionary cosAnnotationsDictionary, Page page) {
        if (cosAnnotationsDictionary == null)
            return null;

        // Pages are keyed by their index as a decimal name; page 0 is /0.
        return cosAnnotationsDictionary.getCOSDictionary(COSName.getPDFName(String.valueOf(page.getPageIndex())));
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
                // Only a missing PD object is filled in; an existing link is left as is.
                if (annotation.getPDAnnotation() == null)
                    annotation.setPDAnnotation(pdWidget);

                // The field's entry is replaced by the page's instance, so the field widget and
                // the page annotation are the same object.
                int index = widgets.indexOf(annotation);
                if (index < 0)
                    widgets.add(annotation);
                else
                    widgets.set(index, annotation);
            }
            // Also covers widgets added straight to the field's list.
            for (Annotation widget : widgets)
                widget.setField(field);
        }
    }

    /**
     * 모델의 변경을 PDF 에 반영하고 증분 업데이트로 저장합니다. 저장에 실패하면 원본은 보존됩니다. 문서는 열린 채로 남습니다.
     */
    public void applyToPDF(Path path, Path cachePath) throws IOException {
        // New fields and annotations added since the last save get their document, page and field
        // links before being written.
        join();

        // Field widgets are written by their fields; only annotations without a field are applied
        // here.
        documentCatalog.getAcroForm().applyToPDF();
        for (Annotation annotation : documentCatalog.getAnnotationTree()) {
            if (annotation.getField() == null)
                annotation.applyToPDF(null);
        }
        documentCatalog.applyToPDF();

        // The increment goes to a sibling temp file first. If writing fails, the temp file is
        // deleted and the original file is untouched.
        Path tempPath = resolveTempPath(path);
        try (FileOutputStream fileOutputStream = new FileOutputStream(tempPath.toFile())) {
            // The output starts with the loaded file's bytes unchanged, followed by the increment.
            pdDocument.saveIncremental(fileOutputStream);
        } catch (IOException e) {
            deleteTempFile(tempPath);
            log.error(String.format("업데이트 완료된 PDF를 파일로 저장하는데 실패하였습니다. 원본은 보존됩니다. (path: %s)", path), e);
            throw e;
        }

        replaceWithTempFile(tempPath, path);

        // New objects get object numbers only when saved, so keys are synced after the save.
        for (Field field : documentCatalog.getAcroForm().getFields())
            field.syncObjectKey();

        for (Annotation annotation : documentCatalog.getAnnotationTree()) {
            // Deleted annotations keep their old key.
            if (annotation.getStatus().isDelete())
                continue;

            annotation.syncObjectKey();
        }

        // Only new or updated annotations that have an image are cached. For object 12, generation
        // 0, the file is 12_0_2.0.png. A failed image write is logged and the save still succeeds.
        if (cachePath != null) {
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

        // 저장된 변경은 이제 파일에 있으므로 원본으로 표시한다: 다음 저장은 그 다음 변경만 쓴다 (삭제는 그대로 둔다)
        for (Field field : documentCatalog.getAcroForm().getFieldTree()) {
            if (field.getStatus().isNew() || field.getStatus().isUpdate())
                field.setStatus(Field.Status.ORIGINAL, true);
        }
        for (Annotation annotation : documentCatalog.getAnnotationTree()) {
            if (annotation.getStatus().isNew() || annotation.getStatus().isUpdate())
                annotation.setStatus(Annotation.Status.ORIGINAL, true);
        }
    }

    /**
     * path 와 같은 폴더의 새 임시 파일 경로를 반환합니다. 마지막 단계가 이름 바꾸기가 되도록 합니다.
     */
    public static Path resolveTempPath(Path path) {
        // "/a/form.pdf" gives "/a/.form.pdf.<uuid>.tmp". The random UUID keeps concurrent saves
        // from sharing a temp file.
        return path.resolveSibling(String.format(".%s.%s.tmp", path.getFileName(), UUID.randomUUID()));
    }

    public static void deleteTempFile(Path tempPath) {
        try {
            Files.deleteIfExists(tempPath);
        } catch (IOException e) {
            // Logged, not thrown, so the save's own exception is the one that propagates.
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
        // The scale is formatted with %s, so 2.0F becomes "2.0".
        return cachePath.resolve(String.format("%d_%d_%s.png", number, generation, scale));
    }

    /**
     * 폰트 이름과 TrueType 폰트 파일 경로. AcroForm 의 /DR 에 그 이름으로 포함됩니다.
     */
    public static ConcurrentHashMap<String, Path> getFontMap() {
        return FONT_MAP;
    }

    /**
     * Synchronized so concurrent calls build and validate managers one at a time.
     */
    public static synchronized void setLicenseKey(String licenseKey) {
        LicenseManager newLicenseManager = new LicenseManager(PRODUCT_NAME);
        licenseManager = newLicenseManager;
        newLicenseManager.setLicenseKey(licenseKey);
        newLicenseManager.validate();
    }

    public static boolean isValidLicense() {
        // Read once, so the null check and isValid use the same instance.
        LicenseManager currentLicenseManager = licenseManager;
        return currentLicenseManager != null && currentLicenseManager.isValid();
    }
}
