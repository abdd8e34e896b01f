/*
 * Wraps a PDFBox widget annotation and builds the PDF object for it. create reuses the widget
 * passed in when there is one and otherwise makes a new one. It then marks the widget locked,
 * non-rotating and printed, and sets its name and rectangle from this object.
 */
package kr.co.ixvetor.coredocs.pdf.interactive.annotation;

import kr.co.ixvetor.coredocs.pdf.Rectangle;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;

@Slf4j
public class AnnotationWidget extends Annotation {
    public static final String SUB_TYPE = PDAnnotationWidget.SUB_TYPE;

    private String onValue;

    public AnnotationWidget() {
        this.subType = SUB_TYPE;
    }

    public AnnotationWidget(PDAnnotationWidget pdAnnotationWidget) {
        super(pdAnnotationWidget);
    }

    public String getOnValue() {
        return onValue;
    }

    public void setOnValue(String onValue) {
        this.onValue = onValue;
    }

    @Override
    public PDAnnotationWidget getPDAnnotation() {
        return (PDAnnotationWidget) this.pdAnnotation;
    }

    @Override
    public PDAnnotationWidget create(PDAnnotation basePDAnnotation) {
        Rectangle rectangle = getRectangle();
        PDRectangle pdRectangle = rectangle.toPDRectangle();

        // The cast throws ClassCastException if basePDAnnotation is a non-widget annotation, while
        // a null base leads to a new widget.
        PDAnnotationWidget pdAnnotationWidget = (PDAnnotationWidget) basePDAnnotation;
        if (pdAnnotationWidget == null) {
            pdAnnotationWidget = new PDAnnotationWidget();
        }
        pdAnnotationWidget.setLocked(true);
        pdAnnotationWidget.setNoRotate(true);
        pdAnnotationWidget.setPrinted(true);
        pdAnnotationWidget.setAnnotationName(getAnnotationName());
        pdAnnotationWidget.setRectangle(pdRectangle);

        return pdAnnotationWidget;
    }
}
