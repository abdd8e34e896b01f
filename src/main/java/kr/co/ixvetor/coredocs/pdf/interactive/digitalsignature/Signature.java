/*
 * Holds the dictionary values of a PDF digital signature as plain fields that Jackson can
 * serialize: filter, sub-filter, name, reason, location, contact info, sign date and type. The
 * owning Document and Field are left out of JSON by @JsonIgnore, and so are the PDSignature
 * accessors. The PDSignature constructor copies these values out of the library object, while the
 * no-argument constructor starts with type "Sig". setPDSignature attaches a library signature and
 * by default clears its update flag.
 */
package kr.co.ixvetor.coredocs.pdf.interactive.digitalsignature;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Calendar;

import kr.co.ixvetor.coredocs.pdf.Document;
import kr.co.ixvetor.coredocs.pdf.PDFBase;
import kr.co.ixvetor.coredocs.pdf.interactive.form.Field;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

public class Signature extends PDFBase {
    @JsonIgnore
    protected Document document;

    @JsonIgnore
    protected Field field;

    private String contactInfo;
    /**
     * contents is not read by the PDSignature constructor, so it only holds what setContents
     * stores.
     */
    private String contents;
    private String filter;
    private String location;
    private String name;
    private String reason;
    private Calendar signDate;
    private String subFilter;
    private String type;

    private PDSignature pdSignature;

    public Signature() {
        this.type = "Sig";
    }

    public Signature(PDSignature pdSignature) {
        super(pdSignature);

        this.pdSignature = pdSignature;

        // type is read from the /Type entry of the underlying dictionary as a name string.
        this.type = pdSignature.getCOSObject().getNameAsString(COSName.TYPE);

        this.filter = pdSignature.getFilter();
        this.subFilter = pdSignature.getSubFilter();
        this.contactInfo = pdSignature.getContactInfo();
        this.location = pdSignature.getLocation();
        this.name = pdSignature.getName();
        this.reason = pdSignature.getReason();
        this.signDate = pdSignature.getSignDate();
    }

    @JsonIgnore
    public Document getDocument() {
        return document;
    }

    @JsonIgnore
    public void setDocument(Document document) {
        this.document = document;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Calendar getSignDate() {
        return signDate;
    }

    public void setSignDate(Calendar signDate) {
        this.signDate = signDate;
    }

    public String getSubFilter() {
        return subFilter;
    }

    public void setSubFilter(String subFilter) {
        this.subFilter = subFilter;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @JsonIgnore
    public PDSignature getPDSignature() {
        return pdSignature;
    }

    @JsonIgnore
    public void setPDSignature(PDSignature pdSignature) {
        // This overload always asks for the update flag to be reset.
        setPDSignature(pdSignature, true);
    }

    @JsonIgnore
    public void setPDSignature(PDSignature pdSignature, boolean resetNeedToBeUpdated) {
        this.pdSignature = pdSignature;

        if (pdSignature == null)
            return;

        if (!resetNeedToBeUpdated)
            return;

        pdSignature.getCOSObject().setNeedToBeUpdated(false);
    }
}
