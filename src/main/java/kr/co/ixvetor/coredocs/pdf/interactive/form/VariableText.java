/*
 * Adds the PDF quadding (text alignment) setting to terminal fields that hold variable text,
 * copying /Q from a PDFBox field on construction and writing it back in applyToField after the
 * parent's settings.
 */
package kr.co.ixvetor.coredocs.pdf.interactive.form;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.interactive.form.PDVariableText;

@Slf4j
public abstract class VariableText extends TerminalField {

  private int quadding;

  public VariableText() {
  }

  public VariableText(PDVariableText pdVariableText) {
    super(pdVariableText);

    quadding = pdVariableText.getQ();
  }

  public int getQuadding() {
    return quadding;
  }

  public void setQuadding(int quadding) {
    this.quadding = quadding;
  }

  @Override
  public void applyToField() {
    super.applyToField();

    PDVariableText pdVariableText = (PDVariableText) pdField;

    // 정렬 방식 설정
    boolean qChanged = pdVariableText.getQ() != getQuadding();
    // Only a differing value is written; in the PDF standard 0 is left, 1 centred and 2 right
    // aligned.
    if (qChanged) {
      pdVariableText.setQ(getQuadding());
    }
  }

}
