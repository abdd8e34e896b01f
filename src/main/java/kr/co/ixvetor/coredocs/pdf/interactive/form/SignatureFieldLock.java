/*
 * Holds the lock settings of a signature field, taken from that field's Lock dictionary. Building
 * from a signature field looks up its Lock entry and passes it to the dictionary constructor,
 * which copies only the Action name. The fields list and permission start unset and are filled
 * only through their setters, and the type string has no setter.
 */
package kr.co.ixvetor.coredocs.pdf.interactive.form;

import java.util.List;

import kr.co.ixvetor.coredocs.pdf.PDFBase;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public class SignatureFieldLock extends PDFBase {

	private boolean locked;

	public SignatureFieldLock() {

	}

	public SignatureFieldLock(PDSignatureField pdSignatureField) {
		// PDFBox's getCOSDictionary returns null when the field has no Lock entry, so this
		// constructor needs a field that carries one.
		this(pdSignatureField.getCOSObject().getCOSDictionary(COSName.getPDFName("Lock")));
	}

	public SignatureFieldLock(COSDictionary cosDictionary) {
		super(cosDictionary);

		// Action stays null when the dictionary holds no name under that key.
		this.action = cosDictionary.getNameAsString(COSName.getPDFName("Action"));
	}

	public boolean isLocked() {
		return locked;
	}

	public enum ActionType {
		ALL("All"), INCLUDE("Include"), EXCLUDE("Exclude");

		ActionType(String value) {
		}
	}

	private String type = "SigFieldLock";

	public String getType() {
		return type;
	}

	private String action;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	private List<Field> fields;

	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	private int permission;

	public int getPermission() {
		return permission;
	}

	public void setPermission(int permission) {
		this.permission = permission;
	}
}
