/*
 * Converts PDF ink annotations to and from stroke lists stored as offsets from the rectangle's
 * top-left corner, with y growing downward. Reading a PDAnnotationInk fills inkList, strokeColor
 * and strokeWidth, and sets contentWidth/contentHeight to the rectangle size, so a round trip uses
 * a scale of 1. When writing, create or updateToPDF calls applyInkContent, which scales the
 * offsets into page coordinates and sets /C and the border width. updateAppearance then builds the
 * appearance stream from those values, so the ink content must be applied before the appearance is
 * built.
 */
package kr.co.ixvetor.coredocs.pdf.interactive.annotation;

import java.util.ArrayList;
import java.util.List;

import kr.co.ixvetor.coredocs.pdf.Rectangle;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

/**
 * PDF 잉크 어노테이션 래퍼.
 * <p>
 * {@link #inkList} 의 각 점은 어노테이션 사각형의 왼쪽 상단을 원점으로 하고 Y축이 아래로 증가하는 오프셋이며,
 * PDF 상의 절대 좌표는 {@code LLx + wx}, {@code UR_y - wy} 로 복원한다.
 * {@link #contentWidth}/{@link #contentHeight} 가 있으면 그 크기를 사각형 크기에 맞춰 스케일하고,
 * 없으면 입력은 PDF 사각형과 동일한 좌표계(pt)로 해석하고 1:1 복원한다.
 */
@Slf4j
public class AnnotationInk extends Annotation {
	/**
	 * Matches the "Ink" name that Annotation registers for JSON subtype selection.
	 */
	public static final String SUB_TYPE = "Ink";

	public AnnotationInk() {
		this.subType = SUB_TYPE;
	}

	/**
	 * 기존 PDF Ink 로 필드를 채운다.
	 */
	public AnnotationInk(final PDAnnotationInk pdAnnotationInk) {
		super(pdAnnotationInk);
		this.subType = SUB_TYPE;
		// 페이지 좌표를 사각형 기준 오프셋으로 변환해서 [[p1x,p1y,p2x,p2y,...]...] 형태로 저장
		final PDRectangle pdRectangle = pdAnnotationInk.getRectangle();
		if (pdRectangle != null) {
			// Recording the rectangle size as the content size makes buildInkListPageCoords scale
			// by 1 on write, so unchanged offsets map back to the same page points.
			this.contentWidth = (double) pdRectangle.getWidth();
			this.contentHeight = (double) pdRectangle.getHeight();
			final float lowerLeftX = pdRectangle.getLowerLeftX();
			final float upperRightY = pdRectangle.getUpperRightY();
			final float[][] pageInkList = pdAnnotationInk.getInkList();
			if (pageInkList != null) {
				for (final float[] path : pageInkList) {
					final List<Double> stroke = new ArrayList<>();
					// Pairs are read two values at a time and a trailing odd value is dropped;
					// e.g. with rectangle LL (100,200) and UR (300,260), page point (150,250)
					// becomes offset (50,10).
					for (int i = 0; i + 1 < path.length; i += 2) {
						final float pageX = path[i];
						final float pageY = path[i + 1];
						stroke.add(Double.valueOf(pageX - lowerLeftX));
						stroke.add(Double.valueOf(upperRightY - pageY));
					}
					this.inkList.add(stroke);
				}
			}
		}
		// A missing, short or unreadable /C array reads as black.
		this.strokeColor = hexFromColorCOS(pdAnnotationInk);
		final PDBorderStyleDictionary borderStyle = pdAnnotationInk.getBorderStyle();
		// A missing or zero border width keeps the 1.5 pt default.
		if (borderStyle != null && borderStyle.getWidth() > 0f) {
			this.strokeWidth = borderStyle.getWidth();
		}
	}

	/**
	 * 사각형 기준 오프셋 stroke path 목록. 각 항목은 [x1, y1, x2, y2, ...] 형태.
	 */
	@Getter
	private List<List<Double>> inkList = new ArrayList<>();

	/** '#RRGGBB' 형식 */
	@Getter
	@Setter
	private String strokeColor = "#000000";

	/** 선 굵기 (페이지 단위 포인트) */
	@Getter
	@Setter
	private double strokeWidth = 1.5d;

	/** {@link #inkList} 좌표가 정의된 논리 폭. */
	@Getter
	@Setter
	private Double contentWidth;

	/**
	 * Logical height of the offsets, paired with contentWidth for vertical scaling.
	 */
	@Getter
	@Setter
	private Double contentHeight;

	/**
	 * null is stored as an empty list, which writes an annotation with no strokes.
	 */
	public void setInkList(final List<List<Double>> inkList) {
		this.inkList = inkList != null ? inkList : new ArrayList<>();
	}

	/**
	 * The cast relies on the wrapped object being a PDAnnotationInk, which both the constructor
	 * and create supply.
	 */
	@Override
	public PDAnnotationInk getPDAnnotation() {
		return (PDAnnotationInk) this.pdAnnotation;
	}

	@Override
	public void addToPDF(final PDAnnotation basePDAnnotation) {
		// super.addToPDF calls create, which already applied the ink content, so only the
		// appearance remains to be built.
		super.addToPDF(basePDAnnotation);
		updateAppearance();
	}

	@Override
	public void updateToPDF() {
		// The rectangle is written first, so applyInkContent maps the offsets into the new
		// rectangle; the appearance is rebuilt last from the final ink, color and width.
		super.updateToPDF();
		final PDAnnotationInk pdAnnotationInk = getPDAnnotation();
		applyInkContent(pdAnnotationInk);
		updateAppearance();
	}

	@Override
	public PDAnnotationInk create(final PDAnnotation basePDAnnotation) {
		final Rectangle rectangle = getRectangle();
		final PDRectangle pdRectangle = rectangle.toPDRectangle();

		final PDAnnotationInk pdAnnotationInk = new PDAnnotationInk();
		// NoRotate keeps the ink upright on rotated pages, and Printed makes it appear when the
		// page is printed.
		pdAnnotationInk.setNoRotate(true);
		pdAnnotationInk.setPrinted(true);

		pdAnnotationInk.setAnnotationName(this.getAnnotationName());
		pdAnnotationInk.setRectangle(pdRectangle);

		// Runs after setRectangle because applyInkContent converts offsets relative to that
		// rectangle.
		applyInkContent(pdAnnotationInk);

		return pdAnnotationInk;
	}

	/**
	 * 잉크 경로·색·선 굵기를 PDAnnotationInk 에 반영한다.
	 */
	private void applyInkContent(final PDAnnotationInk pdAnnotationInk) {
		// Fallback for an annotation without /Rect: the wrapper's rectangle is written first so
		// the conversion has a frame.
		PDRectangle pdRectangle = pdAnnotationInk.getRectangle();
		if (pdRectangle == null) {
			pdRectangle = getRectangle().toPDRectangle();
			pdAnnotationInk.setRectangle(pdRectangle);
		}

		final float[][] pageInk = buildInkListPageCoords(pdRectangle);
		pdAnnotationInk.setInkList(pageInk);

		// Color is always written as three RGB components, replacing any gray or CMYK /C value
		// read earlier.
		final float[] rgb = parseHexColor(this.strokeColor);
		final COSArray colorArray = new COSArray();
		colorArray.add(new COSFloat(rgb[0]));
		colorArray.add(new COSFloat(rgb[1]));
		colorArray.add(new COSFloat(rgb[2]));
		pdAnnotationInk.getCOSObject().setItem(COSName.C, colorArray);

		// A new border style replaces the old one, so only the width carries over.
		final PDBorderStyleDictionary borderStyle = new PDBorderStyleDictionary();
		borderStyle.setWidth((float) this.strokeWidth);
		pdAnnotationInk.setBorderStyle(borderStyle);
	}

	/**
	 * {@link #inkList} 의 오프셋을 {@link #contentWidth}/{@link #contentHeight} 기준으로 사각형 크기에 맞춰
	 * 스케일한 뒤 페이지 좌표로 변환한다. 사각형 왼쪽 상단이 원점이며 오프셋 Y는 아래로 증가한다.
	 */
	private float[][] buildInkListPageCoords(final PDRectangle pdRectangle) {
		if (this.inkList == null || this.inkList.isEmpty()) {
			return new float[0][];
		}

		final float rectWidth = pdRectangle.getWidth();
		final float rectHeight = pdRectangle.getHeight();
		final float lowerLeftX = pdRectangle.getLowerLeftX();
		final float upperRightY = pdRectangle.getUpperRightY();

		// A missing or non-positive content size falls back to the rectangle size, which gives a
		// scale of 1 on that axis.
		final double contentW = (this.contentWidth != null && this.contentWidth.doubleValue() > 0d)
				? this.contentWidth.doubleValue()
				: rectWidth;
		final double contentH = (this.contentHeight != null && this.contentHeight.doubleValue() > 0d)
				? this.contentHeight.doubleValue()
				: rectHeight;

		// E.g. contentWidth 400 on a 200 pt wide rectangle gives scaleX 0.5, so offset x 100 lands
		// at LLx + 50.
		final double scaleX = rectWidth / contentW;
		final double scaleY = rectHeight / contentH;

		final float[][] result = new float[this.inkList.size()][];
		for (int s = 0; s < this.inkList.size(); s++) {
			final List<Double> stroke = this.inkList.get(s);
			// An odd coordinate count is rounded down to an even length and its last value
			// skipped.
			final float[] path = new float[stroke.size() - stroke.size() % 2];
			for (int i = 0; i + 1 < stroke.size(); i += 2) {
				final double localX = stroke.get(i).doubleValue();
				final double localY = stroke.get(i + 1).doubleValue();
				final float pageX = (float) (lowerLeftX + localX * scaleX);
				final float pageY = (float) (upperRightY - localY * scaleY);
				path[i] = pageX;
				path[i + 1] = pageY;
			}
			result[s] = path;
		}
		return result;
	}

	/**
	 * 외양 스트림(/AP)을 생성한다. 실패하면 로그만 남긴다.
	 */
	private void updateAppearance() {
		try {
			// Needs document to be set; any exception, including a missing document, is only
			// logged, leaving the annotation without a fresh /AP.
			final PDDocument pdDocument = this.document.getPDDocument();
			getPDAnnotation().constructAppearances(pdDocument);
		} catch (final Exception e) {
			log.error("Ink 어노테이션 외양(/AP) 생성 실패", e);
		}
	}

	/**
	 * E.g. "#FF8000" gives {1.0, about 0.502, 0.0}; null, fewer than six characters or non-hex
	 * text give black, and characters after the sixth are ignored.
	 */
	private static float[] parseHexColor(final String hex) {
		if (hex == null) {
			return new float[] { 0f, 0f, 0f };
		}
		String h = hex.startsWith("#") ? hex.substring(1) : hex;
		if (h.length() < 6) {
			return new float[] { 0f, 0f, 0f };
		}
		try {
			final int r = Integer.parseInt(h.substring(0, 2), 16);
			final int g = Integer.parseInt(h.substring(2, 4), 16);
			final int b = Integer.parseInt(h.substring(4, 6), 16);
			return new float[] { r / 255f, g / 255f, b / 255f };
		} catch (final NumberFormatException e) {
			return new float[] { 0f, 0f, 0f };
		}
	}

	private static String hexFromColorCOS(final PDAnnotationInk pdAnnotationInk) {
		try {
			final COSArray colorArray = (COSArray) pdAnnotationInk.getCOSObject().getDictionaryObject(COSName.C);
			if (colorArray == null || colorArray.size() < 3) {
				return "#000000";
			}
			// Four components are treated as CMYK and converted to RGB; any other size of three or
			// more uses the first three as RGB.
			final float[] rgb = colorArray.size() == 4 ? PDDeviceCMYK.INSTANCE.toRGB(colorArray.toFloatArray()) : colorArray.toFloatArray();
			final int r = Math.round(rgb[0] * 255f);
			final int g = Math.round(rgb[1] * 255f);
			final int b = Math.round(rgb[2] * 255f);
			// E.g. [1, 0.5, 0] rounds to 255, 128, 0 and formats as "#FF8000".
			return String.format("#%02X%02X%02X", r, g, b);
		} catch (final Exception e) {
			// Any failure, such as /C not being an array, also yields black.
			return "#000000";
		}
	}
}
