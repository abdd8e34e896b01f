/*
 * Wraps a PDFBox annotation as a Jackson-mapped model whose edits are later written back to the
 * PDF. A wrapper comes either from an existing PDAnnotation through createAnnotation, which picks
 * a subclass by PDFBox type, or from JSON, where the subType property chooses the class; the
 * caller then attaches document, page and field. The status records whether the wrapper is
 * original, new, updated or deleted. applyToPDF uses it to create a PDF annotation through the
 * overridable create, copy changed properties onto the existing one, or remove it from the page.
 * The wrapped PDAnnotation and the page link are shared state these write-back methods need.
 */
package kr.co.ixvetor.coredocs.pdf.interactive.annotation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kr.co.ixvetor.coredocs.pdf.Document;
import kr.co.ixvetor.coredocs.pdf.ObjectKey;
import kr.co.ixvetor.coredocs.pdf.PDFBase;
import kr.co.ixvetor.coredocs.pdf.Page;
import kr.co.ixvetor.coredocs.pdf.Rectangle;
import kr.co.ixvetor.coredocs.pdf.helper.PDFBoxHelper;
import kr.co.ixvetor.coredocs.pdf.interactive.form.Field;
import kr.co.ixvetor.coredocs.pdf.interactive.form.SignatureField;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;

/**
 * Jackson reads subType to pick the class: "Stamp", "Widget" and "Ink" map to their wrappers and
 * any other value falls back to Annotation; visible=true also copies the value into the subType
 * field.
 */
@JsonTypeInfo(
		use = JsonTypeInfo.Id.NAME,
		include=JsonTypeInfo.As.EXISTING_PROPERTY,
		property = "subType",
		defaultImpl = Annotation.class,
		visible = true
		)
@JsonSubTypes({
		@JsonSubTypes.Type(value = AnnotationRubberStamp.class, name = "Stamp"),
		@JsonSubTypes.Type(value = AnnotationWidget.class, name = "Widget"),
		@JsonSubTypes.Type(value = AnnotationInk.class, name = "Ink"),
		
	})
@Slf4j
public class Annotation extends PDFBase {
	// The instanceof checks run in turn, so a later match would overwrite an earlier one; when
	// none of the three matches, a plain Annotation wraps the object.
	public static Annotation createAnnotation(PDAnnotation pdAnnotation) {
		Annotation annotation = null;
		if ( pdAnnotation instanceof PDAnnotationRubberStamp ) {
			annotation = new AnnotationRubberStamp((PDAnnotationRubberStamp) pdAnnotation);
		} 
		if ( pdAnnotation instanceof PDAnnotationWidget ) {
			annotation = new AnnotationWidget((PDAnnotationWidget) pdAnnotation);
		} 


		if ( pdAnnotation instanceof PDAnnotationInk ) {
			annotation = new AnnotationInk((PDAnnotationInk) pdAnnotation);
		}

		if ( annotation == null ) {
			annotation = new Annotation(pdAnnotation);
		}
		return annotation;
	}
	
	public enum Dock {
		NONE("NONE")
		, TOP("TOP") // 상단
		, BOTTOM("BOTTOM") // 하단
		, LEFT("LEFT") // 좌측
		, RIGHT("RIGHT")
		, FILL_TOP("FILL_TOP") // 폭 채우기(상)
		, FILL_BOTTOM("FILL_BOTTOM") // 폭 채우기(하)
		, FILL_LEFT("FILL_LEFT")
		, FILL_RIGHT("FILL_RIGHT")
		;

		Dock(String label) {
		}
	}

	// Edit state read by applyToPDF: ORIGINAL writes nothing, NEW creates, UPDATE copies fields
	// onto the existing annotation, DELETE removes it from the page.
	public enum Status {
		UNKNOWN("UNKNOWN")
		, ORIGINAL("ORIGINAL")
		, NEW("NEW")
		, UPDATE("UPDATE")
		, DELETE("DELETE")
		;

		Status(String label) {
		}
		
		public boolean isOriginal() {
			return this == ORIGINAL;
		}
		public boolean isNew() {
			return this == NEW;
		}
		public boolean isUpdate() {
			return this == UPDATE;
		}
		public boolean isDelete() {
			return this == DELETE;
		}
	}
	protected Document document;
	
	protected Page page;

	// Owning form field, if any; addToPDF checks it so signature-field annotations stay off the
	// page annotation list.
	private Field field;

	@Getter @Setter
	private int annotationIndex;
	
	@Getter @Setter
	private String annotationName;

	@Getter @Setter
	private String appearanceState;

	@Getter @Setter
	private List<String> appearanceStateKeys;

	public Annotation() {
	}
	// Copies name, subtype, rectangle and read-only flag out of the PDF object; appearance-state
	// keys and name are read only when an appearance state is set, so both stay null otherwise.
	public Annotation(final PDAnnotation pdAnnotation) {
		super(pdAnnotation);
		setPDAnnotation(pdAnnotation);
		COSName appearanceState = pdAnnotation.getAppearanceState();
		
		this.annotationName = pdAnnotation.getAnnotationName();
		this.subType = pdAnnotation.getSubtype();
		this.rectangle = new Rectangle(pdAnnotation.getRectangle());
		this.readOnly = pdAnnotation.isReadOnly();
		if ( appearanceState != null ) {
			appearanceStateKeys = PDFBoxHelper.getAppearanceStateKeys(this.pdAnnotation);	
			this.appearanceState = appearanceState.getName();
		}
		
		// Only the first image in the map's iteration order is decoded; a decoding failure is
		// logged and leaves hasImage true with a null image.
		HashMap<COSName, PDImageXObject> pdImageXObjectMap = PDFBoxHelper.findImageXObject(pdAnnotation);
		if ( pdImageXObjectMap != null && pdImageXObjectMap.size() != 0) {
			this.hasImage = true;
			try {
				Map.Entry<COSName, PDImageXObject> pdImageXObjectEntry = pdImageXObjectMap.entrySet().iterator().next();
				this.image = pdImageXObjectEntry.getValue().getImage();
			} catch (IOException e) {
				log.error("PDImageXObject.getImage", e);
			}
		} else {
			this.hasImage = false;
		}
		
		// Clears the update flag after reading, so an annotation that was only wrapped and not
		// edited is not written out by an incremental save.
		pdAnnotation.getCOSObject().setNeedToBeUpdated(false);
	}

	@Override
	public String toString() {
		return String.format("Annotation(%s, %s)", super.toString(), this.subType);
	}

	@JsonIgnore
	public Document getDocument() {
		return document;
	}
	@JsonIgnore
	public void setDocument(Document document) {
		this.document = document;
	}

	@JsonIgnore
	public Page getPage() {
		return page;
	}
	// The page must be non-null; its index is copied into pageIndex so the two stay in step.
	@JsonIgnore
	public void setPage(Page page) {
		setPageIndex(page.getPageIndex());
		this.page = page;
	}
	@JsonIgnore
	public Field getField() {
		return field;
	}
	@JsonIgnore
	public <T extends Field> void setField(T field) {
		this.field = field;
	}

	@Getter @Setter
	private Dock dock = Dock.NONE;
	@Getter @Setter
	private boolean hasImage;
	private BufferedImage image;
	@Getter @Setter @JsonIgnore
	private byte[] newImageByteArray;

	@JsonIgnore
	public BufferedImage getImage() {
		return image;
	}
	@JsonIgnore
	public void setImage(BufferedImage image) {
		this.image = image;
	}
	
	// Stays -1 until setPage or setPageIndex assigns a page.
	private int pageIndex = -1;
	@Getter @Setter
	private Rectangle rectangle;

	
	public int getPageIndex() {
		return pageIndex;
	}
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	// Set by addToPDF and recomputed by updateToPDF, so callers can tell whether the PDF rectangle
	// was written.
	protected boolean rectangleChanged = false;
	
	@JsonIgnore
	public boolean isRectangleChanged() {
		return rectangleChanged;
	}

	@Getter @Setter
	private boolean readOnly = false;

	@Getter
	private Status status = Status.ORIGINAL;
	@Getter @Setter
	protected String subType;
	protected PDAnnotation pdAnnotation;
	// NEW and DELETE are sticky here: a NEW annotation later marked UPDATE stays NEW, so
	// applyToPDF still creates it, and a deleted one stays deleted.
	public void setStatus(Status status) {
		if ( this.status.isNew() || this.status.isDelete() ) {
			return;
		}
		this.status = status;
	}
	@JsonIgnore
	public void setStatus(Status status, boolean force) {
		if ( force ) {
			this.status = status;
			return;
		}
		this.setStatus(status);
	}

	@JsonIgnore
	public PDAnnotation getPDAnnotation() {
		return this.pdAnnotation;
	}
	@JsonIgnore
	public <T extends PDAnnotation> void setPDAnnotation(T pdAnnotation) {
		this.setPDAnnotation(pdAnnotation, true);
	}
	@JsonIgnore
	public <T extends PDAnnotation> void setPDAnnotation(T pdAnnotation, boolean resetNeedToBeUpdated) {
		this.pdAnnotation = pdAnnotation;
		if ( this.pdAnnotation == null ) {
			return;
		}

		if ( !resetNeedToBeUpdated ) {
			return;
		}
		pdAnnotation.getCOSObject().setNeedToBeUpdated(false);
	}

	// Returns the wrapped annotation after the write: for NEW the one create built, otherwise the
	// one already held.
	public PDAnnotation applyToPDF(PDAnnotation basePDAnnotation) {
		switch (this.getStatus()) {
		case NEW :
			this.addToPDF(basePDAnnotation);
			break;
		case UPDATE:
			this.updateToPDF();
			break;
		case DELETE:
			this.deleteFromPDF();
			break;
		case ORIGINAL:
		default: break;
		}
		return pdAnnotation;
	}
	
	// Needs page to be set and create to return a non-null annotation; rectangleChanged is set
	// because a new annotation always takes its rectangle from this wrapper.
	public void addToPDF(PDAnnotation basePDAnnotation) {
		this.rectangleChanged = true;
		final PDAnnotation pdAnnotation = create(basePDAnnotation);
		this.setPDAnnotation(pdAnnotation, false);
		
		this.pdAnnotation.setReadOnly(this.isReadOnly());
		this.pdAnnotation.setPage(this.page.getPDPage());
		if ( this.field != null && this.field instanceof SignatureField ) {
			// 서명 필드의 어노테이션은 페이지 어노테이션 목록에 추가하지 않는다.
		} else {
			this.page.getPDAnnotations().add(this.pdAnnotation);
		}
	}
	public void updateToPDF() {

		// Each property is written only when it differs from the PDF value, so an annotation
		// marked UPDATE but unchanged is left unmodified.
		final boolean oldReadOnly = this.pdAnnotation.isReadOnly();
		final boolean newReadOnly = this.isReadOnly();
		final boolean readOnlyChanged = oldReadOnly != newReadOnly;
		if ( readOnlyChanged ) {
			this.pdAnnotation.setReadOnly(newReadOnly);
		}

		final String oldAnnotationName = this.pdAnnotation.getAnnotationName();
		final String newAnnotationName = this.getAnnotationName();
		final boolean annotationNameChanged = !Objects.equals(newAnnotationName, oldAnnotationName);
		if ( annotationNameChanged ) {
			this.pdAnnotation.setAnnotationName(this.getAnnotationName());
		}

		final PDRectangle pdOldRectangle = this.pdAnnotation.getRectangle();
		final PDRectangle pdNewRectangle = this.getRectangle().toPDRectangle();

		// Rectangles are compared through their string forms, that is, the four corner coordinates
		// as printed.
		this.rectangleChanged = !pdOldRectangle.toString().equals(pdNewRectangle.toString());
		if ( this.rectangleChanged ) {
			this.pdAnnotation.setRectangle(pdNewRectangle);
		}
	}
	// Removes the wrapped object from the page's annotation list; page must be set.
	public void deleteFromPDF() {
		this.page.getPDAnnotations().remove(this.pdAnnotation);
	}
	// The base hook returns null; subclasses such as AnnotationInk override it to build the
	// concrete PDF annotation from this wrapper.
	public PDAnnotation create(PDAnnotation basePDAnnotation) {
		return null;
	}
	// Does nothing without a wrapped annotation; when no objectKey is set yet, it is taken from
	// the COS object's key.
	public void syncObjectKey() {
		if ( pdAnnotation == null ) return;

		if ( this.getObjectKey() == null ) {
			this.setObjectKey(new ObjectKey(pdAnnotation.getCOSObject().getKey()));
			return;
		}
		if ( !this.getObjectKey().equals(pdAnnotation)) {
			this.setObjectKey(new ObjectKey(pdAnnotation.getCOSObject().getKey()));
			return;
		}
	}

}
