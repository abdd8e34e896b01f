/*
 * Models a PDF signature form field and carries out its signing. It wraps a PDFBox
 * PDSignatureField together with a Signature model, a subtype, an optional lock and a signed flag.
 * applyToField rebuilds each live widget's normal appearance from new image bytes as nested form
 * XObjects: root, then FRM, then n0 and n2, where n2 holds the image. sign() picks a path by
 * subtype. The digital and document-timestamp paths fill the PDSignature dictionary and register
 * the field and its widgets in the form and on the pages. Every other subtype swaps its widgets
 * for rubber-stamp annotations. Each path then updates the catalog's private piece-info records.
 */
package kr.co.ixvetor.coredocs.pdf.interactive.form;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import kr.co.ixvetor.coredocs.pdf.DocumentCatalog;
import kr.co.ixvetor.coredocs.pdf.Page;
import kr.co.ixvetor.coredocs.pdf.helper.IOHelper;
import kr.co.ixvetor.coredocs.pdf.helper.PDFBoxHelper;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.Annotation;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.AnnotationRubberStamp;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.AnnotationWidget;
import kr.co.ixvetor.coredocs.pdf.interactive.digitalsignature.Signature;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/**
 * 전자서명 필드
 */

@Slf4j
public class SignatureField extends TerminalField {

    /**
     * Value assigned to fieldType by both constructors, so every instance reports this same kind
     * string.
     */
    public static final String FIELD_TYPE = "SignatureField";

    // 합인 위치
    public enum CrossPagePosition {
        /**
         * Default held by the crossPagePosition field; each constant carries only a display label.
         */
        UNKNOWN("미지정"),
        TOP_AND_BOTTOM("상하"),
        LEFT_AND_RIGHT("좌우");

        private String label;

        CrossPagePosition(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    // 전자서명 필드 종류
    public enum SubType {

        /**
         * The second argument feeds isDigitalSignature and is true only for DIGITAL_SIGNATURE,
         * CROSS_PAGE_DIGITAL_SIGNATURE and DOCUMENT_TIME_STAMP. sign() branches on the constants
         * themselves, not on this flag.
         */
        UNKNOWN("미지정", false),
        DIGITAL_SIGNATURE("전자서명", true),

        INITIALS("이니셜", false),
        SIGNATURE("서명", false),
        STAMP("도장", false),

        /**
         * The four CROSS_PAGE_* constants are the ones isCrossPageSignature accepts. For them
         * createAppearance stretches the image to twice the widget size along the dock axis.
         */
        CROSS_PAGE_DIGITAL_SIGNATURE("간인(전자서명)", true),
        CROSS_PAGE_INITIALS("간인(이니셜)", false),
        CROSS_PAGE_SIGNATURE("간인(서명)", false),
        CROSS_PAGE_STAMP("간인(도장)", false),

        DOCUMENT_TIME_STAMP("문서 타임스탬프 서명", true);

        private String description;
        private boolean digitalSignature;

        SubType(String description, boolean digitalSignature) {
            this.description = description;
            this.digitalSignature = digitalSignature;
        }

        public String getDescription() {
            return this.description;
        }

        public boolean isDigitalSignature() {
            return digitalSignature;
        }

        public boolean isCrossPageSignature() {
            // Identity checks against exactly the four cross-page constants, so UNKNOWN and the
            // single-page kinds return false.
            return this == CROSS_PAGE_DIGITAL_SIGNATURE ||
                    this == CROSS_PAGE_INITIALS ||
                    this == CROSS_PAGE_SIGNATURE ||
                    this == CROSS_PAGE_STAMP;
        }
    }

    // 추가적인 정보를 포함하지 않는 SignatueField 생성
    public SignatureField() {
        // No PDField is attached here. The empty Signature keeps the signature field non-null,
        // which setPDField relies on when it calls signature.setPDSignature.
        this.fieldType = FIELD_TYPE;
        this.subType = SubType.UNKNOWN;
        this.signature = new Signature();
    }

    // PDSignatureField를 통해 SignatureField 생성
    public SignatureField(PDSignatureField pdSignatureField) {
        // The superclass reads the common field data from the PDFBox object before the
        // signature-specific parts below.
        super(pdSignatureField);
        this.fieldType = FIELD_TYPE;

        // 잠금
        COSName cosLockName = COSName.getPDFName("Lock");
        // A lock object is built only when the field dictionary has a Lock entry; otherwise lock
        // stays null until lock() is called.
        if (pdSignatureField.getCOSObject().containsKey(cosLockName)) {
            lock = new SignatureFieldLock(pdSignatureField);
        }

        // 기존 전자서명에서 전자서명 정보 읽기
        PDSignature pdSignature = pdSignatureField.getSignature();
        // The field has no signature value yet, so an empty model is used and signature never ends
        // up null.
        if (pdSignature == null) {
            signature = new Signature();
        } else {
            signature = new Signature(pdSignature);
        }

        // 서명 타입을 이용하여 세부 종류를 결정한다
        // DocTimeStamp(문서 타임스템프) 로 판별되지 않는 이상
        // 모두 전자서명으로 판단한다
        if ("DocTimeStamp".equals(signature.getType())) {
            // Only a stored type of DocTimeStamp is recognised. Reading a PDF never yields a
            // cross-page, initials, signature or stamp subtype; those must come through
            // setSubType.
            subType = SubType.DOCUMENT_TIME_STAMP;
        } else {
            // Any other type, including a missing one, is treated as a plain digital signature.
            subType = SubType.DIGITAL_SIGNATURE;
        }

    }

    /**
     * Only read and written through its accessors; no code in this class uses it to place or draw
     * anything.
     */
    private CrossPagePosition crossPagePosition = CrossPagePosition.UNKNOWN;
    /**
     * Stays null unless the PDF already had a Lock entry or lock(...) has run.
     */
    private SignatureFieldLock lock; // 필드 잠금
    private Signature signature; // 서명 정보
    /**
     * Becomes true only after sign() finishes its chosen path without throwing.
     */
    private boolean signed; // 서명 여부
    /**
     * May be null if setSubType(null) is called; getSubType swaps that back to UNKNOWN.
     */
    private SubType subType; // 세부 종류

    public CrossPagePosition getCrossPagePosition() {
        return crossPagePosition;
    }

    /**
     * 교차서명 위치 등록
     */
    public void setCrossPagePosition(CrossPagePosition crossPagePosition) {
        this.crossPagePosition = crossPagePosition;
    }

    public SignatureFieldLock getLock() {
        return lock;
    }

    public Signature getSignature() {
        return signature;
    }

    /**
     * 서명정보 설정
     */
    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    /**
     * 서명여부(JSON 직렬화용)
     */
    @JsonProperty
    public boolean isSigned() {
        return signed;
    }

    /**
     * 서명여부 설정(JSON 역직렬화에서 제외)
     */
    @JsonIgnore
    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    /**
     * 세부종류, 미설정시 UNKNOWN
     */
    public SubType getSubType() {
        // The getter writes UNKNOWN back into the field when it finds null, so later direct reads
        // of subType see UNKNOWN as well.
        if (subType == null) {
            subType = SubType.UNKNOWN;
        }

        return subType;
    }

    /**
     * 세부종류 문자열
     */
    @JsonIgnore
    public String getSubTypeName() {
        // Returns the constant name, such as "CROSS_PAGE_STAMP", which is the form
        // setSubType(String) accepts back.
        return subType.name();
    }

    /**
     * 세부종류 문자열을 이용하여 세부종류 설정
     */
    public void setSubType(String subType) {
        // Enum.valueOf needs the exact, case-sensitive constant name. An unmatched name throws
        // IllegalArgumentException and a null name throws NullPointerException.
        setSubType(SubType.valueOf(subType));
    }

    /**
     * 세부종류를 설정
     */
    public void setSubType(SubType subType) {
        this.subType = subType;
    }

    @Override
    public PDSignatureField getPDField() {
        // Narrows the inherited pdField. This returns null when no field is attached and throws
        // ClassCastException if another PDField type was stored.
        return (PDSignatureField) pdField;
    }

    /**
     * PDField 와 그 서명정보를 설정한다
     * @param pdField
     * @param resetNeedToBeUpdated 내부 프로퍼티의 NeedToBeUpdated 설정
     * @param <T>
     */
    @Override
    public <T extends PDField> void setPDField(T pdField, boolean resetNeedToBeUpdated) {
        // The superclass stores the new field first, so getPDField() below already returns it.
        super.setPDField(pdField, resetNeedToBeUpdated);
        PDSignature pdSignature = null;
        // A null field leaves pdSignature null, which passes null to the Signature model and
        // detaches it from any earlier PDSignature.
        if (pdField != null) {
            pdSignature = getPDField().getSignature();
        }
        // The same reset flag is passed on, so the model's update tracking follows the field's.
        signature.setPDSignature(pdSignature, resetNeedToBeUpdated);
    }

    @Override
    public PDSignatureField create() {
        // This needs the document to have an AcroForm. The new field carries only its partial name
        // and is not put into the form's Fields list here; sign() adds it there.
        PDAcroForm pdAcroForm = document.getDocumentCatalog().getAcroForm().getPDAcroForm();
        PDSignatureField pdSignatureField = new PDSignatureField(pdAcroForm);
        pdSignatureField.setPartialName(getPartialName());
        return pdSignatureField;
    }

    @Override
    public void applyToField() {
        // The superclass applies the common field data first, then the widget images are
        // refreshed.
        super.applyToField();
        // Widget 이미지 업데이트
        for (Annotation widget : getWidgets()) {
            // Deleted widgets are skipped, and so are annotations that are not AnnotationWidget,
            // such as the rubber stamps made by sign_Other.
            if (!widget.getStatus().isDelete() && widget instanceof AnnotationWidget) {
                updateWidget(widget);
            }
        }
    }

    private void updateWidget(Annotation widget) {

        PDAnnotation pdAnnotation = widget.getPDAnnotation();
        byte[] newImageByteArray = widget.getNewImageByteArray();

        // Without new image bytes, the widget keeps its current appearance untouched.
        if (newImageByteArray != null) {
            pdAnnotation.setAppearance(createAppearance(widget, newImageByteArray));
        }
    }

    /**
     * Builds the normal appearance as root, then FRM, then n0 and n2, all with a BBox the size of
     * the widget rectangle placed at the origin. For example, a widget rectangle from (100,200) to
     * (140,260) gives every XObject a BBox of 0 0 40 60. An existing appearance dictionary is
     * reused, but its normal entry is replaced.
     */
    protected PDAppearanceDictionary createAppearance(Annotation widget, byte[] imageByteArray) {

        PDDocument pdDocument = document.getPDDocument();
        PDAnnotation pdAnnotation = widget.getPDAnnotation();
        PDRectangle pdWidgetRectangle = pdAnnotation.getRectangle();

        float width = pdWidgetRectangle.getWidth();
        float height = pdWidgetRectangle.getHeight();
        PDRectangle newPDBBox = new PDRectangle(width, height);

        // A single ProcSet array object is shared by the resources of all four XObjects.
        COSArray cosProcSetArray = new COSArray();
        cosProcSetArray.add(COSName.getPDFName("PDF"));
        cosProcSetArray.add(COSName.getPDFName("Text"));
        cosProcSetArray.add(COSName.getPDFName("ImageB"));
        cosProcSetArray.add(COSName.getPDFName("ImageC"));
        cosProcSetArray.add(COSName.getPDFName("ImageI"));

        PDAppearanceDictionary pdAppearance = pdAnnotation.getAppearance();
        // Annotations with no /AP get a new dictionary attached at once, so the
        // setNormalAppearance call at the end lands on the annotation.
        if (pdAppearance == null) {
            pdAppearance = new PDAppearanceDictionary();
            pdAnnotation.setAppearance(pdAppearance);
        }

        // frm의 부모
        PDFormXObject rootFormXObject = new PDFormXObject(pdDocument);
        rootFormXObject.setResources(new PDResources());

        rootFormXObject.setBBox(newPDBBox);
        rootFormXObject.setFormType(1);

        PDAppearanceStream normalFormAppearanceStream = new PDAppearanceStream(rootFormXObject.getCOSObject());
        // The root stream paints the FRM resource with an identity matrix, inside q/Q so that the
        // graphics state is restored.
        String normalFormCommand = String.format("q 1 0 0 1 0 0 cm /%s Do Q\n", COSName.FRM.getName());
        try {
            // A write failure is only logged, and building continues with whatever the stream
            // holds.
            PDFBoxHelper.writeCommand(normalFormAppearanceStream, normalFormCommand);
        } catch (IOException e) {
            log.error("PDFBoxHelper.writeCommand", e);
        }

        rootFormXObject.getResources().getCOSObject().setItem(COSName.PROC_SET, cosProcSetArray);

        // frm
        PDFormXObject frmFormXObject = new PDFormXObject(pdDocument);
        frmFormXObject.setResources(new PDResources());

        frmFormXObject.setBBox(newPDBBox);
        frmFormXObject.setFormType(1);

        PDAppearanceStream frmAppearanceStream = new PDAppearanceStream(frmFormXObject.getCOSObject());
        // FRM paints n0 and then n2, so the image layer n2 is drawn over n0.
        String frmCommand = "q 1 0 0 1 0 0 cm /n0 Do Q q 1 0 0 1 0 0 cm /n2 Do Q\n";
        try {
            PDFBoxHelper.writeCommand(frmAppearanceStream, frmCommand);
        } catch (IOException e) {
            log.error("PDFBoxHelper.writeCommand", e);
        }

        frmFormXObject.getResources().getCOSObject().setItem(COSName.PROC_SET, cosProcSetArray);
        // FRM is registered in the root's resources under the same name its content stream
        // invokes.
        rootFormXObject.getResources().put(COSName.FRM, frmFormXObject);

        // N0
        PDFormXObject n0FormXObject = new PDFormXObject(pdDocument);
        n0FormXObject.setResources(new PDResources());

        n0FormXObject.setBBox(newPDBBox);
        n0FormXObject.setFormType(1);

        // n0 gets resources and a BBox but no content is ever written to it.
        n0FormXObject.getResources().getCOSObject().setItem(COSName.PROC_SET, cosProcSetArray);
        frmFormXObject.getResources().put(COSName.getPDFName("n0"), n0FormXObject);

        // N2
        PDFormXObject n2FormXObject = new PDFormXObject(pdDocument);
        n2FormXObject.setResources(new PDResources());

        n2FormXObject.setBBox(newPDBBox);
        n2FormXObject.setFormType(1);

        // 변경된 이미지가 있을때만 생성하도록 한다
        PDImageXObject imgImageXObject;
        n2FormXObject.getResources().getCOSObject().setItem(COSName.PROC_SET, cosProcSetArray);

        // With null bytes, n2 stays an empty form, and the widget's image and hasImage flag are
        // left as they were.
        if (imageByteArray != null) {

            imgImageXObject = null;

            try {
                // PDFBox detects the image format from the bytes. If that fails, the error is
                // logged, imgImageXObject stays null and n2 stays empty.
                imgImageXObject = PDImageXObject.createFromByteArray(pdDocument, imageByteArray, "img");
            } catch (IOException e) {
                log.error("PDImageXObject.createFromByteArray", e);
            }

            if (imgImageXObject != null) {

                // PDResources.add creates a unique key from the "img" prefix and returns it; that
                // returned key, not the literal prefix, must be used in the Do operator.
                COSName n2ImageName = n2FormXObject.getResources().add(imgImageXObject, "img");
                PDAppearanceStream n2AppearanceStream = new PDAppearanceStream(n2FormXObject.getCOSObject());

                // An image XObject fills the unit square, so the cm scale sx, sy equals the drawn
                // size in points, and tx, ty shift it.
                String n2CommandFormat = "q %s 0 0 %s %s %s cm /%s Do Q\n";
                float sx = newPDBBox.getWidth();
                float sy = newPDBBox.getHeight();
                float tx = 0;
                float ty = 0;

                // For example, take a 40x60 widget. With dock BOTTOM, sy becomes 120 and ty
                // becomes -60, so the image spans y from -60 to 60 and only its upper half falls
                // inside the BBox. With dock TOP, sy becomes 120 with ty at 0, showing the lower
                // half. With LEFT, sx becomes 80 and tx becomes -40, showing the right half. With
                // RIGHT, sx becomes 80, showing the left half.
                if (getSubType().isCrossPageSignature()) {

                    // 교차 서명의 경우 이미지를 2배 늘리고 위치에 맞게 이동한다
                    switch (widget.getDock()) {
                        case TOP:
                            sy *= 2;
                            break;

                        case BOTTOM:
                            sy *= 2;
                            ty = (newPDBBox.getHeight()) * (-1);
                            break;

                        case LEFT:
                            sx *= 2;
                            tx = (newPDBBox.getWidth()) * (-1);
                            break;

                        case RIGHT:
                            sx *= 2;
                            break;
                    }
                }

                // %s formats the floats through Float.toString, giving values such as 40.0 or
                // -60.0 whatever the default locale is.
                String n2Command = String.format(n2CommandFormat, sx, sy, tx, ty, n2ImageName.getName());

                try {
                    PDFBoxHelper.writeCommand(n2AppearanceStream, n2Command);
                } catch (IOException e) {
                    log.error("PDFBoxHelper.writeCommand", e);
                }

                try {
                    // The decoded image and hasImage are cached on the widget; sign_Other later
                    // reads them to rebuild the image as a stamp.
                    widget.setImage(imgImageXObject.getImage());
                } catch (IOException e) {
                    log.error("PDImageXObject.getImage", e);
                }
                widget.setHasImage(true);
            }
        }
        // n2 is registered even when no image was drawn, so FRM's Do /n2 always finds a resource.
        frmFormXObject.getResources().put(COSName.getPDFName("n2"), n2FormXObject);

        PDAppearanceStream pdAppearanceStream = new PDAppearanceStream(rootFormXObject.getCOSObject());
        // This overwrites any previous normal appearance. Rollover and down entries of an existing
        // dictionary are not touched.
        pdAppearance.setNormalAppearance(pdAppearanceStream);

        return pdAppearance;
    }

    public void sign() throws IOException {
        // Cross-page digital signatures share the digital path. Every other subtype, including
        // UNKNOWN, INITIALS, SIGNATURE, STAMP and their cross-page forms, is turned into stamp
        // annotations.
        switch (subType) {

            case DIGITAL_SIGNATURE:
            case CROSS_PAGE_DIGITAL_SIGNATURE:
                sign_DigitalSignature();
                break;

            case DOCUMENT_TIME_STAMP:
                sign_DocumentTimeStamp();
                break;

            default:
                sign_Other();
                break;

        }

        // 전자서명 설정
        setSigned(true);
    }

    private void sign_DigitalSignature() throws IOException {

        // Type, filter and subfilter are overwritten with fixed values, whatever the model held
        // before.
        signature.setType("Sig");
        signature.setFilter("Adobe.PPKLite");
        signature.setSubFilter("ETSI.CAdES.detached");

        PDSignatureField pdSignatureField = getPDField();

        // FT is set to Sig only when the field dictionary lacks it, so an existing FT entry is
        // kept.
        if (!pdSignatureField.getCOSObject().containsKey(COSName.FT)) {
            pdSignatureField.getCOSObject().setItem(COSName.FT, COSName.SIG);
        }

        PDSignature pdSignature = signature.getPDSignature();
        // A field with no value gets a new PDSignature, linked both to the model and to the
        // field's V entry, so the two refer to the same dictionary.
        if (pdSignature == null) {
            pdSignature = new PDSignature();
            signature.setPDSignature(pdSignature);

            // 기존 업는 서명일 경우 이어서 설정해준다
            pdSignatureField.setValue(pdSignature);
        }

        // 서명 정보를 반영한다
        pdSignature.setType(COSName.getPDFName(signature.getType()));
        pdSignature.setFilter(COSName.getPDFName(signature.getFilter()));
        pdSignature.setSubFilter(COSName.getPDFName(signature.getSubFilter()));

        // The signer details are copied from the model into the signature dictionary.
        pdSignature.setName(signature.getName());
        pdSignature.setReason(signature.getReason());
        pdSignature.setLocation(signature.getLocation());
        pdSignature.setContactInfo(signature.getContactInfo());
        pdSignature.setSignDate(signature.getSignDate());

        // Contents receives a zero-filled array of 37888 bytes, and ByteRange the four fixed
        // integers below, written as they are.
        pdSignature.setContents(new byte[37888]);
        pdSignature.setByteRange(new int[] {0, 1000000000, 1000000000, 1000000000});

        // The CoreDocsPDF piece-info dictionary takes the LastModified date. The Private one holds
        // the Annotations and SignatureFields records read below.
        DocumentCatalog documentCatalog = document.getDocumentCatalog();
        COSDictionary cosCoreDocsPDFDictionary = documentCatalog.getCOSPieceInfoCoreDocsPDF();
        COSDictionary cosPrivateDictionary = documentCatalog.getCOSPieceInfoPrivate();

        // 전자서명 필드를 문서의 폼 필드(Fields)에 추가
        if (parent == null) {
            // 최상단 부모
            documentCatalog.getAcroForm().getPDFields().add(pdField);
        } else {

            // Walks up from this field. Each node is added to its parent's kids if missing, then
            // the top ancestor is added to the form's Fields if absent. For example, field C under
            // B under A: C joins B's kids, B joins A's kids, and A joins Fields.
            Field field = this;
            NonTerminalField parent = this.parent;

            // 계층상 부모요소가 없는 필드 찾기
            while (parent != null) {
                // 부모요소안에 자식요소가 있는지 확인
                if (!parent.getPDChildren().contains(field.getPDField())) {
                    parent.getPDChildren().add(field.getPDField());
                    // Writes the updated child list back into the parent PDField so its Kids array
                    // matches.
                    parent.getPDField().setChildren(parent.getPDChildren());
                }

                field = parent;
                parent = parent.getParent();
            }

            // 계층상 부모요소가 없는 필드 등록
            if (field.getPDField() != null && !documentCatalog.getAcroForm().getPDFields().contains(field.getPDField())) {
                documentCatalog.getAcroForm().getPDFields().add(field.getPDField());
            }
        }

        // 어노테이션들을 문서의 각 페이지별 어노테이션 추가
        COSName cosAnnotationsName = COSName.getPDFName("Annotations");
        // This dictionary is keyed by the page index as a name. Each page entry maps keys to
        // either a string annotation name or a dictionary with an AnnotationName entry.
        COSDictionary cosAnnotationsDictionary = cosPrivateDictionary.getCOSDictionary(cosAnnotationsName);

        for (Annotation widget : getWidgets()) {

            int pageIndex = widget.getPageIndex();

            Page page = documentCatalog.getPages().get(pageIndex);
            List<PDAnnotation> pdAnnotationList = page.getPDAnnotations();

            // addIndex counts the recorded names on this page that match an annotation already on
            // the page. Each recorded entry counts at most once because of the break. For example,
            // if 3 entries are recorded and 2 of them are present, the widget is inserted at index
            // 2.
            int addIndex = 0;

            COSDictionary cosPageDictionary = cosAnnotationsDictionary.getCOSDictionary(COSName.getPDFName(String.valueOf(pageIndex)));
            for (COSName cosAnnotationIndexName : cosPageDictionary.keySet()) {

                // Entries that are neither a string nor a dictionary keep the empty name, so they
                // match only an annotation whose name is also empty.
                String annotationName = "";

                COSBase cosAnnotationBase = cosPageDictionary.getDictionaryObject(cosAnnotationIndexName);
                if (cosAnnotationBase instanceof COSString) {
                    annotationName = ((COSString) cosAnnotationBase).getString();
                }

                if (cosAnnotationBase instanceof COSDictionary) {
                    COSDictionary cosAnnotationDictionary = (COSDictionary) cosAnnotationBase;
                    annotationName = cosAnnotationDictionary.getString("AnnotationName");
                }

                for (PDAnnotation pdAnnotation : pdAnnotationList) {
                    if (Objects.equals(annotationName, pdAnnotation.getAnnotationName())) {
                        addIndex += 1;
                        break;
                    }
                }
            }

            page.getPDAnnotations().add(addIndex, widget.getPDAnnotation());
        }

        // LastModified is stamped with the signature date before the SignatureFields record is
        // looked up, so it is written even when that lookup returns early.
        cosCoreDocsPDFDictionary.setDate(COSName.LAST_MODIFIED, signature.getSignDate());

        COSName cosSignatureFieldsName = COSName.getPDFName("SignatureFields");
        COSArray cosSignatureFieldsArray = cosPrivateDictionary.getCOSArray(cosSignatureFieldsName);
        // A document without the private SignatureFields array ends here, after the field and
        // widgets are already in place.
        if (cosSignatureFieldsArray == null) {
            return;
        }

        // Only the first dictionary whose FullyQualifiedName matches this field is updated. Its
        // Field entry is dropped and Signed is set to true.
        for (int i = 0; i < cosSignatureFieldsArray.size(); i++) {
            COSBase cosSignatureFieldBase = cosSignatureFieldsArray.getObject(i);
            if (cosSignatureFieldBase instanceof COSDictionary) {
                COSDictionary cosSignatureFieldDictionary = (COSDictionary) cosSignatureFieldBase;
                String fullyQualifiedName = cosSignatureFieldDictionary.getString("FullyQualifiedName");
                if (fullyQualifiedName.equals(getFullyQualifiedName())) {
                    COSName cosFieldName = COSName.getPDFName("Field");
                    if (cosSignatureFieldDictionary.containsKey(cosFieldName)) {
                        cosSignatureFieldDictionary.removeItem(cosFieldName);
                    }
                    cosSignatureFieldDictionary.setBoolean(COSName.getPDFName("Signed"), true);
                    break;
                }
            }
        }

    }

    private void sign_DocumentTimeStamp() throws IOException {

        // This mirrors sign_DigitalSignature, but with timestamp type and subfilter values.
        signature.setType("DocTimeStamp");
        signature.setFilter("Adobe.PPKLite");
        signature.setSubFilter("ETSI.RFC3161");

        PDSignatureField pdSignatureField = getPDField();

        if (!pdSignatureField.getCOSObject().containsKey(COSName.FT)) {
            pdSignatureField.getCOSObject().setItem(COSName.FT, COSName.SIG);
        }

        PDSignature pdSignature = signature.getPDSignature();
        if (pdSignature == null) {
            pdSignature = new PDSignature();
            signature.setPDSignature(pdSignature);

            // 기존 업는 서명일 경우 이어서 설정해준다
            pdSignatureField.setValue(pdSignature);
        }

        // 서명 정보를 반영한다
        pdSignature.setType(COSName.getPDFName(signature.getType()));
        pdSignature.setFilter(COSName.getPDFName(signature.getFilter()));
        pdSignature.setSubFilter(COSName.getPDFName(signature.getSubFilter()));

        // The signer details are cleared, so a document timestamp never carries a name, reason,
        // location, contact or date, whatever the model holds.
        pdSignature.setName(null);
        pdSignature.setReason(null);
        pdSignature.setLocation(null);
        pdSignature.setContactInfo(null);
        pdSignature.setSignDate(null);

        // The Contents size comes from SignatureOptions.DEFAULT_SIGNATURE_SIZE here, not the fixed
        // length used on the digital path.
        pdSignature.setContents(new byte[SignatureOptions.DEFAULT_SIGNATURE_SIZE]);
        pdSignature.setByteRange(new int[] {0, 1000000000, 1000000000, 1000000000});

        DocumentCatalog documentCatalog = document.getDocumentCatalog();
        COSDictionary cosCoreDocsPDFDictionary = documentCatalog.getCOSPieceInfoCoreDocsPDF();
        COSDictionary cosPrivateDictionary = documentCatalog.getCOSPieceInfoPrivate();

        // 전자서명 필드를 문서의 폼 필드(Fields)에 추가
        if (parent == null) {
            // 최상단 부모
            documentCatalog.getAcroForm().getPDFields().add(pdField);
        } else {
            // The field is added only to its immediate parent's child list. There is no
            // containment check and no walk up the ancestors, unlike the digital path.
            parent.getPDChildren().add(pdField);
        }

        // The shared helper inserts the widgets. It skips deleted ones and does nothing when the
        // private Annotations record is missing.
        addPDAnnotationToPDPage();

        // The PDSignature date was cleared above, but the model's sign date is still used for
        // LastModified.
        cosCoreDocsPDFDictionary.setDate(COSName.LAST_MODIFIED, signature.getSignDate());

        COSName cosSignatureFieldsName = COSName.getPDFName("SignatureFields");
        COSArray cosSignatureFieldsArray = cosPrivateDictionary.getCOSArray(cosSignatureFieldsName);
        if (cosSignatureFieldsArray == null) {
            return;
        }

        // The helper returns the first matching dictionary or null; null means the field has no
        // private record and nothing more is changed.
        COSDictionary cosSignatureFieldDictionary = PDFBoxHelper.findCOSDictionaryFromCOSArray(cosSignatureFieldsArray, "FullyQualifiedName", getFullyQualifiedName());
        if (cosSignatureFieldDictionary == null) {
            return;
        }

        COSName cosFieldName = COSName.getPDFName("Field");
        if (cosSignatureFieldDictionary.containsKey(cosFieldName)) {
            cosSignatureFieldDictionary.removeItem(cosFieldName);
        }
        cosSignatureFieldDictionary.setBoolean(COSName.getPDFName("Signed"), true);

    }

    /**
     * The subject joins the non-empty name, contact info, location and reason with "/" in that
     * order. For example, a name and a reason alone give "name/reason", and no values give an
     * empty string.
     */
    private void sign_Other() {

        StringJoiner subjectJoiner = new StringJoiner("/");

        if (signature.getName() != null && !signature.getName().isEmpty()) {
            subjectJoiner.add(signature.getName());
        }

        if (signature.getContactInfo() != null && !signature.getContactInfo().isEmpty()) {
            subjectJoiner.add(signature.getContactInfo());
        }

        if (signature.getLocation() != null && !signature.getLocation().isEmpty()) {
            subjectJoiner.add(signature.getLocation());
        }

        if (signature.getReason() != null && !signature.getReason().isEmpty()) {
            subjectJoiner.add(signature.getReason());
        }

        // 전자서명이 아닌 서명은 스탬프 어노테이션으로 변환시켜준다
        DocumentCatalog documentCatalog = document.getDocumentCatalog();
        COSDictionary cosCoreDocsPDFDictionary = documentCatalog.getCOSPieceInfoCoreDocsPDF();
        COSDictionary cosPrivateDictionary = documentCatalog.getCOSPieceInfoPrivate();

        // 새로운 스탬프 어노테이션 목록
        List<Annotation> newWidgetList = new ArrayList<>();

        // Each widget is replaced by a new rubber stamp that copies its index, name, dock, field,
        // page, page index and rectangle.
        for (Annotation widget : getWidgets()) {

            Page page = widget.getPage();
            AnnotationRubberStamp annotationRubberStamp = new AnnotationRubberStamp();
            annotationRubberStamp.setAnnotationIndex(widget.getAnnotationIndex());
            annotationRubberStamp.setAnnotationName(widget.getAnnotationName());
            annotationRubberStamp.setDock(widget.getDock());
            annotationRubberStamp.setDocument(document);
            annotationRubberStamp.setField(widget.getField());
            annotationRubberStamp.setPage(page);
            annotationRubberStamp.setPageIndex(widget.getPageIndex());
            annotationRubberStamp.setRectangle(widget.getRectangle());
            annotationRubberStamp.setStatus(Annotation.Status.NEW);
            annotationRubberStamp.setSubject(subjectJoiner.toString());
            annotationRubberStamp.setHasImage(false);
            // The image source is chosen in order: new bytes first, then the widget's cached
            // decoded image, then an image XObject found in its appearance. If none applies,
            // hasImage stays false.
            if (widget.getNewImageByteArray() != null) {
                annotationRubberStamp.setHasImage(true);
                annotationRubberStamp.setNewImageByteArray(widget.getNewImageByteArray());
            } else {

                if (widget.isHasImage() && widget.getImage() != null) {
                    try {
                        // If conversion fails, the error is logged and the stamp is left without
                        // an image, because hasImage is set only after the bytes are obtained.
                        annotationRubberStamp.setNewImageByteArray(IOHelper.toBytes(widget.getImage()));
                        annotationRubberStamp.setHasImage(true);
                    } catch (IOException e) {
                        log.error("IOHelper.toBytes", e);
                    }
                } else {
                    if (widget.isHasImage() && widget.getImage() == null) {
                        HashMap<COSName, PDImageXObject> pdImageXObjectMap = PDFBoxHelper.findImageXObject(widget.getPDAnnotation());
                        if (pdImageXObjectMap != null && pdImageXObjectMap.size() > 0) {
                            annotationRubberStamp.setHasImage(true);
                            try {
                                // With several images found, the stamp uses whichever HashMap
                                // entry the iterator yields first.
                                Map.Entry<COSName, PDImageXObject> pdImageXObjectEntry = pdImageXObjectMap.entrySet().iterator().next();
                                annotationRubberStamp.setImage(pdImageXObjectEntry.getValue().getImage());
                                annotationRubberStamp.setNewImageByteArray(IOHelper.toBytes(annotationRubberStamp.getImage()));
                            } catch (IOException e) {
                                log.error("PDImageXObject.getImage", e);
                            }
                        }
                    }
                }
            }

            // 기존 어노테이션을 삭제로 지정
            widget.setStatus(Annotation.Status.DELETE, true);

            // PDF 파일에 새 어노테이션 적용
            annotationRubberStamp.applyToPDF(null);

            // 새 어노테이션을 현재 페이지의 어노테이션 목록에 추가
            page.getAnnotations().add(annotationRubberStamp.getAnnotationIndex() + 1, annotationRubberStamp);

            // Stamps are collected and appended after the loop, because the loop is iterating
            // getWidgets() itself.
            newWidgetList.add(annotationRubberStamp);

        }

        // 새로운 스탬프 어노테이션들을 위젯 목록에 추가한다
        getWidgets().addAll(newWidgetList);

        // 어노테이션들을 문서의 각 페이지별 어노테이션 추가
        addPDAnnotationToPDPage();

        cosCoreDocsPDFDictionary.setDate(COSName.LAST_MODIFIED, signature.getSignDate());

        COSName cosSignatureFieldsName = COSName.getPDFName("SignatureFields");
        COSArray cosSignatureFieldsArray = cosPrivateDictionary.getCOSArray(cosSignatureFieldsName);
        if (cosSignatureFieldsArray == null) {
            return;
        }

        COSDictionary cosSignatureFieldDictionary = PDFBoxHelper.findCOSDictionaryFromCOSArray(cosSignatureFieldsArray, "FullyQualifiedName", getFullyQualifiedName());
        if (cosSignatureFieldDictionary == null) {
            return;
        }

        COSName cosFieldName = COSName.getPDFName("Field");
        if (cosSignatureFieldDictionary.containsKey(cosFieldName)) {
            cosSignatureFieldDictionary.removeItem(cosFieldName);
        }

        // Unlike the digital paths, the private record also stores the mapping name, a ReadOnly
        // flag and the signer details, because no PDSignature holds them for a stamp.
        cosSignatureFieldDictionary.setString(COSName.getPDFName("MappingName"), getMappingName());
        cosSignatureFieldDictionary.setBoolean(COSName.getPDFName("ReadOnly"), true);
        cosSignatureFieldDictionary.setBoolean(COSName.getPDFName("Signed"), true);
        cosSignatureFieldDictionary.setString(COSName.CONTACT_INFO, signature.getContactInfo());
        cosSignatureFieldDictionary.setString(COSName.LOCATION, signature.getLocation());
        cosSignatureFieldDictionary.setString(COSName.NAME, signature.getName());
        cosSignatureFieldDictionary.setString(COSName.REASON, signature.getReason());

        cosSignatureFieldDictionary.setDate(COSName.getPDFName("SignDate"), signature.getSignDate());
    }

    /**
     * This is the shared insertion step for the timestamp and stamp paths. It uses the same
     * addIndex counting as sign_DigitalSignature but skips deleted widgets and tolerates a missing
     * Annotations record.
     */
    private void addPDAnnotationToPDPage() {

        DocumentCatalog documentCatalog = document.getDocumentCatalog();
        COSDictionary cosPrivateDictionary = documentCatalog.getCOSPieceInfoPrivate();

        COSName cosAnnotationsName = COSName.getPDFName("Annotations");
        COSDictionary cosAnnotationsDictionary = cosPrivateDictionary.getCOSDictionary(cosAnnotationsName);
        if (cosAnnotationsDictionary == null) {
            return;
        }

        for (Annotation widget : getWidgets()) {

            // Widgets marked DELETE, such as those replaced in sign_Other, are left out of the
            // page's PDF annotation list.
            if (widget.getStatus().isDelete()) {
                continue;
            }

            int pageIndex = widget.getPageIndex();
            Page page = documentCatalog.getPages().get(pageIndex);
            List<PDAnnotation> pdAnnotationList = page.getPDAnnotations();
            // As in sign_DigitalSignature, the index equals the number of recorded names on this
            // page that already match a page annotation.
            int addIndex = 0;
            COSDictionary cosPageDictionary = cosAnnotationsDictionary.getCOSDictionary(COSName.getPDFName(String.valueOf(pageIndex)));
            for (COSName cosAnnotationIndexName : cosPageDictionary.keySet()) {

                String annotationName = "";

                COSBase cosAnnotationBase = cosPageDictionary.getDictionaryObject(cosAnnotationIndexName);
                if (cosAnnotationBase instanceof COSString) {
                    annotationName = ((COSString) cosAnnotationBase).getString();
                }

                if (cosAnnotationBase instanceof COSDictionary) {
                    COSDictionary cosAnnotationDictionary = (COSDictionary) cosAnnotationBase;
                    annotationName = cosAnnotationDictionary.getString("AnnotationName");
                }

                for (PDAnnotation pdAnnotation : pdAnnotationList) {
                    if (Objects.equals(annotationName, pdAnnotation.getAnnotationName())) {
                        addIndex += 1;
                        break;
                    }
                }
            }
            page.getPDAnnotations().add(addIndex, widget.getPDAnnotation());
        }
    }

    public void lock() {
        // The defaults are action All with permission 1, which in the PDF lock dictionary forbids
        // any further change to the document, and no field list.
        lock("All", 1, null);
    }

    /**
     * 전자서명 잠금(수동 설정)<br>
     * @param action All, Include, Exclude
     * @param permission
     * @param fields
     */
    public void lock(String action, int permission, List<Field> fields) {

        PDSignatureField pdSignatureField = getPDField();

        COSDictionary cosFieldDictionary = pdSignatureField.getCOSObject();
        COSName cosLock = COSName.getPDFName("Lock");

        // An existing Lock dictionary is reused and its entries are overwritten; otherwise a new
        // one is attached to the field.
        COSDictionary cosLockDictionary = cosFieldDictionary.getCOSDictionary(cosLock);
        if (cosLockDictionary == null) {
            cosLockDictionary = new COSDictionary();
            cosFieldDictionary.setItem(cosLock, cosLockDictionary);
        }

        cosLockDictionary.setItem(COSName.TYPE, COSName.getPDFName("SigFieldLock"));
        cosLockDictionary.setItem(COSName.getPDFName("Action"), COSName.getPDFName(action));
        // The fields argument is not written to the dictionary. After these entries are set, lock
        // is rebuilt from the same dictionary so that getLock reflects them.
        cosLockDictionary.setInt(COSName.P, permission);
        // TODO fields 설정으로 할당없는 pdField 요소 제거가 필요할듯

        lock = new SignatureFieldLock(cosLockDictionary);

    }
}
