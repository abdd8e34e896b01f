/*
 * Wraps a PDFBox combo box form field: its options, single selected value and font name and size
 * are held in memory, loaded from an existing PDComboBox or set through setters. The create method
 * builds a new non-editable field in the document's AcroForm. The applyToField method writes the
 * held state back in order: the default appearance string, then options, then value, then widget
 * bounding boxes and font resources. It may then regenerate the appearance streams while
 * preserving each widget's needToBeUpdated flags.
 */
package kr.co.ixvetor.coredocs.pdf.interactive.form;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.ixvetor.coredocs.pdf.helper.PDFBoxHelper;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.Annotation;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.AnnotationWidget;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/**
 * 콤보 박스 필드
 */
@Slf4j
public class ComboBox extends VariableText {
    private static final String FIELD_TYPE = "ComboBox";

    /**
     * 필드 폰트명
     */
    private String fontName;
    /**
     * 필드 폰트 크기
     */
    private int fontSize;

    public ComboBox() {
        this.fieldType = FIELD_TYPE;
    }

    /**
     * 매핑을 위한 생성자
     * @param pdComboBox
     */
    public ComboBox(PDComboBox pdComboBox) {
        super(pdComboBox);

        this.fieldType = FIELD_TYPE;

        // 선택항목 셋팅
        List<String> options = pdComboBox.getOptions();
        // A field with no options gets an empty list, so later code and getOptions callers need no
        // null checks.
        this.options = options != null ? options : new ArrayList<>();

        // 선택된 값 셋팅
        List<String> selectedValues = pdComboBox.getValue();
        // Only the first selected value is kept; a missing or empty selection becomes the empty
        // string, the same value applyToField treats as "no value".
        this.value = selectedValues != null && !selectedValues.isEmpty() ? selectedValues.get(0) : "";

        // 기본 스타일 셋팅
        PDFBoxHelper.DefaultAppearance daInfo = PDFBoxHelper.parseDefaultAppearance(pdComboBox.getDefaultAppearance(), "NanumMyeongjo", 0);
        this.fontName = daInfo.getFontName();
        this.fontSize = daInfo.getFontSize();
    }

    /**
     * 폰트명 얻기
     * @return
     */
    public String getFontName() {
        return this.fontName;
    }

    /**
     * 폰트명 설정하기
     * @param fontName
     */
    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /**
     * 폰트크기 얻기
     * @return
     */
    public int getFontSize() {
        return this.fontSize;
    }

    /**
     * 폰트크기 설정하기
     * @param fontSize
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * 선택항목 리스트 
     */
    private List<String> options = new ArrayList<>();
    /**
     * 선택항목 리스트 얻기
     * @return
     */
    public List<String> getOptions() {
        return this.options;
    }
    /**
     * 선택항목 리스트 설정하기
     * @param options
     */
    public void setOptions(List<String> options) {
        this.options = options;
    }

    /**
     * 필드값 설정하기
     * @param value
     */
    @Override
    public void setValue(String value) {
        boolean valueChanged = PDFBoxHelper.checkChanged(this.value, value);
        // Setting an equal value leaves the status untouched, so an unchanged field is not marked
        // for update.
        if (valueChanged == false) return;

        this.value = value;
        setStatus(Status.UPDATE);
    }

    /**
     * PDField 얻기
     */
    @Override
    public PDComboBox getPDField() {
        return (PDComboBox) this.pdField;
    }

    /**
     * PDComboBox 생성하기
     */
    @Override
    public PDComboBox create() {
        // AcroForm
        PDAcroForm pdAcroForm = this.document.getDocumentCatalog().getAcroForm().getPDAcroForm();

        // PDField
        PDComboBox pdComboBox = new PDComboBox(pdAcroForm);
        // The field is created non-editable, so only listed options are valid choices; the default
        // appearance and partial name come from shared form settings and the parent class.
        pdComboBox.setEdit(false);
        pdComboBox.setDefaultAppearance(AcroForm.DEFAULT_APPEARANCE);
        pdComboBox.setPartialName(getPartialName());

        return pdComboBox;
    }

    /**
     * 필드에 값 적용
     */
    @Override
    public void applyToField() {
        // 상위 클래스 적용
        super.applyToField();

        // PDComboBox
        PDComboBox pdComboBox = getPDField();

        // 필드 스타일(/DA, 글꼴, 글자크기, 글자색) 갱신
        String oldDefaultAppearance = pdComboBox.getDefaultAppearance();
        // Builds the /DA string from the current font settings with black text, e.g. font "F1" and
        // size 12 give "/F1 12 Tf 0 0 0 rg".
        String newDefaultAppearance = String.format("/%s %s Tf 0 0 0 rg", getFontName(), getFontSize());
        boolean defaultAppearanceChanged = PDFBoxHelper.checkChanged(oldDefaultAppearance, newDefaultAppearance);
        if (defaultAppearanceChanged == true) {
            pdComboBox.setDefaultAppearance(newDefaultAppearance);
        }

        // 선택항목 설정
        List<String> newOptions = getOptions();
        newOptions = (newOptions == null) ? new ArrayList<String>() : newOptions;
        // Options are compared as whole ordered lists, so reordering alone counts as a change and
        // rewrites /Opt.
        boolean optionsChanged = newOptions.equals(pdComboBox.getOptions()) == false;
        if (optionsChanged == true) {
            pdComboBox.setOptions(newOptions);
        }

        // 선택항목값 설정
        List<String> currentValues = pdComboBox.getValue();
        // Only the first stored value is compared, matching how the constructor reads the
        // selection.
        String currentValue = (currentValues == null || currentValues.isEmpty() == true) ? "" : currentValues.get(0);
        String newValue = getValue() == null ? "" : getValue();
        boolean valueChanged = PDFBoxHelper.checkChanged(currentValue, newValue);
        if (valueChanged == true) {
            try {
                // An empty value removes /V outright and regenerates the appearance by hand. Any
                // other value goes through PDFBox setValue, which also rebuilds the appearance. A
                // value outside the options of a non-editable field can raise
                // IllegalArgumentException, which is logged here.
                if (newValue.isEmpty() == true) {
                    pdComboBox.getCOSObject().removeItem(COSName.V);
                    this.document.getDocumentCatalog().getAcroForm().getPDAcroForm().refreshAppearances(List.of(pdComboBox));
                }
                else {
                    pdComboBox.setValue(newValue);
                }
            } catch(IOException | IllegalArgumentException e) {
                log.error("ComboBox 값 설정에 실패하였습니다.", e);
            }
        }

        // 위젯 업데이트
        boolean rectangleChanged = false;
        for (Annotation widget : getWidgets()) {
            // Once a changed rectangle is found, short-circuiting skips further isRectangleChanged
            // calls, but updateWidget still runs for every widget.
            rectangleChanged = rectangleChanged || widget.isRectangleChanged();

            updateWidget((AnnotationWidget) widget);
        }

        // 값이 변경된 경우 외형 갱신을 하지 않음
        if (valueChanged == true) {
            return;
        }

        // 외형 업데이트 필요여부 확인
		boolean isNeeded = false;
		// A refresh is needed only if the font style, the options or a widget rectangle changed;
		// otherwise the existing streams are kept.
		isNeeded = isNeeded || defaultAppearanceChanged;
		isNeeded = isNeeded || optionsChanged;
		isNeeded = isNeeded || rectangleChanged;		
		if (isNeeded == false) {
			return;
		}

		// needToBeUpdated flag 저장
		HashMap<PDAnnotationWidget, Boolean[]> beforeNeedToBeUpdatedMap = new HashMap<PDAnnotationWidget, Boolean[]>();
		// The needToBeUpdated flags of each widget dictionary and its normal appearance stream are
		// recorded before refreshAppearances, which may set them, so the refresh alone does not
		// change which objects are flagged for an incremental save.
		for (PDAnnotationWidget pdWidget : this.pdWidgets) {
			// AnnotationWidget dictionary, AppearanceStream dictionary 의 flag 갱신 필요 여부
			Boolean widgetNeedToBeUpdated = pdWidget.getCOSObject().isNeedToBeUpdated();
			Boolean apnNeedToBeUpdated = null;

			// With no normal appearance there is no stream flag to save, so null is stored and the
			// restore step skips it.
			if (pdWidget.getAppearance() == null || pdWidget.getAppearance().getNormalAppearance() == null) {
				// 외형 스트림이 null 인 경우는 저장받은 flag가 없으므로 무시
			}
			else {
				apnNeedToBeUpdated = pdWidget.getAppearance().getNormalAppearance().getCOSObject().isNeedToBeUpdated();
			}

			beforeNeedToBeUpdatedMap.put(pdWidget, new Boolean[]{widgetNeedToBeUpdated, apnNeedToBeUpdated});
		}

		// 외형 스트림 새로고침
		List<PDField> fieldList = new ArrayList<PDField>();
		fieldList.add(this.pdField);
		try {
			// 외형 스트림 새로고침
			this.document.getDocumentCatalog().getAcroForm().getPDAcroForm().refreshAppearances(fieldList);
		} catch (IOException e) {
			log.error("refreshAppearances", e);
		}

		// needToBeUpdated flag 복원
		for (PDAnnotationWidget pdWidget : beforeNeedToBeUpdatedMap.keySet()) {
			Boolean[] needToBeUpdateArray = beforeNeedToBeUpdatedMap.get(pdWidget);
			pdWidget.getCOSObject().setNeedToBeUpdated(needToBeUpdateArray[0]);

			// A widget that had no appearance before the refresh keeps whatever stream flag the
			// refresh gave it, because its saved entry is null.
			if (pdWidget.getAppearance() == null || pdWidget.getAppearance().getNormalAppearance() == null) {
			}
			else if (needToBeUpdateArray[1] != null) {
				pdWidget.getAppearance().getNormalAppearance().getCOSObject().setNeedToBeUpdated(needToBeUpdateArray[1]);
			}
		}
    }

    /**
     * 위젯 적용
     * @param widget
     */
    private void updateWidget(AnnotationWidget widget) {
        // 삭제 처리된 위젯은 건너뜀
        if (widget.getStatus().isDelete() == true) {
            return;
        }

        // Widget Annotation
        PDAnnotationWidget pdAnnotationWidget = widget.getPDAnnotation();
        PDRectangle widgetRectangle = pdAnnotationWidget.getRectangle();
        
        // PDAppearanceStream
        PDAppearanceStream pdAppearanceStream = PDFBoxHelper.getAppearanceStream(pdAnnotationWidget.getAppearance());
        if (pdAppearanceStream == null) {
            return;
        }

        // BBox 크기 동일화
        PDRectangle oldBBox = pdAppearanceStream.getBBox();
        // The BBox is rebuilt at origin 0,0 with the widget's size, e.g. a rectangle from
        // (100,200) to (250,220) gives BBox 0 0 150 20.
        PDRectangle newBBox = new PDRectangle(widgetRectangle.getWidth(), widgetRectangle.getHeight());
        boolean bboxChanged = PDFBoxHelper.checkBBoxChanged(oldBBox, newBBox);
        if (bboxChanged == true) {
            pdAppearanceStream.setBBox(newBBox);
        }

        // 글꼴을 지정된 글꼴만 사용하도록 제한한다
        PDResources pdResources = pdAppearanceStream.getResources();
        if (pdResources == null) {
            return;
        }
        COSDictionary cosFontDictionary = pdResources.getCOSObject().getCOSDictionary(COSName.FONT);
        if (cosFontDictionary == null) {
            return;
        }
        List<COSName> fontKeysToRemove = new ArrayList<COSName>();
        // Keys are collected first and removed afterwards, since removing while iterating keySet
        // would modify the dictionary mid-iteration. Every font except the one named by fontName
        // is dropped, e.g. with fontName "F1" and fonts F1 and Helv, only Helv is removed.
        for (COSName key : cosFontDictionary.keySet()) {
            if (this.fontName.equals(key.getName()) == false) {
                fontKeysToRemove.add(key);
            }
        }
        for (COSName key : fontKeysToRemove) {
            cosFontDictionary.removeItem(key);
        }
    }
}
