package kr.co.ixvetor.coredocs.pdf.interactive.form;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import kr.co.ixvetor.coredocs.pdf.Document;
import kr.co.ixvetor.coredocs.pdf.ObjectKey;
import kr.co.ixvetor.coredocs.pdf.PDFBase;
import kr.co.ixvetor.coredocs.pdf.helper.PDFBoxHelper;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.Annotation;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/**
 * 폼 필드의 기본 클래스. NonTerminalField 와 TerminalField 가 상속합니다.
 */
@JsonTypeInfo(
		use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.EXISTING_PROPERTY,
		property = "fieldType",
		defaultImpl = Field.class,
		visible = true
		)
@JsonSubTypes({
		// Names match the fieldType that each constructor sets (EXISTING_PROPERTY). A missing or
		// unknown name deserializes as Field, and visible keeps fieldType filled in.
		@JsonSubTypes.Type(value = NonTerminalField.class, name = "NonTerminalField"),
		@JsonSubTypes.Type(value = TextField.class, name = "TextField"),
		@JsonSubTypes.Type(value = CheckBox.class, name = "CheckBox"),
		@JsonSubTypes.Type(value = RadioButton.class, name = "RadioButton"),
		@JsonSubTypes.Type(value = ComboBox.class, name = "ComboBox"),
		@JsonSubTypes.Type(value = SignatureField.class, name = SignatureField.FIELD_TYPE),
	})
@Slf4j
public class Field extends PDFBase {
	// Type name of a plain Field.
	private static final String FIELD_TYPE = "Field";

	/** 필드 사전에 합쳐진 위젯의 어노테이션 항목 */
	private static final List<COSName> WIDGET_KEYS = List.of(COSName.TYPE, COSName.SUBTYPE, COSName.RECT, COSName.CONTENTS, COSName.P, COSName.NM,
			COSName.M, COSName.F, COSName.AP, COSName.AS, COSName.BORDER, COSName.C, COSName.STRUCT_PARENT, COSName.OC, COSName.H, COSName.MK,
			COSName.A, COSName.BS);

	// Any other PDField type becomes a plain Field.
	public static Field createField(PDField pdField) {
		if ( pdField instanceof PDNonTerminalField ) {
			return new NonTerminalField((PDNonTerminalField) pdField);
		}
		if ( pdField instanceof PDTextField ) {
			return new TextField((PDTextField) pdField);
		}
		if ( pdField instanceof PDCheckBox ) {
			return new CheckBox((PDCheckBox) pdField);
		}
		if ( pdField instanceof PDRadioButton ) {
			return new RadioButton((PDRadioButton) pdField);
		}
		if ( pdField instanceof PDComboBox ) {
			return new ComboBox((PDComboBox) pdField);
		}
		if ( pdField instanceof PDSignatureField ) {
			return new SignatureField((PDSignatureField) pdField);
		}
		return new Field(pdField);
	}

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

	protected NonTerminalField parent;

	protected PDField pdField;

	protected List<PDAnnotationWidget> pdWidgets = new ArrayList<>();

	@Getter @Setter
	protected String fieldType;

	@Getter @Setter
	private String fullyQualifiedName;

	@Getter @Setter
	private String partialName;

	@Getter @Setter
	private String mappingName;

	@Getter @Setter
	private boolean readOnly = false;

	@Getter @Setter
	protected String value;

	@Getter
	private List<Annotation> widgets = new ArrayList<>();

	// Fields read from a file start as ORIGINAL.
	@Getter
	private Status status = Status.ORIGINAL;

	public Field() {
		this.fieldType = FIELD_TYPE;
	}

	public Field(PDField pdField) {
		super(pdField);
		this.pdField = pdField;
		this.fieldType = FIELD_TYPE;
		this.fullyQualifiedName = pdField.getFullyQualifiedName();
		this.partialName = pdField.getPartialName();
		this.mappingName = pdField.getMappingName();
		this.readOnly = pdField.isReadOnly();
		this.value = pdField.getValueAsString();
		this.pdWidgets = PDFBoxHelper.getWidgets(pdField);
		setId(this.fullyQualifiedName);

		// Cleared so an unchanged field is left out of the next incremental save.
		pdField.getCOSObject().setNeedToBeUpdated(false);
	}

	@Override
	public String toString() {
		return String.format("Field(%s, %s, %s)", super.toString(), this.fieldType, this.fullyQualifiedName);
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
	public NonTerminalField getParent() {
		return parent;
	}
	@JsonIgnore
	public void setParent(NonTerminalField parent) {
		this.parent = parent;
	}

	public void setWidgets(List<Annotation> widgets) {
		// A null list becomes empty, so widgets is never null.
		this.widgets = widgets != null ? widgets : new ArrayList<>();
	}

	public void setStatus(Status status) {
		// NEW and DELETE stick. UPDATE on a NEW field keeps it NEW so it is still created. Only
		// the forced overload changes them.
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
	public PDField getPDField() {
		return pdField;
	}
	@JsonIgnore
	public List<PDAnnotationWidget> getPDWidgets() {
		return pdWidgets;
	}
	@JsonIgnore
	public <T extends PDField> void setPDField(T pdField) {
		this.setPDField(pdField, true);
	}
	@JsonIgnore
	public <T extends PDField> void setPDField(T pdField, boolean resetNeedToBeUpdated) {
		this.pdField = pdField;
		this.pdWidgets = PDFBoxHelper.getWidgets(pdField);
		// Model widgets that equal a new PD widget are pointed at it.
		for ( PDAnnotationWidget pdWidget : this.pdWidgets ) {
			for ( Annotation widget : this.widgets ) {
				if ( widget.equals(pdWidget) ) {
					widget.setPDAnnotation(pdWidget, resetNeedToBeUpdated);
					break;
				}
			}
		}

		// The update flag is cleared only on request and only when there is a PD field.
		if ( pdField == null || !resetNeedToBeUpdated ) {
			return;
		}
		pdField.getCOSObject().setNeedToBeUpdated(false);
	}

	public PDField applyToPDF() {
		return this.applyToPDF(this.getStatus());
	}

	public PDField applyToPDF(Status status) {
		switch (status) {
		case NEW :
			// The base create() returns null, so each subtype that can be NEW supplies its own.
			this.pdField = create();
			this.pdWidgets = PDFBoxHelper.getWidgets(this.pdField);
			this.applyToField();
			break;
		case UPDATE:
			this.applyToField();
			break;
		case DELETE:
			// Each widget is forced to DELETE and applied.
			for ( Annotation widget : this.widgets ) {
				widget.setStatus(Annotation.Status.DELETE, true);
				widget.applyToPDF(null);
			}
			break;
		case ORIGINAL:
		default:
			// Unchanged fields still apply their widgets, which can change on their own.
			if ( this.pdField != null ) {
				this.applyWidgetsToPDF();
			}
			break;
		}
		return this.pdField;
	}

	/**
	 * 필드 속성을 PDField 에 반영합니다. 하위 클래스는 super.applyToField() 를 먼저 호출합니다.
	 */
	public void applyToField() {
		// Written only on a difference.
		if ( this.pdField.isReadOnly() != this.isReadOnly() ) {
			this.pdField.setReadOnly(this.isReadOnly());
		}
		if ( PDFBoxHelper.checkChanged(this.pdField.getPartialName(), this.getPartialName()) ) {
			this.pdField.setPartialName(this.getPartialName());
		}
		this.applyWidgetsToPDF();
	}

	/**
	 * 위젯을 각자의 상태대로 반영합니다. 새 위젯은 위젯이 하나이면 필드 자신의 위젯 사전에, 아니면 Kids 의 새 위젯에 만듭니다.
	 */
	private void applyWidgetsToPDF() {
		for ( Annotation widget : this.widgets ) {
			if ( !widget.getStatus().isNew() ) {
				widget.applyToPDF(null);
				continue;
			}
			if ( widget.getPDAnnotation() != null ) {
				continue;
			}

			// A single new widget on a field that already has one PD widget (the merged one) is
			// written into that existing widget.
			if ( this.widgets.size() == 1 && this.pdWidgets.size() == 1 ) {
				widget.applyToPDF(this.pdWidgets.get(0));
				continue;
			}

			PDAnnotationWidget pdWidget = new PDAnnotationWidget();
			widget.applyToPDF(pdWidget);
			pdWidget.getCOSObject().setItem(COSName.PARENT, this.pdField);

			COSArray cosKidsArray = this.pdField.getCOSObject().getCOSArray(COSName.KIDS);
			// Once Kids exists, the field dictionary no longer serves as its own widget. The
			// merged widget is moved into Kids first, ahead of the new one.
			if ( cosKidsArray == null ) {
				cosKidsArray = new COSArray();
				this.pdField.getCOSObject().setItem(COSName.KIDS, cosKidsArray);
				this.moveMergedWidgetToKids(cosKidsArray);
			}
			cosKidsArray.add(pdWidget);
		}
		// Refreshed so pdWidgets includes the new Kids.
		this.pdWidgets = PDFBoxHelper.getWidgets(this.pdField);
	}

	/**
	 * 필드 사전에 합쳐진 위젯이 있으면, 그 어노테이션 항목을 새 위젯 사전으로 옮겨 Kids 의 첫 위젯으로 넣고 페이지의 어노테이션 목록에서도 바꿉니다.
	 */
	private void moveMergedWidgetToKids(COSArray cosKidsArray) {
		COSDictionary cosFieldDictionary = this.pdField.getCOSObject();
		for ( Annotation widget : this.widgets ) {
			// The reference comparison picks only the widget whose dictionary is the field
			// dictionary itself.
			if ( widget.getStatus().isDelete() || widget.getPDAnnotation() == null || widget.getPDAnnotation().getCOSObject() != cosFieldDictionary ) {
				continue;
			}

			PDAnnotationWidget pdWidget = new PDAnnotationWidget();
			for ( COSName cosName : WIDGET_KEYS ) {
				if ( cosFieldDictionary.containsKey(cosName) ) {
					pdWidget.getCOSObject().setItem(cosName, cosFieldDictionary.getItem(cosName));
					cosFieldDictionary.removeItem(cosName);
				}
			}
			pdWidget.getCOSObject().setItem(COSName.PARENT, this.pdField);

			List<PDAnnotation> pdAnnotations = widget.getPage().getPDAnnotations();
			int index = pdAnnotations.indexOf(widget.getPDAnnotation());
			if ( index != -1 ) {
				// Replaced in the same slot, so the widget keeps its place on the page.
				pdAnnotations.set(index, pdWidget);
			}
			// The update flag stays set because the new dictionary must be written.
			widget.setPDAnnotation(pdWidget, false);
			cosKidsArray.add(pdWidget);
		}
	}

	public PDField create() {
		return null;
	}

	public void syncObjectKey() {
		if ( pdField == null ) return;

		// Replaced only when the key no longer matches the PD field.
		if ( this.getObjectKey() == null || !this.getObjectKey().equals(pdField) ) {
			this.setObjectKey(new ObjectKey(pdField.getCOSObject().getKey()));
		}
	}
}
