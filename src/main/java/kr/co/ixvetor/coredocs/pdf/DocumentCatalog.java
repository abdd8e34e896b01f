/*
 * Wraps a PDFBox document catalog in a model that Jackson can serialize, holding its language, an
 * AcroForm wrapper and one Page per page, and writes this model's own field and annotation
 * metadata into the catalog's PieceInfo dictionary. The constructor or setPDDocumentCatalog binds
 * the live PDFBox objects and caches the PieceInfo dictionary. applyToPDF must come after that,
 * since it reads that cache, the AcroForm field tree and the page list. Under
 * PieceInfo/CoreDocsPDF/Private it keeps arrays for non-terminal, signature and text fields, keyed
 * by fully qualified name, plus an Annotations dictionary keyed by page index and then annotation
 * index. Each writer reports whether it changed anything, and LastModified is stamped only then.
 */
package kr.co.ixvetor.coredocs.pdf;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kr.co.ixvetor.coredocs.pdf.helper.PDFBoxHelper;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.Annotation;
import kr.co.ixvetor.coredocs.pdf.interactive.form.AcroForm;
import kr.co.ixvetor.coredocs.pdf.interactive.form.Field;
import kr.co.ixvetor.coredocs.pdf.interactive.form.NonTerminalField;
import kr.co.ixvetor.coredocs.pdf.interactive.form.SignatureField;
import kr.co.ixvetor.coredocs.pdf.interactive.form.TextField;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

@Slf4j
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DocumentCatalog extends PDFBase {
	/**
	 * Key of this model's entry inside the catalog's PieceInfo dictionary; under it sit a
	 * LastModified date and a Private dictionary, the layout that PieceInfo data dictionaries use.
	 */
	private static final COSName COS_NAME_PIECE_INFO_CORE_DOCS_PDF = COSName.getPDFName("CoreDocsPDF");
	
	/**
	 * Owning document; excluded from JSON. setPDDocumentCatalog needs it to be set when the
	 * catalog it receives has no AcroForm.
	 */
	@JsonIgnore
	@Getter
	@Setter
	private Document document;
	
	@Getter
	@Setter
	private AcroForm acroForm;
	
	/**
	 * Built on the first call to getAnnotationTree and then cached; nothing in this class resets
	 * it.
	 */
	private AnnotationTree annotationTree;
	
	/**
	 * No-argument constructor leaves every PDFBox link null so Jackson can create instances;
	 * setPDDocumentCatalog must bind a catalog before applyToPDF is called.
	 */
	public DocumentCatalog() {
	}
	
	/**
	 * Binds a catalog and builds the model from it. An AcroForm is created and attached when the
	 * PDF has none, so acroForm is never null afterwards, and pages are wrapped in page-tree order
	 * with their zero-based index.
	 */
	public DocumentCatalog(PDDocument pdDocument, PDDocumentCatalog pdDocumentCatalog) {
		super(pdDocumentCatalog);
		
		this.pdDocumentCatalog = pdDocumentCatalog;
		this.language = pdDocumentCatalog.getLanguage();

		PDAcroForm pdAcroForm = pdDocumentCatalog.getAcroForm();
		if (pdAcroForm == null) {
			pdAcroForm = new PDAcroForm(pdDocument);
			pdDocumentCatalog.setAcroForm(pdAcroForm);
		}
		this.acroForm = new AcroForm(pdAcroForm);
		
		PDPageTree pdPageTree = pdDocumentCatalog.getPages();
		int pageCount = pdPageTree.getCount();
		for (int i = 0; i < pageCount; i++) {
			PDPage pdPage = pdPageTree.get(i);
			Page page = new Page(i, pdPage);
			this.pages.add(page);
		}
		
		// Cached here because the PieceInfo getters and applyPieceInfoToPDF read this field rather
		// than the catalog; it is null when the PDF has no PieceInfo.
		this.cosPieceInfo = this.pdDocumentCatalog.getCOSObject().getCOSDictionary(COSName.PIECE_INFO);
	}
	
	@Override
	public String toString() {
		return String.format("DocumentCatalog(%s)", super.toString());
	}
	
	@JsonIgnore
	public AnnotationTree getAnnotationTree() {
		// Lazily creates the tree from this catalog on the first call; later calls return the same
		// instance.
		if (this.annotationTree == null) {
			this.annotationTree = new AnnotationTree(this);
		}
		
		return this.annotationTree;
	}
	
	@Getter
	@Setter
	private String language;
	
	@Getter
	@Setter
	private List<Page> pages = new ArrayList<>();
	
	/**
	 * Live PDFBox catalog that every write targets; set by the constructor or
	 * setPDDocumentCatalog.
	 */
	private PDDocumentCatalog pdDocumentCatalog;
	
	@JsonIgnore
	public PDDocumentCatalog getPDDocumentCatalog() {
		return this.pdDocumentCatalog;
	}
	
	@JsonIgnore
	public void setPDDocumentCatalog(PDDocumentCatalog pdDocumentCatalog) {
		// Rebinds and clears update flags; see the two-argument form.
		setPDDocumentCatalog(pdDocumentCatalog, true);
	}
	
	@JsonIgnore
	public void setPDDocumentCatalog(PDDocumentCatalog pdDocumentCatalog, boolean resetNeedToBeUpdated) {
		this.pdDocumentCatalog = pdDocumentCatalog;
		
		// If the catalog has no AcroForm, one is created from the owning document's PDDocument, so
		// document must already be set; acroForm must also be non-null here.
		PDAcroForm pdAcroForm = pdDocumentCatalog.getAcroForm();
		boolean acroFormCreated = false;
		if (pdAcroForm == null) {
			pdAcroForm = new PDAcroForm(document.getPDDocument());
			pdDocumentCatalog.setAcroForm(pdAcroForm);
			acroFormCreated = true;
		}
		this.acroForm.setPDAcroForm(pdAcroForm, resetNeedToBeUpdated);
		
		PDPageTree pdPageTree = pdDocumentCatalog.getPages();
		int pageCount = pdPageTree.getCount();
		for (int i = 0; i < pageCount; i++) {
			PDPage pdPage = pdPageTree.get(i);
			boolean found = false;
			// Each PDPage is compared with the wrapped Pages using Page.equals; the first match
			// receives the new PDPage and the search stops.
			for (Page page: this.pages) {
				if (page.equals(pdPage)) {
					page.setPDPage(pdPage, resetNeedToBeUpdated);
					found = true;
					break;
				}
			}
			// A page that no wrapped Page claims still gets its update flag cleared when
			// resetNeedToBeUpdated is true.
			if (!found && resetNeedToBeUpdated) {
				pdPage.getCOSObject().setNeedToBeUpdated(false);
			}
		}
		// Refreshed because the new catalog may carry a different PieceInfo dictionary, or none,
		// which leaves this null.
		this.cosPieceInfo = this.pdDocumentCatalog.getCOSObject().getCOSDictionary(COSName.PIECE_INFO);
		
		// The catalog's flag is cleared only when no AcroForm was attached in this call, so
		// attaching one keeps whatever flag setAcroForm left; the argument passed is false in this
		// branch.
		if (!acroFormCreated && resetNeedToBeUpdated) {
			this.pdDocumentCatalog.getCOSObject().setNeedToBeUpdated(acroFormCreated);
		}
	}
	
	/**
	 * Cached PieceInfo dictionary of the bound catalog; null until the PDF has one or
	 * applyPieceInfoToPDF creates it.
	 */
	private COSDictionary cosPieceInfo;
	
	@JsonIgnore 
	public COSDictionary getCOSPieceInfo() {
		return this.cosPieceInfo;
	}
	
	@JsonIgnore
	public COSDictionary getCOSPieceInfoCoreDocsPDF() {
		// Reads only the cached dictionary and creates nothing; returns null when PieceInfo or its
		// CoreDocsPDF entry is missing.
		if (this.cosPieceInfo == null) {
			return null;
		}
		
		return this.cosPieceInfo.getCOSDictionary(COS_NAME_PIECE_INFO_CORE_DOCS_PDF);
	}
	
	@JsonIgnore
	public COSDictionary getCOSPieceInfoPrivate() {
		// Returns null if any of the three levels, PieceInfo, CoreDocsPDF or Private, is missing.
		COSDictionary cosCoreDocsPDFDictionary = getCOSPieceInfoCoreDocsPDF();
		if (cosCoreDocsPDFDictionary == null) {
			return null;
		}
		
		return cosCoreDocsPDFDictionary.getCOSDictionary(COSName.PRIVATE);
	}
	
	/**
	 * Writes the model's metadata into the catalog. Call it only after a catalog is bound, because
	 * it dereferences pdDocumentCatalog when PieceInfo is missing.
	 */
	public void applyToPDF() {
		applyPieceInfoToPDF();
	}
	
	/**
	 * Ensures that the PieceInfo, CoreDocsPDF and Private chain exists, then syncs each section,
	 * ORing every section's result into modified.
	 */
	private void applyPieceInfoToPDF() {
		boolean modified = false;
		// A missing PieceInfo is created and attached to the catalog, and the cached field now
		// points at it, so the getters see it afterwards.
		if (this.cosPieceInfo == null) {
			this.cosPieceInfo = new COSDictionary();
			
			this.pdDocumentCatalog.getCOSObject().setItem(COSName.PIECE_INFO, this.cosPieceInfo);
			modified = true;
		}
		COSDictionary cosCoreDocsPDFDictionary = this.cosPieceInfo.getCOSDictionary(COS_NAME_PIECE_INFO_CORE_DOCS_PDF);
		if (cosCoreDocsPDFDictionary == null) {
			cosCoreDocsPDFDictionary = new COSDictionary();
			this.cosPieceInfo.setItem(COS_NAME_PIECE_INFO_CORE_DOCS_PDF, cosCoreDocsPDFDictionary);
			modified = true;
		}
		COSDictionary cosPrivateDictionary = cosCoreDocsPDFDictionary.getCOSDictionary(COSName.PRIVATE);
		if (cosPrivateDictionary == null) {
			cosPrivateDictionary = new COSDictionary();
			cosCoreDocsPDFDictionary.setItem(COSName.PRIVATE, cosPrivateDictionary);
		}
		
		COSName cosNonTerminalFieldsName = COSName.getPDFName("NonTerminalFields");
		COSArray cosNonTerminalFieldsArray = cosPrivateDictionary.getCOSArray(cosNonTerminalFieldsName);
		if (cosNonTerminalFieldsArray == null) {
			cosNonTerminalFieldsArray = new COSArray();

			cosPrivateDictionary.setItem(cosNonTerminalFieldsName, cosNonTerminalFieldsArray);
			modified = true;
		}
		// The helper's result is evaluated before the OR so its writes always run; writing
		// modified || apply...() would skip the call once modified was already true.
		boolean modifiedNonTerminalFields = this.applyPieceInfoNonTerminalFieldsToPDF(cosNonTerminalFieldsArray);
		modified = modified || modifiedNonTerminalFields;
		
		COSName cosSignatureFieldsName = COSName.getPDFName("SignatureFields");
		COSArray cosSignatureFieldsArray = cosPrivateDictionary.getCOSArray(cosSignatureFieldsName);
		if (cosSignatureFieldsArray == null) {
			cosSignatureFieldsArray = new COSArray();
			
			cosPrivateDictionary.setItem(cosSignatureFieldsName, cosSignatureFieldsArray);
			modified = true;
		}
		boolean modifiedSignatureFields = applyPieceInfoSignatureFieldsToPDF(cosSignatureFieldsArray);
		modified = modified || modifiedSignatureFields;
		
		COSName cosTextFieldsName = COSName.getPDFName("TextFields");	
		COSArray cosTextFieldsArray = cosPrivateDictionary.getCOSArray(cosTextFieldsName);
		if (cosTextFieldsArray == null) {
			cosTextFieldsArray = new COSArray();
			
			cosPrivateDictionary.setItem(cosTextFieldsName, cosTextFieldsArray);
			modified = true;
		}
		boolean modifiedTextFields = applyPieceInfoTextFieldsToPDF(cosTextFieldsArray);
		modified = modified || modifiedTextFields;
		
		// Annotations holds one dictionary per page, keyed by the page index as a name (page 0
		// under /0). Inside it is one dictionary per annotation, keyed by the annotation index.
		COSName cosAnnotationsName = COSName.getPDFName("Annotations");
		COSDictionary cosAnnotationsDictionary = cosPrivateDictionary.getCOSDictionary(cosAnnotationsName);
		if (cosAnnotationsDictionary == null) {
			cosAnnotationsDictionary = new COSDictionary();
			
			cosPrivateDictionary.setItem(cosAnnotationsName, cosAnnotationsDictionary);
			modified = true;
		}
		for (Page page: this.pages) {
			COSName cosPageIndexName = COSName.getPDFName(String.valueOf(page.getPageIndex()));
			
			// Only annotations not marked for deletion count; a page whose annotations are all
			// deleted is treated like a page with none.
			boolean hasAnnotations = page.getAnnotations().stream().filter(a -> !a.getStatus().isDelete()).count() != 0; 
			// A page with nothing to record loses its entry if it has one, so an emptied page
			// drops its stale record.
			if (!hasAnnotations) {
				if (!cosAnnotationsDictionary.containsKey(cosPageIndexName)) {
					continue;
				}
				cosAnnotationsDictionary.removeItem(cosPageIndexName);
				modified = true;
				
				continue;
			}
			
			COSDictionary cosPageDictionary = cosAnnotationsDictionary.getCOSDictionary(cosPageIndexName);
			if (cosPageDictionary == null) {
				cosPageDictionary = new COSDictionary();
				
				cosAnnotationsDictionary.setItem(cosPageIndexName, cosPageDictionary);
				modified = true;
			}
			
			// The replacement is built from scratch, so deleted annotations and indexes no longer
			// present drop out; existing per-annotation dictionaries are reused by reference where
			// found.
			COSDictionary newCOSPageDictionary = new COSDictionary();
			for (Annotation annotation: page.getAnnotations()) {
				if (annotation.getStatus().isDelete()) {
					continue;
				}
				
				// Reusing the old dictionary when its index exists keeps any other keys stored in
				// it; only AnnotationName and Dock are compared and rewritten.
				COSDictionary cosAnnotationDictionary = cosPageDictionary.getCOSDictionary(COSName.getPDFName(String.valueOf(annotation.getAnnotationIndex())));
				if (cosAnnotationDictionary == null) {
					cosAnnotationDictionary = new COSDictionary();
					modified = true;
				}
				
				String oldAnnotationName = cosAnnotationDictionary.getString("AnnotationName");
				String newAnnotationName = annotation.getAnnotationName();
				boolean annotationNameChanged = PDFBoxHelper.checkChanged(oldAnnotationName, newAnnotationName);
				if (annotationNameChanged) {
					cosAnnotationDictionary.setString("AnnotationName", newAnnotationName);
					modified = true;
				}
				
				String oldDock = cosAnnotationDictionary.getString("Dock");
				// Dock is stored by its enum constant name, so getDock must not return null.
				String newDock = annotation.getDock().name(); 
				boolean dockChanged = PDFBoxHelper.checkChanged(oldDock, newDock);
				if (dockChanged) {
					cosAnnotationDictionary.setString("Dock", newDock);
					modified = true;
				}
				
				newCOSPageDictionary.setItem(String.valueOf(annotation.getAnnotationIndex()), cosAnnotationDictionary);
			}
			
			// Compares the old and new page dictionaries, using do-while(false) as a breakable
			// block: a size difference, a missing key or a different object under a key marks a
			// change.
			boolean cosPageDictionaryChanged = false;
			do {
				if (cosPageDictionary.size() != newCOSPageDictionary.size()) {
					cosPageDictionaryChanged = true;
					break;
				}
				
				for (COSName cosAnnotationIndexName: cosPageDictionary.keySet()) {
					COSDictionary oldCOSDictionary = cosPageDictionary.getCOSDictionary(cosAnnotationIndexName);
					COSDictionary newCOSDictionary = newCOSPageDictionary.getCOSDictionary(cosAnnotationIndexName);
					
					boolean changed = false;
					if (oldCOSDictionary != null && newCOSDictionary != null) {
						// Identity comparison is enough because a reused annotation dictionary is
						// the same object in both maps; only new ones differ. Example: old keys /0
						// and /1, with annotation 1 deleted and annotation 2 added, give sizes 2
						// and 2, but /1 is missing from the new map, so the page dictionary is
						// replaced.
						changed = oldCOSDictionary != newCOSDictionary;
					} else {
						changed = true;
					}
					
					if (changed) {
						cosPageDictionaryChanged = true;
						break;
					}
				}
			} while (false);
			
			if (cosPageDictionaryChanged) {
				// The page dictionary object is kept and refilled rather than replaced, so the
				// Annotations entry that points to it stays valid.
				cosPageDictionary.clear();
				cosPageDictionary.addAll(newCOSPageDictionary);
				modified = true;
			}
		}
		
		// LastModified is touched only on a real change, so repeated calls with an unchanged model
		// leave the date alone.
		if (modified) {
			cosCoreDocsPDFDictionary.setDate(COSName.LAST_MODIFIED, Calendar.getInstance());
		}
	}
	
	@SuppressWarnings("unchecked")
	private boolean applyPieceInfoSignatureFieldsToPDF(COSArray cosSignatureFieldsArray) {
		boolean modified = false;
		
		List<SignatureField> signatureFields = getAllSignatureFields();

		// Iterates backwards so that removing index i does not shift entries still to be visited;
		// non-dictionary entries and records whose name matches no live field are removed.
		for (int i = cosSignatureFieldsArray.size() - 1; i >= 0; i--) {
			
			COSBase cosSignatureFieldBase = cosSignatureFieldsArray.getObject(i);
			if (cosSignatureFieldBase instanceof COSDictionary) {
				COSDictionary cosSignatureFieldDictionary = (COSDictionary) cosSignatureFieldBase;
				
				String fullyQualifiedName = cosSignatureFieldDictionary.getString("FullyQualifiedName");
				if (fullyQualifiedName == null) {
					fullyQualifiedName = "";
				}
				boolean found = false;
				for (SignatureField signatureField: signatureFields) {
					if (fullyQualifiedName.equals(signatureField.getFullyQualifiedName())) {
						found = true;
						break;
					}
				}
				if (!found) {
					cosSignatureFieldsArray.remove(i);
					modified = true;
				}
			} else {
				cosSignatureFieldsArray.remove(i);
				modified = true;
			}
		}
		
		for (SignatureField signatureField: signatureFields) {
			String fullyQualifiedName = signatureField.getFullyQualifiedName();
		
			// Looks the record up by FullyQualifiedName and appends a new dictionary when none
			// exists; the checks below then fill its keys, since each one reads as missing.
			COSDictionary cosSignatureFieldDictionary = PDFBoxHelper.findCOSDictionaryFromCOSArray(cosSignatureFieldsArray, "FullyQualifiedName", fullyQualifiedName);
			if (cosSignatureFieldDictionary == null) {
				cosSignatureFieldDictionary = new COSDictionary();
				
				cosSignatureFieldsArray.add(cosSignatureFieldDictionary);
				modified = true;
			}
			
			String oldCrossPagePosition = cosSignatureFieldDictionary.getString("CrossPagePosition");
			String newCrossPagePosition = signatureField.getCrossPagePosition().name();
			boolean crossPagePositionChanged = PDFBoxHelper.checkChanged(oldCrossPagePosition, newCrossPagePosition);
			if (crossPagePositionChanged) {
				cosSignatureFieldDictionary.setString("CrossPagePosition", newCrossPagePosition);
				modified = true;
			}
			
			String oldFullyQualifiedName = cosSignatureFieldDictionary.getString("FullyQualifiedName");
			boolean fullyQualifiedNameChanged = PDFBoxHelper.checkChanged(oldFullyQualifiedName, fullyQualifiedName);
			if (fullyQualifiedNameChanged) {
				cosSignatureFieldDictionary.setString("FullyQualifiedName", fullyQualifiedName);
				modified = true;
			}
			
			String oldMappingName = cosSignatureFieldDictionary.getString("MappingName");
			String newMappingName = signatureField.getMappingName();
			boolean mappingNameChanged = PDFBoxHelper.checkChanged(oldMappingName, newMappingName);
			if (mappingNameChanged) {
				cosSignatureFieldDictionary.setString("MappingName", newMappingName);
				modified = true;
			}
			boolean newReadOnly = signatureField.isReadOnly();
			// The default given to getBoolean is the opposite of the new value, so a missing
			// ReadOnly key always counts as changed and is written; for example, newReadOnly false
			// reads back as true when the key is absent.
			boolean oldReadOnly = cosSignatureFieldDictionary.getBoolean("ReadOnly", !newReadOnly);
			boolean readOnlyChanged = PDFBoxHelper.checkChanged(oldReadOnly, newReadOnly);
			if (readOnlyChanged) {
				cosSignatureFieldDictionary.setBoolean("ReadOnly", newReadOnly);
				modified = true;
			}
			String oldSubType = cosSignatureFieldDictionary.getString("SubType");
			String newSubType = signatureField.getSubTypeName();
			boolean subTypeChanged = PDFBoxHelper.checkChanged(oldSubType, newSubType);
			if (subTypeChanged) {
				cosSignatureFieldDictionary.setString("SubType", newSubType);
				modified = true;
			}
			boolean newSigned = signatureField.isSigned();
			boolean oldSigned = cosSignatureFieldDictionary.getBoolean("Signed", !newSigned);
			boolean signedChanged = PDFBoxHelper.checkChanged(oldSigned, newSigned);
			if (signedChanged) {
				cosSignatureFieldDictionary.setBoolean("Signed", newSigned);
				modified = true;
			}
			{
				// The Field entry exists only while the field is unsigned and is dropped once the
				// field is signed.
				COSName cosFieldName = COSName.getPDFName("Field");
				
				PDField pdField = signatureField.getPDField();
				// an unsigned field keeps a copy of its field dictionary without the field type
				boolean needField = !newSigned;
				if (needField) {
					COSDictionary cosFieldDictionary = cosSignatureFieldDictionary.getCOSDictionary(cosFieldName);
					boolean fieldChanged = false;
					if (cosFieldDictionary == null) {
						fieldChanged = true;
					} else {
						// Object keys identify indirect objects; when the live field dictionary
						// has no key, it is treated as changed and stored again.
						COSObjectKey oldObjectKey = cosFieldDictionary.getKey();
						COSObjectKey newObjectKey = pdField.getCOSObject().getKey();
						if (newObjectKey == null) {
							fieldChanged = true;
						} else {
							fieldChanged = oldObjectKey.compareTo(newObjectKey) != 0;
						}
					}
					
					if (fieldChanged) {
						// The stored value is the field's own COS dictionary, the same object, so
						// removing FT here also removes it from the field itself.
						pdField.getCOSObject().removeItem(COSName.FT);
						
						cosSignatureFieldDictionary.setItem("Field", pdField.getCOSObject());
						modified = true;
					}
					
					if (!fieldChanged && cosFieldDictionary != null && cosFieldDictionary.containsKey(COSName.FT)) {
						// When the same dictionary is already stored but still has FT, FT is
						// removed while its update flag is saved and restored, so this cleanup
						// alone does not mark the object as changed.
						boolean needToBeUpdated = cosFieldDictionary.getUpdateState().isUpdated();
						cosFieldDictionary.removeItem(COSName.FT);
						
						cosFieldDictionary.setNeedToBeUpdated(needToBeUpdated);
					}
				} else {
					if (cosSignatureFieldDictionary.containsKey(cosFieldName)) {
						cosSignatureFieldDictionary.removeItem(cosFieldName);
						modified = true;
					}
				}
			}
			{
				// Widgets lists the names of the field's live named widgets as strings. The list
				// is rebuilt on each call and copied into the existing array only when it differs.
				COSName cosWidgetsName = COSName.getPDFName("Widgets");
				COSArray cosWidgetsArray = cosSignatureFieldDictionary.getCOSArray(cosWidgetsName);
				if (cosWidgetsArray == null) {
					cosWidgetsArray = new COSArray();
					
					cosSignatureFieldDictionary.setItem(cosWidgetsName, cosWidgetsArray);
					modified = true;
				}
				COSArray newCOSWidgetsArray = new COSArray();
				for (Annotation widget: signatureField.getWidgets()) {
					// 이름 없는 위젯(다른 도구가 만든 서명 위젯)은 이름으로 찾을 수 없으므로 목록에 넣지 않는다
					if (widget.getStatus().isDelete() || widget.getAnnotationName() == null) {
						continue;
					}
					
					newCOSWidgetsArray.add(new COSString(widget.getAnnotationName()));
				}
				
				boolean cosWidgetsArrayChanged = false;
				do {
					// Equal size plus every new name appearing in the old list counts as
					// unchanged, and order is ignored: [A, B] against [B, A] writes nothing.
					if (cosWidgetsArray.size() != newCOSWidgetsArray.size()) {
						cosWidgetsArrayChanged = true;
						break;
					}
					List<String> oldList = cosWidgetsArray.toCOSStringStringList();
					List<String> newList = newCOSWidgetsArray.toCOSStringStringList();
					for (String newValue: newList) {
						if (!oldList.contains(newValue)) {
							cosWidgetsArrayChanged = true;
							break;
						}
					}		
				} while (false);
				
				if (cosWidgetsArrayChanged) {
					cosWidgetsArray.clear();
					cosWidgetsArray.addAll(newCOSWidgetsArray);
					modified = true;
				}
			}
		}
		
		return modified;
	}
	
	/**
	 * Collects fields from the field tree that are not marked deleted and are SignatureField
	 * instances.
	 */
	private List<SignatureField> getAllSignatureFields() {
		List<SignatureField> signatureFieldList = new ArrayList<>();
		for (Field field: this.acroForm.getFieldTree()) {
			if (field.getStatus().isDelete()) {
				continue;
			}
			if (!(field instanceof SignatureField)) {
				continue;
			}
			
			signatureFieldList.add((SignatureField) field);
		}
		
		return signatureFieldList;
	}
	
	@SuppressWarnings("unchecked")
	private boolean applyPieceInfoTextFieldsToPDF(COSArray cosTextFieldsArray) {
		boolean modified = false;
		
		List<TextField> textFields = getAllTextFields();
		
		for (int i = cosTextFieldsArray.size() - 1; i >= 0; i--) {
			COSBase cosTextFieldBase = cosTextFieldsArray.getObject(i);
			if (cosTextFieldBase instanceof COSDictionary) {
				COSDictionary cosTextFieldDictionary = (COSDictionary) cosTextFieldBase;
				
				String fullyQualifiedName = cosTextFieldDictionary.getString("FullyQualifiedName");
				if (fullyQualifiedName == null) {
					fullyQualifiedName = "";
				}
				boolean found = false;
				for (TextField textField: textFields) {
					if (fullyQualifiedName.equals(textField.getFullyQualifiedName())) {
						found = true;
						break;
					}
				}
				if (!found) {
					cosTextFieldsArray.remove(i);
					modified = true;
				}
			} else {
				cosTextFieldsArray.remove(i);
				modified = true;
			}
		}
		
		for (TextField textField: textFields) {
			String fullyQualifiedName = textField.getFullyQualifiedName();
			
			TextField.Format format = textField.getFormat();
			// A null format and NONE are both default and need no record.
			boolean isDefault = format == null || format == TextField.Format.NONE;
			
			COSDictionary cosTextFieldDictionary = PDFBoxHelper.findCOSDictionaryFromCOSArray(cosTextFieldsArray, "FullyQualifiedName", fullyQualifiedName);
					
			if (isDefault) {
				if (cosTextFieldDictionary == null) {
					continue;
				}
				
				// Removes the record found by the lookup; its name matches a live field, so the
				// pruning pass above kept it.
				cosTextFieldsArray.remove(cosTextFieldDictionary);
				modified = true;
			} else {
				if (cosTextFieldDictionary == null) {
					cosTextFieldDictionary = new COSDictionary();
					
					cosTextFieldsArray.add(cosTextFieldDictionary);
					modified = true;
				}
				String formatName = format.name();
				String oldFormat = cosTextFieldDictionary.getString("Format");
				boolean formatChanged = PDFBoxHelper.checkChanged(oldFormat, formatName);
				if (formatChanged) {
					cosTextFieldDictionary.setString("Format", formatName);
					modified = true;
				}
				boolean thousandSeparator = textField.isThousandSeparator();
				// A missing ThousandSeparator reads as true, so a new record gets the key written
				// only when the field's value is false.
				boolean oldThousandSeparator = cosTextFieldDictionary.getBoolean("ThousandSeparator", true);
				if (oldThousandSeparator != thousandSeparator) {
					cosTextFieldDictionary.setBoolean("ThousandSeparator", thousandSeparator);
					modified = true;
				}
				
				String oldFullyQualifiedName = cosTextFieldDictionary.getString("FullyQualifiedName");
				boolean fullyQualifiedNameChanged = PDFBoxHelper.checkChanged(oldFullyQualifiedName, fullyQualifiedName);
				if (fullyQualifiedNameChanged) {
					cosTextFieldDictionary.setString("FullyQualifiedName", fullyQualifiedName);
					modified = true;
				}
			}
		}
		
		return modified;
	}
	
	private List<TextField> getAllTextFields() {
		List<TextField> textFieldList = new ArrayList<>();
		for (Field field: this.acroForm.getFieldTree()) {
			if (field.getStatus().isDelete()) {
				continue;
			}
			if (!(field instanceof TextField)) {
				continue;
			}
			
			textFieldList.add((TextField) field);
		}
		
		return textFieldList;
	}
	
	@SuppressWarnings("unchecked")
	public boolean applyPieceInfoNonTerminalFieldsToPDF(COSArray cosNonTerminalFieldsArray) {
		boolean modified = false;
		
		List<NonTerminalField> nonTerminalFields = getAllNonTerminalFields();
		
		// Only dictionary entries are checked for removal in this loop; other entries stay in the
		// array.
		for (int i = cosNonTerminalFieldsArray.size() - 1; i >= 0; i--) {
			COSBase cosNonTerminalFieldBase = cosNonTerminalFieldsArray.getObject(i);
			if (cosNonTerminalFieldBase instanceof COSDictionary) {
				COSDictionary cosNonTerminalFieldDictionary = (COSDictionary) cosNonTerminalFieldBase;
				
				String fullyQualifiedName = cosNonTerminalFieldDictionary.getString("FullyQualifiedName");
				if (fullyQualifiedName == null) {
					fullyQualifiedName = "";
				}
				boolean found = false;
				for (NonTerminalField nonTerminalField: nonTerminalFields) {
					if (fullyQualifiedName.equals(nonTerminalField.getFullyQualifiedName())) {
						found = true;
						break;
					}
				}
				if (!found) {
					cosNonTerminalFieldsArray.remove(i);
					modified = true;
				}
			}
		}
		
		for (NonTerminalField nonTerminalField: nonTerminalFields) {
			String fullyQualifiedName = nonTerminalField.getFullyQualifiedName();
			
			COSDictionary cosNonTerminalFieldDictionary = PDFBoxHelper.findCOSDictionaryFromCOSArray(cosNonTerminalFieldsArray, "FullyQualifiedName", fullyQualifiedName);
			if (cosNonTerminalFieldDictionary == null) {
				cosNonTerminalFieldDictionary = new COSDictionary();
				
				cosNonTerminalFieldsArray.add(cosNonTerminalFieldDictionary);
				modified = true;
			}
			
			String oldFullyQualifiedName = cosNonTerminalFieldDictionary.getString("FullyQualifiedName");
			boolean fullyQualifiedNameChanged = PDFBoxHelper.checkChanged(oldFullyQualifiedName, fullyQualifiedName);
			if (fullyQualifiedNameChanged) {
				cosNonTerminalFieldDictionary.setString("FullyQualifiedName", fullyQualifiedName);
				modified = true;
			}
			
			String oldMappingName = cosNonTerminalFieldDictionary.getString("MappingName");
			String newMappingName = nonTerminalField.getMappingName();
			boolean mappingNameChanged = PDFBoxHelper.checkChanged(oldMappingName, newMappingName);
			if (mappingNameChanged) {
				cosNonTerminalFieldDictionary.setString("MappingName", newMappingName);
				modified = true;
			}
		}
		
		return modified;
	}
	
	/**
	 * Collects NonTerminalField instances from the field tree, skipping those marked deleted.
	 */
	private List<NonTerminalField> getAllNonTerminalFields() {
		List<NonTerminalField> nonTerminalFieldList = new ArrayList<>();
		for (Field field: this.acroForm.getFieldTree()) {
			if (field.getStatus().isDelete()) {
				continue;
			}
			if (!(field instanceof NonTerminalField)) {
				continue;
			}
			
			nonTerminalFieldList.add((NonTerminalField) field);
		}
		
		return nonTerminalFieldList;
	}
}
