package kr.co.ixvetor.coredocs.pdf;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * PDRectangle 의 위치와 크기를 담는 Bean.
 * 너비와 높이는 double 로 보관하여 toPDRectangle() 로 되돌렸을 때 원래 좌표와 정확히 같도록 한다.
 */
@Data
@NoArgsConstructor
public class Rectangle {
    private double x;
    private double y;
    private double width;
    private double height;

    /**
     * PDRectangle 의 (x, y, width, height) 순서로 Rectangle 을 생성합니다.
     */
    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rectangle(PDRectangle pdRectangle) {
        this.x = pdRectangle.getLowerLeftX();
        this.y = pdRectangle.getLowerLeftY();
        this.width = (double) pdRectangle.getUpperRightX() - pdRectangle.getLowerLeftX();
        this.height = (double) pdRectangle.getUpperRightY() - pdRectangle.getLowerLeftY();
    }

    public PDRectangle toPDRectangle() {
        return new PDRectangle(new BoundingBox((float) x, (float) y, (float) (x + width), (float) (y + height)));
    }
}
