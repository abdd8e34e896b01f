/*
 * Wraps a PDFBox check box field, keeps its checked value in memory, and writes that value back to
 * the form dictionary and to each widget's appearance. setChecked changes the in-memory value and
 * each widget's appearance state, and marks both for update. applyToField later copies that state
 * into the COS objects. For each widget that is not deleted, updateWidget renames the on-state
 * entry if needed and sets a 1-point solid border, a black border colour and a white background.
 * It then rebuilds the Off and on appearance streams, which are drawn by drawBox and then drawMark
 * or drawCross.
 */
package kr.co.ixvetor.coredocs.pdf.interactive.form;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import kr.co.ixvetor.coredocs.pdf.helper.PDFBoxHelper;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.Annotation;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.AnnotationWidget;

import lombok.extern.slf4j.Slf4j;

import org.apache.fontbox.afm.CharMetric;
import org.apache.fontbox.afm.FontMetrics;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDAppearanceContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;

@Slf4j
public class CheckBox extends Button {

    /**
     * Stored in the inherited fieldType by both constructors.
     */
    private static final String FIELD_TYPE = "CheckBox";

    /**
     * Name of the state that means checked; the only other state used is Off. It stays null when
     * no non-Off state exists.
     */
    private String onValue;

    public CheckBox() {
        this.fieldType = FIELD_TYPE;
    }

    /**
     * Takes the first on-value that is not Off as this box's on-state. With states [Off, Yes] it
     * picks Yes; with only [Off] it leaves onValue null.
     */
    public CheckBox(PDCheckBox pdCheckBox) {
        super(pdCheckBox);
        this.fieldType = FIELD_TYPE;
        for (String onValue : getOnValues()) {
            if (!COSName.Off.getName().equals(onValue)) {
                this.onValue = onValue;
                break;
            }
        }
    }

    public String getOnValue() {
        return onValue;
    }

    public void setOnValue(String onValue) {
        this.onValue = onValue;
    }

    /**
     * Checked means the stored value equals onValue exactly, so a null value, or any name other
     * than onValue, counts as unchecked.
     */
    public boolean isChecked() {
        String value = getValue();
        if (value == null) {
            return false;
        }
        return value.equals(onValue);
    }

    /**
     * Updates only the in-memory model and the widget wrappers; nothing reaches the PDF objects
     * until applyToField runs.
     */
    public void setChecked(boolean checked) {
        String oldValue = this.value;
        String newValue = checked ? onValue : COSName.Off.getName();

        // An unchanged value returns early, so neither the field nor its widgets get an UPDATE
        // status.
        boolean valueChanged = PDFBoxHelper.checkChanged(oldValue, newValue);
        if (!valueChanged) {
            return;
        }

        this.value = newValue;
        setStatus(Status.UPDATE);

        for (Annotation widget : getWidgets()) {
            String oldAppearanceState = widget.getAppearanceState();
            String newAppearanceState = oldAppearanceState;

            if (checked) {
                // A widget that has no appearance entry named onValue is put in Off even when the
                // field is checked, so it never points at a state it cannot draw.
                if (widget.getAppearanceStateKeys().contains(onValue)) {
                    newAppearanceState = onValue;
                } else {
                    newAppearanceState = COSName.Off.getName();
                }
            } else {
                newAppearanceState = COSName.Off.getName();
            }

            // Only widgets whose state really changes are marked UPDATE.
            boolean appearanceStateChanged = PDFBoxHelper.checkChanged(oldAppearanceState, newAppearanceState);
            if (appearanceStateChanged) {
                widget.setAppearanceState(newAppearanceState);
                widget.setStatus(Annotation.Status.UPDATE);
            }
        }
    }

    @Override
    public PDCheckBox getPDField() {
        return (PDCheckBox) this.pdField;
    }

    @Override
    public PDCheckBox create() {
        PDAcroForm pdAcroForm = document.getDocumentCatalog().getAcroForm().getPDAcroForm();
        PDCheckBox pdCheckBox = new PDCheckBox(pdAcroForm);
        pdCheckBox.setPartialName(getPartialName());
        return pdCheckBox;
    }

    @Override
    public void applyToField() {
        // The base class fields are written first; this method adds the /V name and the widget
        // appearances on top.
        super.applyToField();

        PDCheckBox pdCheckBox = getPDField();
        COSDictionary cosCheckBox = pdCheckBox.getCOSObject();

        boolean checkedChanged = false;
        String cosValue = cosCheckBox.getNameAsString(COSName.V);
        // A missing /V is always written, as onValue or Off, so the field ends up with an explicit
        // value.
        if (cosValue == null) {
            checkedChanged = true;
        } else {
            // Any /V other than Off counts as checked here, so /V Yes with onValue On is still
            // seen as checked and is not rewritten.
            boolean oldIsChecked = !COSName.Off.getName().equals(cosCheckBox.getNameAsString(COSName.V));
            checkedChanged = PDFBoxHelper.checkChanged(oldIsChecked, isChecked());
        }

        if (checkedChanged) {
            String value = isChecked() ? onValue : COSName.Off.getName();
            cosCheckBox.setName(COSName.V, value);
        }

        for (Annotation widget : getWidgets()) {
            updateWidget((AnnotationWidget) widget);
        }
    }

    /**
     * Rebuilds one widget's PDF appearance from the wrapper's state. Widgets marked for deletion
     * are skipped.
     */
    private void updateWidget(AnnotationWidget widget) {
        if (widget.getStatus().isDelete()) {
            return;
        }

        PDAnnotationWidget pdAnnotationWidget = widget.getPDAnnotation();

        // Update Appearance(PDAppearanceDictionary)
        PDAppearanceDictionary appearance = pdAnnotationWidget.getAppearance();
        // Created first because the appearance-stream step below reads and writes the normal
        // appearance of this dictionary.
        if (appearance == null) {
            appearance = new PDAppearanceDictionary();
            pdAnnotationWidget.setAppearance(appearance);
        }

        List<String> oldAppearanceStatusKeys = PDFBoxHelper.getAppearanceStateKeys(pdAnnotationWidget);
        String newOnValue = widget.getOnValue();
        // If the wrapper gives no on-value, the first non-Off key already in the appearance is
        // reused, so an existing on-state keeps its name.
        if (newOnValue == null) {
            for (String key : oldAppearanceStatusKeys) {
                if (!COSName.Off.getName().equals(key)) {
                    newOnValue = key;
                    break;
                }
            }
        }

        // update value appearance
        boolean onValueChanged = newOnValue != null && !oldAppearanceStatusKeys.contains(newOnValue);
        // Existing sub-dictionaries are flagged as not needing an update. When the on-value was
        // renamed, each non-Off entry is moved under the new name. For example, keys [Off, Yes]
        // with new on-value On end up as [Off, On], and the Yes stream is kept.
        if (oldAppearanceStatusKeys.size() > 0) {
            COSDictionary cosNormalAppearanceDictionary = appearance.getNormalAppearance().getCOSObject();
            for (String key : oldAppearanceStatusKeys) {
                cosNormalAppearanceDictionary.getCOSDictionary(COSName.getPDFName(key)).setNeedToBeUpdated(false);
                if (onValueChanged) {
                    if (!key.equals(COSName.Off.getName())) {
                        COSDictionary cosOnValueDictionary = cosNormalAppearanceDictionary
                                .getCOSDictionary(COSName.getPDFName(key));
                        cosNormalAppearanceDictionary.removeItem(COSName.getPDFName(key));
                        cosNormalAppearanceDictionary.setItem(COSName.getPDFName(newOnValue), cosOnValueDictionary);
                    }
                }
            }
        }

        // update appearance state
        COSName oldAppearanceState = pdAnnotationWidget.getAppearanceState();
        String newAppearanceState = widget.getAppearanceState();
        // The state name is written to the widget only when it differs from the current one.
        boolean appearanceStateChanged = PDFBoxHelper.checkChanged(oldAppearanceState, newAppearanceState);
        if (appearanceStateChanged) {
            pdAnnotationWidget.setAppearanceState(newAppearanceState);
        }

        // Set original Border Style
        PDBorderStyleDictionary borderStyle = pdAnnotationWidget.getBorderStyle();
        boolean borderStyleCreated = false;
        if (borderStyle == null) {
            borderStyleCreated = true;
            borderStyle = new PDBorderStyleDictionary();
        }
        float oldWidth = borderStyle.getWidth();
        String oldStyle = borderStyle.getStyle();
        // Width 1 and style solid are written even when they only come from defaults, that is when
        // the W or S key is absent, so the dictionary holds them explicitly. A width of 2 is
        // rewritten to 1.
        boolean widthChanged = (oldWidth == 1.0f) ? !borderStyle.getCOSObject().containsKey(COSName.W) : true;
        boolean styleChanged = PDBorderStyleDictionary.STYLE_SOLID.equals(oldStyle) ? !borderStyle.getCOSObject().containsKey(COSName.S) : true;
        if (widthChanged) {
            borderStyle.setWidth(1.0f);
        }
        if (styleChanged) {
            borderStyle.setStyle(PDBorderStyleDictionary.STYLE_SOLID);
        }
        // A new border dictionary is attached, and an existing one is set again whenever it was
        // edited.
        if (borderStyleCreated || widthChanged || styleChanged) {
            pdAnnotationWidget.setBorderStyle(borderStyle);
        }

        // Set original Appearance Characteristics
        PDAppearanceCharacteristicsDictionary appearanceCharacteristics = pdAnnotationWidget
                .getAppearanceCharacteristics();
        boolean appearanceCharacteristicsCreated = false;
        if (appearanceCharacteristics == null) {
            appearanceCharacteristicsCreated = true;
            appearanceCharacteristics = new PDAppearanceCharacteristicsDictionary(new COSDictionary());
        }

        PDColor oldBorderColour = appearanceCharacteristics.getBorderColour();
        PDColor oldBackground = appearanceCharacteristics.getBackground();
        String oldNormalCaption = appearanceCharacteristics.getNormalCaption();

        // Border black and background white in DeviceRGB, with caption "4". Each is written only
        // when checkChanged reports a difference from the current value.
        PDColor newBorderColour = new PDColor(new float[] { 0, 0, 0 }, PDDeviceRGB.INSTANCE);
        PDColor newBackground = new PDColor(new float[] { 1, 1, 1 }, PDDeviceRGB.INSTANCE);
        String newNormalCaption = "4";

        boolean borderColourChanged = PDFBoxHelper.checkChanged(oldBorderColour, newBorderColour);
        boolean backgroundChanged = PDFBoxHelper.checkChanged(oldBackground, newBackground);
        boolean normalCaptionChanged = PDFBoxHelper.checkChanged(oldNormalCaption, newNormalCaption);

        if (borderColourChanged) {
            appearanceCharacteristics.setBorderColour(new PDColor(new float[] { 0, 0, 0 }, PDDeviceRGB.INSTANCE));
        }
        if (backgroundChanged) {
            appearanceCharacteristics.setBackground(new PDColor(new float[] { 1, 1, 1 }, PDDeviceRGB.INSTANCE));
        }
        if (normalCaptionChanged) {
            appearanceCharacteristics.setNormalCaption("4");
        }
        // An existing characteristics dictionary was edited in place, so only a newly built one
        // must be attached.
        if (appearanceCharacteristicsCreated) {
            pdAnnotationWidget.setAppearanceCharacteristics(appearanceCharacteristics);
        }

        // update appearances
        COSName onValueCOSName = COSName.getPDFName(newOnValue);
        Map<COSName, PDAppearanceStream> pdAppearanceStreamMap = PDFBoxHelper
                .getSubDictionary(appearance.getNormalAppearance());

        try {
            // Off is drawn first, without a mark, then the on-state. An IOException from the Off
            // stream skips the on-stream and is only logged, so applyToField still completes.
            updateWidgetAppearanceStream(widget, pdAppearanceStreamMap, COSName.Off, false);
            updateWidgetAppearanceStream(widget, pdAppearanceStreamMap, onValueCOSName, true);
        } catch (IOException e) {
            log.error("updateWidgetAppearanceStream", e);
        }
    }

    /**
     * Ensures the stream for one state exists and is sized to the widget. It redraws the stream
     * only when its BBox changed or when the on-state needed new resources, so an unchanged stream
     * keeps its content.
     */
    private void updateWidgetAppearanceStream(
            AnnotationWidget widget,
            Map<COSName, PDAppearanceStream> pdAppearanceStreamMap,
            COSName key,
            boolean on) throws IOException {
        PDAnnotationWidget pdAnnotationWidget = widget.getPDAnnotation();
        PDRectangle widgetRectangle = pdAnnotationWidget.getRectangle();
        // Resource name under which the on-state's mark font is stored and looked up.
        COSName cosOnValueFontName = COSName.getPDFName("OVF");

        // 외관 확인
        PDAppearanceStream appearanceStream = pdAppearanceStreamMap.get(key);
        // A missing stream is created and registered in the normal appearance under this state
        // name, so later passes find it in the map.
        if (appearanceStream == null) {
            appearanceStream = new PDAppearanceStream(new COSStream());

            // 외관 설정
            COSDictionary cosNormalAppearanceDictionary = pdAnnotationWidget
                    .getAppearance().getNormalAppearance().getCOSObject();
            cosNormalAppearanceDictionary.setItem(key, appearanceStream);
        }

        // bbox 설정
        PDRectangle oldBBox = appearanceStream.getBBox();
        // The BBox sits at the origin with the widget's width and height, which is why all drawing
        // below uses coordinates starting at 0.
        PDRectangle newBBox = new PDRectangle(widgetRectangle.getWidth(), widgetRectangle.getHeight());
        boolean bboxChanged = PDFBoxHelper.checkBBoxChanged(oldBBox, newBBox);
        if (bboxChanged) {
            appearanceStream.setBBox(newBBox);
        }

        // resources 생성
        boolean resourcesCreated = false;
        // Only the on-state needs resources, because only it shows text.
        if (on) {
            if (appearanceStream.getResources() == null) {
                resourcesCreated = true;
                appearanceStream.setResources(new PDResources());
            }
        }

        // 설정 여부 확인
        PDFont pdOnValueFont = null;
        if (on) {
            pdOnValueFont = appearanceStream.getResources().getFont(cosOnValueFontName);
            // ZapfDingbats is added under that name only when no font is registered there yet; an
            // existing font is kept and used for the mark.
            if (pdOnValueFont == null) {
                pdOnValueFont = new PDType1Font(Standard14Fonts.FontName.ZAPF_DINGBATS);
                appearanceStream.getResources().put(cosOnValueFontName,
                        pdOnValueFont);
            }
        }

        // For the Off state only a BBox change triggers a redraw, since resourcesCreated stays
        // false when on is false.
        if (bboxChanged || resourcesCreated) {
            // 설정된 정보를 기반으로 체크박스의 외관을 그린다.
            try (PDAppearanceContentStream appearanceContentStream = new PDAppearanceContentStream(
                    appearanceStream);) {
                PDAppearanceCharacteristicsDictionary appearanceCharacteristics = pdAnnotationWidget
                        .getAppearanceCharacteristics();

                // 테두리의 너비, 테두리 색상, 배경 색상을 가져온다
                float borderWidth = PDFBoxHelper.getBorderWidth(pdAnnotationWidget, 1);
                PDColor borderColor = appearanceCharacteristics.getBorderColour();
                PDColor backgroundColor = appearanceCharacteristics.getBackground();

                appearanceContentStream.setBorderLine(borderWidth, pdAnnotationWidget.getBorderStyle(),
                        pdAnnotationWidget.getBorder());
                drawBox(appearanceContentStream, newBBox, borderWidth, borderColor, backgroundColor, on);
                if (on) {
                    String mark = appearanceCharacteristics.getNormalCaption();
                    drawMark(appearanceContentStream, newBBox, borderWidth, pdOnValueFont, mark);
                }
            }
        }
    }

    /**
     * Paints the background over the whole BBox, then strokes the border, and for the on-state
     * clips drawing to the area inside the border.
     */
    private void drawBox(
            PDAppearanceContentStream pdAppearanceContentStream,
            PDRectangle pdRectangle,
            float borderWidth,
            PDColor pdBorderColor,
            PDColor pdBackgroundColor,
            boolean on) throws IOException {
        float x = 0;
        float y = 0;
        float width = 0;
        float height = 0;

        // Fill the background
        width = pdRectangle.getWidth();
        height = pdRectangle.getHeight();
        pdAppearanceContentStream.setNonStrokingColor(pdBackgroundColor);
        pdAppearanceContentStream.addRect(x, y, width, height);
        pdAppearanceContentStream.fill();

        // show a border
        x = borderWidth / 2;
        y = borderWidth / 2;
        width = pdRectangle.getWidth() - borderWidth;
        height = pdRectangle.getHeight() - borderWidth;
        pdAppearanceContentStream.setStrokingColor(pdBorderColor);
        pdAppearanceContentStream.addRect(x, y, width, height);
        pdAppearanceContentStream.stroke();

        if (!on) {
            return;
        }

        // mask off area outside of the visible bounds
        x = borderWidth;
        y = borderWidth;
        width = pdRectangle.getWidth() - borderWidth * 2;
        height = pdRectangle.getHeight() - borderWidth * 2;
        pdAppearanceContentStream.addRect(x, y, width, height);
        pdAppearanceContentStream.clip();
    }

    /**
     * Draws the caption as one glyph centred in the box. It is sized so that the glyph's smaller
     * dimension fills two thirds of the inner area.
     */
    private void drawMark(
            PDAppearanceContentStream pdAppearanceContentStream,
            PDRectangle pdRectangle,
            float borderWidth,
            PDFont markFont,
            String mark) throws IOException {
        // A missing caption falls back to "4".
        if (mark == null) {
            mark = "4";
        }

        // Caption "8" is drawn as stroked lines instead of a glyph.
        if (mark.equals("8")) {
            // draw a cross
            drawCross(pdAppearanceContentStream, pdRectangle, borderWidth);
            return;
        }

        Rectangle2D boundingBoxRectangle = null;
        String markUnicode = null;
        FontMetrics fontMetrics = Standard14Fonts.getAFM(Standard14Fonts.FontName.ZAPF_DINGBATS.getName());

        // Matches the caption's first code point against the AFM character codes and takes the
        // glyph's bounding box and its Unicode form for showText.
        for (CharMetric charMetric : fontMetrics.getCharMetrics()) {
            if (mark.codePointAt(0) == charMetric.getCharacterCode()) {
                BoundingBox boundingBox = charMetric.getBoundingBox();
                boundingBoxRectangle = new Rectangle2D.Float(
                        boundingBox.getLowerLeftX(),
                        boundingBox.getLowerLeftY(),
                        boundingBox.getWidth(),
                        boundingBox.getHeight());
                markUnicode = GlyphList.getZapfDingbats().toUnicode(charMetric.getName());
                break;
            }
        }

        // No matching code, or a glyph with zero area, stops drawing with an IOException, which
        // updateWidget logs.
        if (boundingBoxRectangle == null || boundingBoxRectangle.isEmpty()) {
            throw new IOException("Bounds rectangle for chosen glyph is empty");
        }

        // AFM units are thousandths of the font size. For example, a glyph bbox of 700x600 gives
        // 0.6; in a 20x20 box with border 1 the font size is (20 - 2) / 0.6 * 0.6666, about 20.
        float boundingBoxSize = (float) Math.min(boundingBoxRectangle.getWidth(),
                boundingBoxRectangle.getHeight()) / 1000;
        float pdRectangleSize = Math.min(pdRectangle.getWidth(), pdRectangle.getHeight());
        float fontSize = (pdRectangleSize - borderWidth * 2) / boundingBoxSize * 0.6666f;

        // NO NEED TO ROTATE NOR APPLY A TRANSFORMATION MATRIX

        // centering the x position of the glyph
        float markXMargin = (float) (pdRectangle.getWidth()
                - boundingBoxRectangle.getWidth() / 1000 * fontSize) / 2;

        // Subtracting the glyph's left bearing aligns its ink, not its origin, to the centre.
        // Continuing the example with lower-left x 35, the margin is (20 - 0.7*20)/2 - 0.7 = 2.3.
        markXMargin -= boundingBoxRectangle.getX() / 1000 * fontSize;

        float markYMargin = (float) (pdRectangle.getHeight()
                - boundingBoxRectangle.getHeight() / 1000 * fontSize) / 2;

        // centering the y position of the glyph
        markYMargin -= boundingBoxRectangle.getY() / 1000 * fontSize;

        // Grey level 0, so the mark is black.
        pdAppearanceContentStream.setNonStrokingColor(0);
        pdAppearanceContentStream.beginText();
        // Text is set in markFont, the font found in or added to the resources, while the sizing
        // above uses the ZapfDingbats metrics.
        pdAppearanceContentStream.setFont(markFont, fontSize);
        pdAppearanceContentStream.newLineAtOffset(markXMargin, markYMargin);
        pdAppearanceContentStream.showText(markUnicode);
        pdAppearanceContentStream.endText();
    }

    /**
     * Both diagonals are inset by twice the border width and built as one path that is stroked
     * once. For 20x20 with border 1 the lines run from (2,18) to (18,2) and from (18,18) to (2,2).
     */
    private void drawCross(PDAppearanceContentStream pdAppearanceContentStream, PDRectangle pdRectangle,
            float borderWidth) throws IOException {
        float x = 0;
        float y = 0;

        pdAppearanceContentStream.setStrokingColor(0);

        x = borderWidth * 2;
        y = pdRectangle.getHeight() - borderWidth * 2;
        pdAppearanceContentStream.moveTo(x, y);
        x = pdRectangle.getWidth() - borderWidth * 2;
        y = borderWidth * 2;
        pdAppearanceContentStream.lineTo(x, y);

        x = pdRectangle.getWidth() - borderWidth * 2;
        y = pdRectangle.getHeight() - borderWidth * 2;
        pdAppearanceContentStream.moveTo(x, y);
        x = borderWidth * 2;
        y = borderWidth * 2;
        pdAppearanceContentStream.lineTo(x, y);

        pdAppearanceContentStream.stroke();
    }
}
