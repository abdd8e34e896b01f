/*
 * Wraps a PDFBox AcroForm, building one Field per top-level PDField when constructed and writing
 * their state back in applyToPDF. setPDAcroForm rebinds the wrapper to another PDAcroForm, handing
 * each matching Field its new PDField. applyToPDF sets the default appearance, makes sure the
 * default resources hold the Helv and ZaDb fonts and every font from Document's font map, then
 * lets each Field apply itself and edits the pdFields list in place to add or drop PDFields. The
 * document must be set before applyToPDF, because fonts are loaded into its PDDocument.
 */
package kr.co.ixvetor.coredocs.pdf.interactive.form;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.ixvetor.coredocs.pdf.Document;
import kr.co.ixvetor.coredocs.pdf.PDFBase;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

@Slf4j
public class AcroForm extends PDFBase {
    /**
     * In PDF default-appearance syntax, a font size of 0 asks the viewer to auto-size text to the
     * field.
     */
    public static final String DEFAULT_APPEARANCE = "/NanumMyeongjo 0 Tf 0 g";

    public AcroForm() {
        super();
    }

    /**
     * Each top-level PDField becomes a Field through Field.createField, keeping the form's field
     * order.
     */
    public AcroForm(PDAcroForm pdAcroForm) {
        super(pdAcroForm);

        this.pdAcroForm = pdAcroForm;
        pdFields = pdAcroForm.getFields();
        signatureExist = pdAcroForm.isSignaturesExist();
        appendOnly = pdAcroForm.isAppendOnly();

        for (PDField pdField : getPDFields()) {
            fields.add(Field.createField(pdField));
        }
    }

    @Override
    public String toString() {
        return String.format(
            "AcroForm(%s)",
            super.toString()
        );
    }

    @JsonIgnore
    @Setter
    @Getter
    private Document document;

    @Setter
    @Getter
    private boolean appendOnly;

    @Getter
    @Setter
    private List<Field> fields = new ArrayList<>();

    private FieldTree fieldTree;

    /**
     * Built from this form on the first call and reused on every later call.
     */
    @JsonIgnore
    public FieldTree getFieldTree() {
        if (fieldTree == null) {
            fieldTree = new FieldTree(this);
        }

        return fieldTree;
    }

    @Getter
    @Setter
    private boolean signatureExist = false;

    private PDAcroForm pdAcroForm;

    @JsonIgnore
    public PDAcroForm getPDAcroForm() {
        return pdAcroForm;
    }

    @JsonIgnore
    public void setPDAcroForm(PDAcroForm pdAcroForm) {
        setPDAcroForm(pdAcroForm, true);
    }

    /**
     * For each PDField in the new form, the first Field that equals it takes the new PDField.
     * Fields with no match keep their old PDField. When resetNeedToBeUpdated is true, unmatched
     * PDFields have their COS dictionary's update flag cleared so they are not marked as changed.
     */
    @JsonIgnore
    public void setPDAcroForm(PDAcroForm pdAcroForm, boolean resetNeedToBeUpdated) {
        this.pdAcroForm = pdAcroForm;
        pdFields = pdAcroForm.getFields();

        Iterator<PDField> iterator = getPDFields().iterator();

        PDField pdField;
        while (iterator.hasNext()) {
            pdField = iterator.next();

            boolean found = false;
            for (Field field : getFields()) {
                if (field.equals(pdField)) {
                    field.setPDField(pdField, resetNeedToBeUpdated);
                    found = true;
                    break;
                }
            }

            // fields에 없는 field의 COSObject는 NeedToBeUpdated를 리셋해줌
            if (!found && resetNeedToBeUpdated) {
                pdField.getCOSObject().setNeedToBeUpdated(false);
            }
        }

        if (!resetNeedToBeUpdated ) return;
    }

    private List<PDField> pdFields;

    @JsonIgnore
    public List<PDField> getPDFields() {
        return pdFields;
    }

    public void applyToPDF() {
        if (!pdAcroForm.getDefaultAppearance().equals(DEFAULT_APPEARANCE)) {
            pdAcroForm.setDefaultAppearance(DEFAULT_APPEARANCE);
        }

        // A missing resources dictionary is created and attached so the font entries below have
        // somewhere to go.
        PDResources pdResources = pdAcroForm.getDefaultResources();
        if (pdResources == null) {
            pdResources = new PDResources();
            pdAcroForm.setDefaultResources(pdResources);
        }
        // The Font sub-dictionary is read directly and created if absent, so the containsKey
        // checks below cannot hit null.
        COSDictionary cosFontDictionary = pdResources.getCOSObject().getCOSDictionary(COSName.FONT);
        if (cosFontDictionary == null) {
            cosFontDictionary = new COSDictionary();
            pdResources.getCOSObject().setItem(COSName.FONT, cosFontDictionary);
        }

        // Standard fonts are added only when missing, so fonts the form already defines under
        // these names are kept.
        if (!cosFontDictionary.containsKey(COSName.HELV)) {
            pdResources.put(
                COSName.HELV,
                new PDType1Font(Standard14Fonts.FontName.HELVETICA)
            );
        }

        if (!cosFontDictionary.containsKey(COSName.ZA_DB)) {
            pdResources.put(
                COSName.ZA_DB,
                new PDType1Font(Standard14Fonts.FontName.ZAPF_DINGBATS)
            );
        }

        ConcurrentHashMap<String, Path> fontMap = Document.getFontMap();
        // Names already in the resources are collected first, so calling applyToPDF again does not
        // load a font a second time.
        HashSet<String> hasFontSet = new HashSet<>();
        for (COSName fontCOSName : pdResources.getFontNames()) {
            hasFontSet.add(fontCOSName.getName());
        }

        for (String fontName : fontMap.keySet()) {
            if (hasFontSet.contains(fontName)) continue;

            Path fontPath = fontMap.get(fontName);
            try {
                // Passing false embeds the whole font rather than a subset. A load failure is
                // logged and the loop moves on to the next font.
                PDFont pdFont = PDType0Font.load(
                    document.getPDDocument(),
                    Files.newInputStream(fontPath),
                    false
                );

                pdResources.put(COSName.getPDFName(fontName), pdFont);
            } catch (IOException ioException) {
                log.error(fontName + " \ud3f0\ud2b8 \uc124\uc815\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.", ioException);
            }
        }

        // Each Field applies itself before the list is synced. The branches are tested in order: a
        // non-terminal field with no children is removed, a signature field is left alone, a
        // deleted field is removed, and any other field's PDField is appended if it is not already
        // in the list.
        for (Field field : fields) {
            field.applyToPDF();

            // Fields without a PDField have nothing to add to or remove from the list.
            if (field.getPDField() == null) continue;

            if (field instanceof NonTerminalField
                && ((NonTerminalField) field).getPDChildren().size() == 0) {
                getPDFields().remove(field.getPDField());
            } else if (field instanceof SignatureField) {
                // 서명 필드는 삭제/추가 처리하지 않음
            } else if (field.getStatus().isDelete()) {
                getPDFields().remove(field.getPDField());
            } else {
                if (!getPDFields().contains(field.getPDField())) {
                    getPDFields().add(field.getPDField());
                }
            }
        }
    }
}
