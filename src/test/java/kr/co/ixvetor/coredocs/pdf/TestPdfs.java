package kr.co.ixvetor.coredocs.pdf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/**
 * 테스트용 PDF 를 PDFBox 로 만듭니다: 두 페이지, 첫 페이지에 텍스트 필드(/Helv), 체크 박스, 위젯 둘의 라디오 그룹,
 * 콤보 박스, 비단말 필드 아래의 텍스트 필드, 메모 어노테이션 둘(note-1, note-2). 필드 위젯에는 PDFBox 가 만드는 대로 /NM 이 없습니다.
 */
final class TestPdfs {
    private TestPdfs() {
    }

    static Path createForm(Path path) throws IOException {
        try (PDDocument pdDocument = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            pdDocument.addPage(page);
            pdDocument.addPage(new PDPage(PDRectangle.A4));

            PDAcroForm pdAcroForm = new PDAcroForm(pdDocument);
            pdDocument.getDocumentCatalog().setAcroForm(pdAcroForm);
            PDResources pdResources = new PDResources();
            pdResources.put(COSName.HELV, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
            pdAcroForm.setDefaultResources(pdResources);
            pdAcroForm.setDefaultAppearance("/Helv 0 Tf 0 g");

            PDTextField name = new PDTextField(pdAcroForm);
            name.setPartialName("name");
            name.setDefaultAppearance("/Helv 12 Tf 0 g");
            place(name.getWidgets().get(0), page, 50, 700, 200, 20);

            PDCheckBox agree = new PDCheckBox(pdAcroForm);
            agree.setPartialName("agree");
            agree.getCOSObject().setName(COSName.V, "Off");
            onOff(place(agree.getWidgets().get(0), page, 50, 650, 15, 15), "Yes");

            PDRadioButton choice = new PDRadioButton(pdAcroForm);
            choice.setPartialName("choice");
            PDAnnotationWidget choiceA = onOff(place(new PDAnnotationWidget(), page, 50, 600, 15, 15), "A");
            PDAnnotationWidget choiceB = onOff(place(new PDAnnotationWidget(), page, 80, 600, 15, 15), "B");
            choice.setWidgets(List.of(choiceA, choiceB));
            choice.getCOSObject().setName(COSName.V, "Off");

            PDComboBox city = new PDComboBox(pdAcroForm);
            city.setPartialName("city");
            city.setDefaultAppearance("/Helv 10 Tf 0 g");
            city.setOptions(List.of("Seoul", "Busan"));
            place(city.getWidgets().get(0), page, 50, 550, 100, 20);

            PDNonTerminalField group = new PDNonTerminalField(pdAcroForm);
            group.setPartialName("group");
            PDTextField inner = new PDTextField(pdAcroForm);
            inner.setPartialName("inner");
            inner.setDefaultAppearance("/Helv 10 Tf 0 g");
            inner.getCOSObject().setItem(COSName.PARENT, group);
            group.setChildren(List.of(inner));
            place(inner.getWidgets().get(0), page, 50, 500, 200, 20);

            pdAcroForm.getFields().addAll(List.of(name, agree, choice, city, group));

            for (String noteName : List.of("note-1", "note-2")) {
                PDAnnotationText note = new PDAnnotationText();
                note.setAnnotationName(noteName);
                note.setRectangle(new PDRectangle(300, noteName.equals("note-1") ? 700 : 600, 20, 20));
                note.setPage(page);
                page.getAnnotations().add(note);
            }
            pdDocument.save(path.toFile());
        }
        return path;
    }

    private static PDAnnotationWidget place(PDAnnotationWidget widget, PDPage page, float x, float y, float width, float height) throws IOException {
        widget.setRectangle(new PDRectangle(x, y, width, height));
        widget.setPage(page);
        page.getAnnotations().add(widget);
        return widget;
    }

    private static PDAnnotationWidget onOff(PDAnnotationWidget widget, String onValue) {
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        PDAppearanceEntry normal = new PDAppearanceEntry(new org.apache.pdfbox.cos.COSDictionary());
        normal.getCOSObject().setItem(COSName.getPDFName(onValue), new PDAppearanceStream(new COSStream()));
        normal.getCOSObject().setItem(COSName.Off, new PDAppearanceStream(new COSStream()));
        appearance.setNormalAppearance(normal);
        widget.setAppearance(appearance);
        widget.setAppearanceState("Off");
        return widget;
    }

    static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.RED);
        graphics.fillRect(0, 0, width / 2, height);
        graphics.setColor(Color.BLUE);
        graphics.fillRect(width / 2, 0, width - width / 2, height);
        graphics.dispose();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ImageIO.write(image, "png", outputStream);
        return outputStream.toByteArray();
    }
}
