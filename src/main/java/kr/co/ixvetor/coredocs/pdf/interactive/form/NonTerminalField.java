package kr.co.ixvetor.coredocs.pdf.interactive.form;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;

/**
 * 필드 그룹 및 데이터의 둘 이상의 필드를 포함하지만 그 자체 값이 없는 비 중급 필드입니다.
 * 
 *
 */
@Slf4j
public class NonTerminalField extends Field {
	

	private static final String FIELD_TYPE = "NonTerminalField";
	/**
	 * 생성자.
	 */
	public NonTerminalField() {
		this.fieldType = FIELD_TYPE;
	}
	
	/**
	 * 생성자.
	 *
	 * @param pdNonTerminalField the pd non terminal field
	 */
	public NonTerminalField(PDNonTerminalField pdNonTerminalField) {
		super(pdNonTerminalField);
		// Each PD child is wrapped in the same order, so children and pdChildren start out
		// aligned.
		this.pdChildren = pdNonTerminalField.getChildren();
		this.fieldType = FIELD_TYPE;
		for (PDField pdField : this.pdChildren) {
			children.add(Field.createField(pdField));
		}
	}
	 
	/**
	 * Children.
	 *
	 * @return the list
	 */
	@Getter
	private List<Field> children = new ArrayList<>();
	
	/**
	 * Tree.
	 *
	 * @return the field tree
	 */
	@Getter(lazy = true)
	@JsonIgnore
	private final FieldTree fieldTree = new FieldTree(this);
	
	private List<PDField> pdChildren;
	
	/**
	 * PD children.
	 *
	 * @return the list
	 */
	@JsonIgnore
	public List<PDField> getPDChildren() {
		return pdChildren;
	}
	
	/**
	 * PD field.
	 *
	 * @return the PD non terminal field
	 */
	@Override
	public PDNonTerminalField getPDField() {
		return (PDNonTerminalField)pdField;
	}
	
	/**
	 * Sets the pd field.
	 *
	 * @param <T> the generic type
	 * @param pdField the pd field
	 * @param resetNeedToBeUpdated the reset need to be updated
	 */
	@Override
	public <T extends PDField> void setPDField(T pdField, boolean resetNeedToBeUpdated) {
		super.setPDField(pdField, resetNeedToBeUpdated);
		PDNonTerminalField pdNonTerminalField = (PDNonTerminalField) pdField;
		this.pdChildren = pdNonTerminalField.getChildren();
		for (PDField pdChild : this.pdChildren) {
			boolean found = false;
			for (Field child : this.getChildren()) {
				if (child.equals(pdChild)) {
					child.setPDField(pdChild, resetNeedToBeUpdated);
					found = true;
					break;
				}
			}
			// If there is no field in the children list, base information is also needToBeUpdated=false.
			if (!found && resetNeedToBeUpdated) {
				pdChild.getCOSObject().setNeedToBeUpdated(false);
			}
		}
	}
	

	/**
	 * Apply to PDF.
	 *
	 * @return the PD field
	 */
	@Override
	public PDField applyToPDF() {

		// The group's own PD field is written before any of its children are applied.
		if (this.pdField == null) {
			applyToPDF(Status.NEW);
		} else {
			super.applyToPDF();
		}
		
		List<PDField> newPDChildren = new ArrayList<PDField>();

		for (Field child : this.getChildren()) {
			// Every child is applied before filtering, so deleted or dropped children still write
			// their own changes.
			child.applyToPDF();

			if (child.getStatus().isDelete()) {
				continue;
			}

			// When the child is a NonTerminalField, if the pdChildren status is
			// NonTerminalField and the child is 0, it is not added.
			if (child instanceof NonTerminalField
					&& ((NonTerminalField) child).getPDChildren().size() == 0) {
				continue;
			}
			
			// Signature children stay in the PD child list only when they are digital signatures
			// that are signed; all others are left out.
			if (child instanceof SignatureField) {
				SignatureField signatureField = (SignatureField)child;
				if ((signatureField.getSubType().isDigitalSignature() && !signatureField.isSigned()) || !signatureField.getSubType().isDigitalSignature()) {
					continue;
				}
			}

			PDField childPDField = child.getPDField();
			if (childPDField == null) {
				// It may be that all widgets have been deleted.
				continue;
			}

			newPDChildren.add(childPDField);
		}

		// The PD children are replaced only when the filtered list differs, so an unchanged group
		// keeps its existing list.
		boolean needSetChildren = (this.pdField != null && !newPDChildren.equals(this.pdChildren));

		if (needSetChildren) {
			this.pdChildren = newPDChildren;
			if (this.pdField != null) {
				getPDField().setChildren(this.pdChildren);
			}
		}

		return this.pdField;
	}
	
	/**
	 * 생성하다.
	 *
	 * @return the PD non terminal field
	 */
	@Override
	public PDNonTerminalField create() {
		PDAcroForm pdAcroForm = document.getDocumentCatalog().getAcroForm().getPDAcroForm();
		PDNonTerminalField pdNonTerminalField = new PDNonTerminalField(pdAcroForm);
		pdNonTerminalField.setPartialName(this.getPartialName());
		return pdNonTerminalField;
	}
	
	/**
	 * Sync object key.
	 */
	@Override
	public void syncObjectKey() {
		super.syncObjectKey();

		// Keys are synced down through every nested group.
		for(Field field:this.children) {
			field.syncObjectKey();
		}
	}

}
