/*
 * Models a single AcroForm text field, holding its font name, font size, maximum length, value,
 * multiline flag and display format in plain fields that callers edit freely. The PDTextField
 * constructor copies these settings out of an existing PDF field, and create builds a new field
 * for the document's form. applyToField lets the parent classes write their settings first and
 * then writes back only the values that differ from the PDF. It then fits each widget's appearance
 * box and font resources, and regenerates appearances when the font or a widget rectangle changed
 * but the value did not.
 */
package kr.co.ixvetor.coredocs.pdf.interactive.form;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

@Slf4j
public class TextField extends VariableText {

  /**
   * Written into fieldType by both constructors.
   */
  private static final String FIELD_TYPE = "TextField";

  /**
   * Font resource name used in the /DA string, and kept as the only entry of each widget
   * appearance's /Font resources in updateWidget.
   */
  private String fontName;

  private int fontSize;

  /**
   * -1 means no limit: applyToField then deletes /MaxLen from the field dictionary instead of
   * writing it, and PDFBox also reports -1 when a field has no /MaxLen.
   */
  private int maxLen;

  public TextField() {
    fieldType = FIELD_TYPE;
  }

  public TextField(PDTextField pdTextField) {
    super(pdTextField);

    fieldType = FIELD_TYPE;

    maxLen = pdTextField.getMaxLen();

    value = pdTextField.getValue();

    multiline = pdTextField.isMultiline();

    // PDFBoxHelper parses the default appearance string, given a font name and 0 as its other
    // arguments, and its font name and size become this object's settings.
    PDFBoxHelper.DefaultAppearance daInfo = PDFBoxHelper.parseDefaultAppearance(
        pdTextField.getDefaultAppearance(), "NanumMyeongjo", 0);

    fontName = daInfo.getFontName();
    fontSize = daInfo.getFontSize();
  }

  public String getFontName() {
    return fontName;
  }

  public void setFontName(String fontName) {
    this.fontName = fontName;
  }

  public int getFontSize() {
    return fontSize;
  }

  public void setFontSize(int fontSize) {
    this.fontSize = fontSize;
  }

  public int getMaxLen() {
    return maxLen;
  }

  public void setMaxLen(int maxLen) {
    this.maxLen = maxLen;
  }

  /**
   * 텍스트 형식
   */
  public enum Format {
    NONE("일반"),
    NUMBER("숫자"),
    DATE("날짜");

    private String label;

    Format(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  }

  /**
   * Starts as NONE; each constant's label is only display text.
   */
  private Format format = Format.NONE;

  public Format getFormat() {
    return format;
  }

  public void setFormat(Format format) {
    this.format = format;
  }

  /**
   * 천 단위 구분 기호
   */
  private boolean thousandSeparator = true;

  public boolean isThousandSeparator() {
    return thousandSeparator;
  }

  public void setThousandSeparator(boolean thousandSeparator) {
    this.thousandSeparator = thousandSeparator;
  }

  /**
   * 여러 줄
   */
  private boolean multiline = false;

  public boolean isMultiline() {
    return multiline;
  }

  public void setMultiline(boolean multiline) {
    this.multiline = multiline;
  }

  // ------------------------------------------------------------------
  // 저장

  @Override
  public void setValue(String value) {
    // Compares against the value held in this object, not the PDF, so an unchanged value leaves
    // the status as it was; the PDF itself is only written in applyToField.
    boolean valueChanged = PDFBoxHelper.checkChanged(this.value, value);
    if (!valueChanged) {
      return;
    }

    this.value = value;
    setStatus(Field.Status.UPDATE);
  }

  @Override
  public PDTextField getPDField() {
    return (PDTextField) pdField;
  }

  @Override
  public PDTextField create() {
    // 새 필드 객체 생성
    PDAcroForm pdAcroForm = document.getDocumentCatalog().getAcroForm().getPDAcroForm();
    // The field is bound to the document's AcroForm, but this method does not add it to the form's
    // field list; it only sets the shared default appearance and this field's partial name.
    PDTextField pdTextField = new PDTextField(pdAcroForm);
    pdTextField.setDefaultAppearance(AcroForm.DEFAULT_APPEARANCE);
    pdTextField.setPartialName(getPartialName());

    return pdTextField;
  }

  @Override
  public void applyToField() {
    // Runs first so that quadding and the parent settings are applied before the text-field keys.
    super.applyToField();

    PDTextField pdTextField = getPDField();

    COSDictionary cosTextField = pdTextField.getCOSObject();

    // 텍스트 필드 속성 업데이트
    String oldDefaultAppearance = pdTextField.getDefaultAppearance();
    // For example, fontName "Helv" and fontSize 12 give "/Helv 12 Tf 0 0 0 rg", a black fill; the
    // string is only written when it differs from the current one.
    String newDefaultAppearance = String.format("/%s %s Tf 0 0 0 rg",
        getFontName(), getFontSize());
    boolean defaultAppearanceChanged = PDFBoxHelper
        .checkChanged(oldDefaultAppearance, newDefaultAppearance);
    if (defaultAppearanceChanged) {
      pdTextField.setDefaultAppearance(newDefaultAppearance);
    }

    // The two flags exclude each other: -1 with an existing key deletes the key, any other value
    // is written only when it differs, and -1 with no key does nothing.
    boolean maxLenRemoved = getMaxLen() == -1
        && cosTextField.containsKey(COSName.MAX_LEN);
    boolean maxLenChanged = !maxLenRemoved && getMaxLen() != -1
        && pdTextField.getMaxLen() != getMaxLen();
    // Compared before setValue below, so this flag later also decides whether the appearance
    // refresh is skipped.
    boolean valueChanged = PDFBoxHelper.checkChanged(pdTextField.getValue(), getValue());

    if (maxLenRemoved) {
      cosTextField.removeItem(COSName.MAX_LEN);
    }

    if (maxLenChanged) {
      pdTextField.setMaxLen(getMaxLen());
    }

    boolean multilineChanged = pdTextField.isMultiline() != isMultiline();
    if (multilineChanged) {
      pdTextField.setMultiline(isMultiline());
    }

    if (valueChanged) {
      try {
        // A failure is only logged; the widget and appearance steps still run.
        pdTextField.setValue(getValue());
      } catch (IOException e) {
        log.error("TextField 값 설정에 실패하였습니다.", e);
      }
    }

    for (PDAnnotationWidget pdWidget : pdWidgets) {
      log.debug("1 > updateWidget 호출 전");
      PDFBoxHelper.debug(pdWidget);
    }

    // 위젯 업데이트
    boolean rectangleChanged = false;
    // Every widget goes through updateWidget, but once a rectangle change is seen the ||
    // short-circuits and later widgets are no longer asked.
    for (Annotation widget : getWidgets()) {
      rectangleChanged = rectangleChanged || widget.isRectangleChanged();
      updateWidget((AnnotationWidget) widget);
    }

    // 값이 변경된 경우 이후 처리 생략
    if (valueChanged) {
      return;
    }

    // 속성이 변경되지 않은 경우 아래 실행할 필요 없음
    if (!defaultAppearanceChanged && !rectangleChanged) {
      // Refresh runs only when the font string or a widget rectangle changed and the value stayed
      // the same.
      return;
    }

    // NeedToBeUpdated 기존값 저장
    HashMap<PDAnnotationWidget, Boolean[]> beforeNeedToBeUpdatedMap = new HashMap<>();
    // For each widget this saves the widget dictionary's flag and, if present, its normal
    // appearance stream's flag; the stream flag stays null when there is no normal appearance.
    for (PDAnnotationWidget pdWidget : pdWidgets) {
      log.debug("2-0 > refreshAppearances 호출 전");
      PDFBoxHelper.debug(pdWidget);

      Boolean widgetNeedToBeUpdated = pdWidget.getCOSObject().isNeedToBeUpdated();

      Boolean apnNeedToBeUpdated = null;
      if (pdWidget.getAppearance() != null
          && pdWidget.getAppearance().getNormalAppearance() != null) {
        apnNeedToBeUpdated = pdWidget.getAppearance().getNormalAppearance()
            .getCOSObject().isNeedToBeUpdated();
      }

      beforeNeedToBeUpdatedMap.put(pdWidget,
          new Boolean[] { widgetNeedToBeUpdated, apnNeedToBeUpdated });
    }

    // NeedToBeUpdated 강제로 변경됨, 복원 필요
    List<PDField> fieldList = new ArrayList<>();
    fieldList.add(pdField);

    try {
      // Regenerates appearances for this one field only; on failure the error is logged and the
      // saved flags are still restored.
      document.getDocumentCatalog().getAcroForm().getPDAcroForm().refreshAppearances(fieldList);
    } catch (IOException e) {
      log.error("refreshAppearances", e);
    }

    // Putting the flags back keeps refreshAppearances from changing which objects PDFBox marks as
    // updated for an incremental save.
    for (PDAnnotationWidget pdWidget : beforeNeedToBeUpdatedMap.keySet()) {
      Boolean[] needToBeUpdateArray = beforeNeedToBeUpdatedMap.get(pdWidget);

      // 필드 복원
      pdWidget.getCOSObject().setNeedToBeUpdated(needToBeUpdateArray[0]);

      // The stream flag is restored only if the widget had a normal appearance before the refresh
      // and still has one now.
      if (pdWidget.getAppearance() != null
          && pdWidget.getAppearance().getNormalAppearance() != null
          && needToBeUpdateArray[1] != null) {
        pdWidget.getAppearance().getNormalAppearance().getCOSObject()
            .setNeedToBeUpdated(needToBeUpdateArray[1]);
      }

      log.debug("2-2 > setNeedToBeUpdated 호출 후");
      PDFBoxHelper.debug(pdWidget);
    }
  }

  private void updateWidget(AnnotationWidget widget) {
    // Widgets marked for deletion are left untouched.
    if (widget.getStatus().isDelete()) {
      // 삭제는 여기서 처리하지 않음
      return;
    }

    PDAnnotationWidget pdAnnotationWidget = widget.getPDAnnotation();

    // 위젯 위치
    PDRectangle widgetRectangle = pdAnnotationWidget.getRectangle();

    // 시각적 표현식
    PDAppearanceStream pdAppearanceStream = PDFBoxHelper
        .getAppearanceStream(pdAnnotationWidget.getAppearance());
    // A widget with no appearance stream keeps its appearance as it is, and the font cleanup is
    // skipped too.
    if (pdAppearanceStream == null) {
      return;
    }

    // 원래 BBox
    PDRectangle oldBBox = pdAppearanceStream.getBBox();

    // 새 BBox
    PDRectangle newBBox = new PDRectangle(widgetRectangle.getWidth(),
        widgetRectangle.getHeight());

    // BBox 변경
    boolean bboxChanged = PDFBoxHelper.checkBBoxChanged(oldBBox, newBBox);
    if (bboxChanged) {
      pdAppearanceStream.setBBox(newBBox);
    }

    PDResources pdResources = pdAppearanceStream.getResources();
    // No resources, or no /Font dictionary below, means there is nothing to prune.
    if (pdResources == null) {
      return;
    }

    COSDictionary cosFontDictionary = pdResources.getCOSObject().getCOSDictionary(COSName.FONT);
    if (cosFontDictionary == null) {
      return;
    }

    // 사용하지 않는 폰트가 있다면 제거 (키 목록 복사본을 순회)
    Iterator<COSName> iter = new ArrayList<>(cosFontDictionary.keySet()).iterator();
    // Iterating over a copy of the keys lets removeItem change the dictionary without disturbing
    // the loop.
    while (iter.hasNext()) {
      COSName key = iter.next();

      // Only the entry whose name matches fontName survives; keys Helv and F1 with fontName "Helv"
      // leave just Helv.
      if (fontName.equals(key.getName())) {
        continue;
      }

      cosFontDictionary.removeItem(key);
    }
  }

}
