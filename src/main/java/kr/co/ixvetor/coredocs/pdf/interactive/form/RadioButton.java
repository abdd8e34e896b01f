package kr.co.ixvetor.coredocs.pdf.interactive.form;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kr.co.ixvetor.coredocs.pdf.helper.PDFBoxHelper;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.Annotation;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.AnnotationWidget;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDAppearanceContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;

/**
 * 라디오 버튼 필드는 한 번에 선택할 수있는 여러 개의 상호 배타적 인 라디오 버튼 집합을 나타냅니다 (사용자는 둘 이상이 없습니다). 라디오 버튼 필드의 값은 선택된 버튼을 나타냅니다.
 * 
 *
 */
@Slf4j
public class RadioButton extends Button {
	

	private static final String FIELD_TYPE = "RadioButton";
	
	/**
	 * The index of the list of PD widgets from which the selected widget of the PD parent field originates.
	 */
	@Getter
	@Setter
	private int selectedIndex;
	
	/**
	 * 생성자.
	 */
	public RadioButton() {
		this.fieldType = FIELD_TYPE;
	}

	/**
	 * 생성자.
	 *
	 * @param pdRadioButton the pd radio button
	 */
	public RadioButton(PDRadioButton pdRadioButton) {
		super(pdRadioButton);
		this.fieldType = FIELD_TYPE;
		// Read once from the PD field here and not refreshed by setPDField or applyToField.
		this.selectedIndex = pdRadioButton.getSelectedIndex();
	}

	/**
	 * 값 설정.
	 *
	 * @param value the new value
	 */
	@Override
	public void setValue(String value) {
		// The value is compared with the previously backed up data to save the update.
		String oldValue = this.value;
		// An unchanged value returns early, so status and widget states stay as they are.
		boolean valueChanged = PDFBoxHelper.checkChanged(oldValue, value);
		if (!valueChanged) {
			return;
		}
		this.value = value;
		this.setStatus(Field.Status.UPDATE);

		for (Annotation widget : this.getWidgets()) {
			String oldAppearanceState = widget.getAppearanceState();
			String newAppearanceState = oldAppearanceState;
			// A widget shows the value only if it has an appearance state of that name. Widgets
			// for the other options switch to Off.
			if (widget.getAppearanceStateKeys().contains(this.value)) {
				newAppearanceState = this.value;
			} else {
				newAppearanceState = COSName.Off.getName();
			}

			boolean appearanceStateChanged = PDFBoxHelper.checkChanged(oldAppearanceState, newAppearanceState);
			if (appearanceStateChanged) {
				widget.setAppearanceState(newAppearanceState);
				widget.setStatus(Annotation.Status.UPDATE);
			}
		}
	}
	
	/**
	 * PD field.
	 *
	 * @return the PD radio button
	 */
	@Override
	public PDRadioButton getPDField() {
		return (PDRadioButton)pdField;
	}
	
	/**
	 * 생성하다.
	 *
	 * @return the PD radio button
	 */
	@Override
	public PDRadioButton create() {
		PDAcroForm pdAcroForm = document.getDocumentCatalog().getAcroForm().getPDAcroForm();
		PDRadioButton pdRadioButton = new PDRadioButton(pdAcroForm);
		pdRadioButton.setPartialName(this.getPartialName());
		return pdRadioButton;
	}
	
	/**
	 * Apply to field.
	 */
	@Override
	public void applyToField() {
		super.applyToField();
		
		PDRadioButton pdRadioButton = this.getPDField();
		COSDictionary cosRadioButton = pdRadioButton.getCOSObject();
		
		// A missing /V or one that is not a name counts as Off.
		COSBase cosValue = cosRadioButton.getItem(COSName.V);
		String oldValue = COSName.Off.getName();
		
		if (cosValue instanceof COSName) {
			oldValue = ((COSName) cosValue).getName();
		}

		String newValue = this.value;
		
		boolean valueChanged = PDFBoxHelper.checkChanged(oldValue, newValue);
		
		List<String> oldOnValues = pdRadioButton.getExportValues();
		List<String> newOnValues = this.getOnValues();
		
		// It is determined if the old value contains a new value.
		boolean onValuesChanged = !oldOnValues.containsAll(newOnValues);
		if (onValuesChanged) {
			pdRadioButton.setExportValues(newOnValues);
		}
		
		if (valueChanged) {
			// An empty value is stored as the Off name rather than as an empty name.
			if (newValue.isEmpty()) {
				cosRadioButton.setItem(COSName.V, COSName.Off);
			} else {
				cosRadioButton.setName(COSName.V, newValue);	
			}
		}
		
		for (Annotation widget : this.getWidgets()) {
			updateWidget((AnnotationWidget)widget);
		}
	}
	
	/**
	 * Update widget.
	 *
	 * @param widget the widget
	 */
	private void updateWidget(AnnotationWidget widget) {
		
		// Deleted widgets are left untouched.
		if (widget.getStatus().isDelete()) {
			return;
		}
		
		PDAnnotationWidget pdAnnotationWidget = widget.getPDAnnotation();
		PDAppearanceDictionary appearance = pdAnnotationWidget.getAppearance();
		// A widget without an appearance dictionary gets an empty one, so the Off and on streams
		// can be added to it below.
		if (appearance == null) {
			appearance = new PDAppearanceDictionary();
			pdAnnotationWidget.setAppearance(appearance);
		}
		
		List<String> oldAppearanceStatusKeys = PDFBoxHelper.getAppearanceStateKeys(pdAnnotationWidget);
		
		// Without an on value of its own, the widget takes the first non-Off appearance state.
		String newOnValue = widget.getOnValue();
		if (newOnValue == null) {
			for (String key : oldAppearanceStatusKeys) {
				if (!COSName.Off.getName().equals(key)) {
					newOnValue = key;
					break;
				}
			}
		}
		
		// The on value counts as changed only when it is not already one of the widget's state
		// keys.
		boolean onValueChanged = (newOnValue != null && !oldAppearanceStatusKeys.contains(newOnValue));
		if (oldAppearanceStatusKeys.size() > 0) {
			COSDictionary cosNormalAppearanceDictionary = appearance.getNormalAppearance().getCOSObject();
			for (String key : oldAppearanceStatusKeys) {
				
				// Does not update the appearance stream. This is updated by a call to updateWidgetAppearanceStream().
				cosNormalAppearanceDictionary.getCOSDictionary(COSName.getPDFName(key)).setNeedToBeUpdated(false);

				// The currently selected on value is used when creating a new appearance stream, and if the value is different, it is changed for map update.
				if (onValueChanged && !key.equals(COSName.Off.getName())) {
					// The existing stream object is moved to the new key, so the on appearance is
					// kept under the new name.
					COSDictionary cosOnValueDictionary = cosNormalAppearanceDictionary.getCOSDictionary(COSName.getPDFName(key));
					cosNormalAppearanceDictionary.removeItem(COSName.getPDFName(key));
					cosNormalAppearanceDictionary.setItem(COSName.getPDFName(newOnValue), cosOnValueDictionary);
				}
			}
		}
		
		COSName oldAppearanceState = pdAnnotationWidget.getAppearanceState();
		String newAppearanceState = widget.getAppearanceState();
		boolean appearanceStateChanged = PDFBoxHelper.checkChanged(oldAppearanceState, newAppearanceState);
		if (appearanceStateChanged) {
			pdAnnotationWidget.setAppearanceState(newAppearanceState);
		}

		PDBorderStyleDictionary borderStyle = pdAnnotationWidget.getBorderStyle();
		boolean borderStyleCreated = false;
		if (borderStyle == null) {
			borderStyleCreated = true;
			borderStyle = new PDBorderStyleDictionary();
		}

		float oldWidth = borderStyle.getWidth();
		String oldStyle = borderStyle.getStyle();

		// The border is forced to width 1 and solid. A missing W or S entry counts as a change, so
		// both always end up written explicitly.
		boolean widthChanged = (oldWidth != 1.0f || !borderStyle.getCOSObject().containsKey(COSName.W));
		boolean styleChanged = (!PDBorderStyleDictionary.STYLE_SOLID.equals(oldStyle)
				|| !borderStyle.getCOSObject().containsKey(COSName.S));

		if (widthChanged) {
			borderStyle.setWidth(1.0f);
		}
		if (styleChanged) {
			borderStyle.setStyle(PDBorderStyleDictionary.STYLE_SOLID);
		}

		if (borderStyleCreated || widthChanged || styleChanged) {
			pdAnnotationWidget.setBorderStyle(borderStyle);
		}

		PDAppearanceCharacteristicsDictionary appearanceCharacteristics = pdAnnotationWidget.getAppearanceCharacteristics();
		boolean appearanceCharacteristicsCreated = false;
		if (appearanceCharacteristics == null) {
			appearanceCharacteristicsCreated = true;
			appearanceCharacteristics = new PDAppearanceCharacteristicsDictionary(new COSDictionary());
		}
		
		PDColor oldBorderColour = appearanceCharacteristics.getBorderColour();
		PDColor oldBackground = appearanceCharacteristics.getBackground();
		
		// Border black, background white, both in RGB.
		PDColor newBorderColour = new PDColor(new float[]{0f,0f,0f}, PDDeviceRGB.INSTANCE);
		PDColor newBackground = new PDColor(new float[]{1f,1f,1f}, PDDeviceRGB.INSTANCE);
		
		boolean borderColourChanged = PDFBoxHelper.checkChanged(oldBorderColour, newBorderColour);
		boolean backgroundChanged = PDFBoxHelper.checkChanged(oldBackground, newBackground);
		
		if (borderColourChanged) {
			appearanceCharacteristics.setBorderColour(new PDColor(new float[] { 0f, 0f, 0f }, PDDeviceRGB.INSTANCE));
		}
		if (backgroundChanged) {
			appearanceCharacteristics.setBackground(new PDColor(new float[] { 1f, 1f, 1f }, PDDeviceRGB.INSTANCE));
		}
		// Only a newly created dictionary has to be attached. An existing one was changed in place
		// above.
		if (appearanceCharacteristicsCreated) {
			pdAnnotationWidget.setAppearanceCharacteristics(appearanceCharacteristics);
		}
		
		// Appearance streams for the Off state and the on value.
		COSName onValueCOSName = COSName.getPDFName(newOnValue);

		// The map is read once here. A key that is missing from it gets a new stream in
		// updateWidgetAppearanceStream.
		Map<COSName, PDAppearanceStream> pdAppearanceStreamMap = PDFBoxHelper.getSubDictionary(appearance.getNormalAppearance());

		try {
			updateWidgetAppearanceStream(widget, pdAppearanceStreamMap, COSName.Off, false);
			updateWidgetAppearanceStream(widget, pdAppearanceStreamMap, onValueCOSName, true);
		} catch (IOException e) {
			// An I/O error is only logged. The state and style changes made above stay in place.
			log.error("updateWidgetAppearanceStream", e);
		}
	}


	/**
	 * Update widget appearance stream.
	 *
	 * @param widget the widget
	 * @param pdAppearanceStreamMap the pd appearance stream map
	 * @param key the key
	 * @param on the on
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void updateWidgetAppearanceStream(AnnotationWidget widget,
			Map<COSName, PDAppearanceStream> pdAppearanceStreamMap, COSName key, boolean on) throws IOException {

		PDAnnotationWidget pdAnnotationWidget = widget.getPDAnnotation();
		PDRectangle widgetRectangle = pdAnnotationWidget.getRectangle();
		// Half the shorter side. For example, a 20 x 14 widget gives a radius of 7.
		float radius = Math.min(widgetRectangle.getWidth() / 2, widgetRectangle.getHeight() / 2);
		PDAppearanceStream appearanceStream = pdAppearanceStreamMap.get(key);

		if (appearanceStream == null) {
			appearanceStream = new PDAppearanceStream(new COSStream());
			COSDictionary cosNormalAppearanceDictionary = pdAnnotationWidget.getAppearance().getNormalAppearance()
					.getCOSObject();
			cosNormalAppearanceDictionary.setItem(key, appearanceStream);
		}

		PDRectangle oldBBox = appearanceStream.getBBox();
		// The BBox starts at the origin and has the widget's size, so all drawing uses coordinates
		// relative to the widget.
		PDRectangle newBBox = new PDRectangle(widgetRectangle.getWidth(), widgetRectangle.getHeight());

		boolean bboxChanged = PDFBoxHelper.checkBBoxChanged(oldBBox, newBBox);
		if (bboxChanged) {
			appearanceStream.setBBox(newBBox);
		}
		// Content is redrawn only when the BBox changes. An existing stream of the same size is
		// kept as it is, whether on or off.
		if (bboxChanged) {
			try (PDAppearanceContentStream appearanceContentStream = new PDAppearanceContentStream(appearanceStream)) {
				PDAppearanceCharacteristicsDictionary appearanceCharacteristics = pdAnnotationWidget
						.getAppearanceCharacteristics();

				float borderWidth = PDFBoxHelper.getBorderWidth(pdAnnotationWidget, 1.0f);

				PDColor borderColor = appearanceCharacteristics.getBorderColour();
				PDColor backgroundColor = appearanceCharacteristics.getBackground();

				appearanceContentStream.setBorderLine(borderWidth, pdAnnotationWidget.getBorderStyle(),
						pdAnnotationWidget.getBorder());

				drawRadioButton(appearanceContentStream, widgetRectangle, borderWidth, borderColor, backgroundColor,
						radius, on);
			}
		}
	}
	
	/**
	 * Draw radio button.
	 *
	 * @param pdAppearanceContentStream the pd appearance content stream
	 * @param pdRectangle the pd rectangle
	 * @param borderWidth the border width
	 * @param pdBorderColor the pd border color
	 * @param pdBackgroundColor the pd background color
	 * @param radius the radius
	 * @param on the on
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void drawRadioButton(PDAppearanceContentStream pdAppearanceContentStream, PDRectangle pdRectangle, float borderWidth, PDColor pdBorderColor, PDColor pdBackgroundColor, float radius, boolean on) throws IOException {

		// The circles are centred on the widget; a 20 x 14 widget gives a centre of (10, 7).
		float w = pdRectangle.getWidth() / 2;
		float h = pdRectangle.getHeight() / 2;

		float x = w;
		float y = h;
		float r = 0;

		/* Background */
		r = radius;
		pdAppearanceContentStream.setNonStrokingColor(pdBackgroundColor);
		drawCircle(pdAppearanceContentStream, x, y, r);
		pdAppearanceContentStream.fill();
		
		/* Border */
		r = radius - borderWidth / 2;
		pdAppearanceContentStream.setStrokingColor(pdBorderColor);
        drawCircle(pdAppearanceContentStream, x, y, r);
		pdAppearanceContentStream.stroke();
		
		if (!on) {
			return;
		}
		
		/* Value Mark */
		r = (radius - borderWidth) / 2;
		pdAppearanceContentStream.setNonStrokingColor(0f);
		drawCircle(pdAppearanceContentStream, x, y, r);
		pdAppearanceContentStream.fill();
	}
	
	/**
	 * Draw circle.
	 *
	 * @param pdAppearanceContentStream the pd appearance content stream
	 * @param x the x
	 * @param y the y
	 * @param r the r
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void drawCircle(PDAppearanceContentStream pdAppearanceContentStream, float x, float y, float r) throws IOException {

		// 0.551784 is the control-point factor for drawing a quarter circle as a cubic Bézier.
		// Four curves run clockwise from the top point.
		float magic = r * 0.551784f;

		pdAppearanceContentStream.moveTo(x, y + r);
		pdAppearanceContentStream.curveTo(x + magic, y + r, x + r, y + magic, x + r, y);
		pdAppearanceContentStream.curveTo(x + r, y - magic, x + magic, y - r, x, y - r);
		pdAppearanceContentStream.curveTo(x - magic, y - r, x - r, y - magic, x - r, y);
		pdAppearanceContentStream.curveTo(x - r, y + magic, x - magic, y + r, x, y + r);
		pdAppearanceContentStream.closePath();
	}
}
