package kr.co.ixvetor.coredocs.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kr.co.ixvetor.coredocs.pdf.interactive.annotation.Annotation;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.AnnotationInk;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.AnnotationRubberStamp;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.AnnotationWidget;
import kr.co.ixvetor.coredocs.pdf.interactive.form.CheckBox;
import kr.co.ixvetor.coredocs.pdf.interactive.form.ComboBox;
import kr.co.ixvetor.coredocs.pdf.interactive.form.Field;
import kr.co.ixvetor.coredocs.pdf.interactive.form.NonTerminalField;
import kr.co.ixvetor.coredocs.pdf.interactive.form.RadioButton;
import kr.co.ixvetor.coredocs.pdf.interactive.form.SignatureField;
import kr.co.ixvetor.coredocs.pdf.interactive.form.TextField;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentTest {
    @TempDir
    Path dir;

    @Test
    void opensPagesAnnotationsAndFieldTree() throws IOException {
        Document document = new Document(TestPdfs.createForm(dir.resolve("form.pdf")));
        DocumentCatalog catalog = document.getDocumentCatalog();

        // The form has two pages; the first holds all 8 annotations.
        assertEquals(2, catalog.getPages().size());
        Page page = catalog.getPages().get(0);
        assertEquals(8, page.getAnnotations().size());
        assertEquals(8, catalog.getAnnotationTree().stream().count());

        List<Field> fields = catalog.getAcroForm().getFieldTree().stream().collect(Collectors.toList());
        // Tree order lists a parent before its child: "group" then "group.inner".
        assertEquals(List.of("name", "agree", "choice", "city", "group", "group.inner"),
                fields.stream().map(Field::getFullyQualifiedName).collect(Collectors.toList()));
        List<Class<?>> classes = List.of(TextField.class, CheckBox.class, RadioButton.class, ComboBox.class, NonTerminalField.class, TextField.class);
        for (int i = 0; i < fields.size(); i++)
            assertSame(classes.get(i), fields.get(i).getClass());

        RadioButton choice = (RadioButton) document.findFieldById("choice");
        assertEquals(2, choice.getWidgets().size());
        for (Annotation widget : choice.getWidgets()) {
            // Compared by reference: join makes field widgets the same objects as the page
            // annotations.
            assertTrue(page.getAnnotations().stream().anyMatch(a -> a == widget));
            assertSame(choice, widget.getField());
            assertSame(page, widget.getPage());
            assertInstanceOf(AnnotationWidget.class, widget);
        }
        Field inner = document.findFieldById("group.inner");
        assertSame(document.findFieldById("group"), inner.getParent());
        // The widget's dictionary is the field's own PD widget dictionary.
        assertSame(inner.getPDWidgets().get(0).getCOSObject(), inner.getWidgets().get(0).getPDAnnotation().getCOSObject());
        assertNull(document.findFieldById("unknown"));
    }

    @Test
    void fillsFieldsAndSavesAsIncrement() throws IOException {
        Path path = TestPdfs.createForm(dir.resolve("form.pdf"));
        byte[] original = Files.readAllBytes(path);
        Document document = new Document(path);

        ((TextField) document.findFieldById("name")).setValue("Hong Gildong");
        ((CheckBox) document.findFieldById("agree")).setChecked(true);
        ((RadioButton) document.findFieldById("choice")).setValue("B");
        ((ComboBox) document.findFieldById("city")).setValue("Busan");
        document.applyToPDF(path, null);
        document.getPDDocument().close();

        byte[] saved = Files.readAllBytes(path);
        assertTrue(saved.length > original.length);
        // An incremental save keeps the original bytes as an unchanged prefix.
        assertArrayEquals(original, Arrays.copyOf(saved, original.length));
        try (PDDocument pdDocument = Loader.loadPDF(path.toFile())) {
            PDAcroForm pdAcroForm = pdDocument.getDocumentCatalog().getAcroForm();
            assertEquals("Hong Gildong", pdAcroForm.getField("name").getValueAsString());
            assertEquals("Yes", pdAcroForm.getField("agree").getValueAsString());
            assertEquals(COSName.getPDFName("Yes"), pdAcroForm.getField("agree").getWidgets().get(0).getAppearanceState());
            PDRadioButton choice = (PDRadioButton) pdAcroForm.getField("choice");
            assertEquals("B", choice.getValueAsString());
            // The first radio widget is off and the second shows the chosen B.
            assertEquals(List.of(COSName.Off, COSName.getPDFName("B")),
                    choice.getWidgets().stream().map(PDAnnotationWidget::getAppearanceState).collect(Collectors.toList()));
            assertEquals(List.of("Busan"), ((PDComboBox) pdAcroForm.getField("city")).getValue());
        }
    }

    @Test
    void failedSaveKeepsOriginalAndLeavesNoTempFile() throws IOException {
        Path path = TestPdfs.createForm(dir.resolve("form.pdf"));
        byte[] original = Files.readAllBytes(path);
        Document document = new Document(path);
        ((TextField) document.findFieldById("name")).setValue("changed");

        // The missing folder makes the temp file impossible to create.
        assertThrows(IOException.class, () -> document.applyToPDF(dir.resolve("missing").resolve("form.pdf"), null));

        assertArrayEquals(original, Files.readAllBytes(path));
        try (var files = Files.list(dir)) {
            // Only the original file remains, so no temp file was left behind.
            assertEquals(List.of(path), files.collect(Collectors.toList()));
        }

        // 같은 모델로 다시 저장하면 (PieceInfo 항목이 아직 간접 객체가 아니어도) 저장된다
        document.applyToPDF(path, null);
        document.getPDDocument().close();
        try (PDDocument pdDocument = Loader.loadPDF(path.toFile())) {
            assertEquals("changed", pdDocument.getDocumentCatalog().getAcroForm().getField("name").getValueAsString());
        }
    }

    @Test
    void embedsRegisteredFontAndUsesItInTextField() throws IOException {
        Path fontPath = dir.resolve("LiberationSans-Regular.ttf");
        try (InputStream inputStream = PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
            Files.copy(inputStream, fontPath);
        }
        Path path = TestPdfs.createForm(dir.resolve("form.pdf"));
        // The font map is static, so the entry is removed in finally to keep other tests
        // unaffected.
        Document.getFontMap().put("LiberationSans", fontPath);
        try {
            Document document = new Document(path);
            TextField name = (TextField) document.findFieldById("name");
            name.setFontName("LiberationSans");
            name.setValue("Font");
            document.applyToPDF(path, null);
            document.getPDDocument().close();
        } finally {
            Document.getFontMap().remove("LiberationSans");
        }

        try (PDDocument pdDocument = Loader.loadPDF(path.toFile())) {
            PDAcroForm pdAcroForm = pdDocument.getDocumentCatalog().getAcroForm();
            assertInstanceOf(PDType0Font.class, pdAcroForm.getDefaultResources().getFont(COSName.getPDFName("LiberationSans")));
            var name = (org.apache.pdfbox.pdmodel.interactive.form.PDTextField) pdAcroForm.getField("name");
            assertTrue(name.getDefaultAppearance().startsWith("/LiberationSans "));
            PDAppearanceStream appearance = name.getWidgets().get(0).getNormalAppearanceStream();
            assertTrue(appearance.getResources().getFont(COSName.getPDFName("LiberationSans")) != null);
        }
    }

    @Test
    void addsMovesAndDeletesAnnotations() throws IOException {
        Path path = TestPdfs.createForm(dir.resolve("form.pdf"));
        Path cachePath = dir.resolve("cache");
        Document document = new Document(path);
        Page page = document.getDocumentCatalog().getPages().get(0);

        AnnotationInk ink = new AnnotationInk();
        ink.setAnnotationName("ink-1");
        // The index equals the current size, so the annotation is appended.
        ink.setAnnotationIndex(page.getAnnotations().size());
        ink.setRectangle(new Rectangle(100F, 100F, 100F, 50F));
        // Points are offsets from the rectangle's top-left corner, with y pointing down. For
        // Rectangle(100,100,100,50), (10,10) becomes (110, 150−10=140).
        ink.setInkList(List.of(List.of(0d, 0d, 10d, 10d), List.of(20d, 20d, 30d, 40d)));
        ink.setStatus(Annotation.Status.NEW);
        page.getAnnotations().add(ink);

        AnnotationRubberStamp stamp = new AnnotationRubberStamp();
        stamp.setAnnotationName("stamp-1");
        stamp.setAnnotationIndex(page.getAnnotations().size());
        // Dock BOTTOM must survive a reopen (checked at the end).
        stamp.setDock(Annotation.Dock.BOTTOM);
        stamp.setRectangle(new Rectangle(200F, 200F, 40F, 20F));
        stamp.setNewImageByteArray(TestPdfs.png(40, 20));
        stamp.setStatus(Annotation.Status.NEW);
        page.getAnnotations().add(stamp);

        Annotation note1 = find(page, "note-1");
        note1.setRectangle(new Rectangle(400F, 400F, 30F, 30F));
        note1.setStatus(Annotation.Status.UPDATE);
        find(page, "note-2").setStatus(Annotation.Status.DELETE);

        document.applyToPDF(path, cachePath);
        document.getPDDocument().close();

        assertTrue(Files.exists(Document.getAnnotationRenderImagePath(cachePath,
                stamp.getObjectKey().getNumber(), stamp.getObjectKey().getGeneration(), 2.0F)));
        try (PDDocument pdDocument = Loader.loadPDF(path.toFile())) {
            List<PDAnnotation> annotations = pdDocument.getPage(0).getAnnotations();
            // Six unnamed originals, then note-1. note-2 is removed and the two new annotations
            // follow.
            assertEquals(Arrays.asList(null, null, null, null, null, null, "note-1", "ink-1", "stamp-1"),
                    annotations.stream().map(PDAnnotation::getAnnotationName).collect(Collectors.toList()));
            // Rectangle(400,400,30,30) is x, y, width, height, giving [400,400,430,430].
            assertEquals("[400.0,400.0,430.0,430.0]", annotations.get(6).getRectangle().toString());
            float[][] inkList = ((PDAnnotationInk) annotations.get(7)).getInkList();
            assertArrayEquals(new float[] {100, 150, 110, 140}, inkList[0]);
            assertArrayEquals(new float[] {120, 130, 130, 110}, inkList[1]);
            PDAppearanceStream stampAppearance = annotations.get(8).getNormalAppearanceStream();
            assertTrue(stampAppearance.getResources().getXObjectNames().iterator().hasNext());
            String content = new String(stampAppearance.getContentStream().toByteArray(), StandardCharsets.ISO_8859_1);
            // The 40x20 image is scaled to the rectangle's 40 by 20 size.
            assertTrue(content.contains("40.0 0 0 20.0 0.0 0.0 cm /img"), content);
        }

        // 삭제된 note-2 의 인덱스 뒤의 어노테이션도 다시 열면 제 이름과 Dock 을 가진다
        Document reopened = new Document(path);
        List<Annotation> reopenedAnnotations = reopened.getDocumentCatalog().getPages().get(0).getAnnotations();
        assertEquals(Arrays.asList(null, null, null, null, null, null, "note-1", "ink-1", "stamp-1"),
                reopenedAnnotations.stream().map(Annotation::getAnnotationName).collect(Collectors.toList()));
        // ink keeps the default NONE; stamp keeps BOTTOM.
        assertEquals(List.of(Annotation.Dock.NONE, Annotation.Dock.BOTTOM),
                reopenedAnnotations.subList(7, 9).stream().map(Annotation::getDock).collect(Collectors.toList()));
        reopened.getPDDocument().close();
    }

    /** 새 텍스트 필드 added(상태 NEW)를 새 위젯과 함께 첫 페이지 끝에 넣습니다. */
    private static void addTextField(Document document) {
        Page page = document.getDocumentCatalog().getPages().get(0);
        TextField field = new TextField();
        field.setStatus(Field.Status.NEW);
        field.setId("added");
        field.setPartialName("added");
        field.setFullyQualifiedName("added");
        field.setFontName("Helv");
        field.setFontSize(10);
        field.setValue("new value");
        // Rectangle(50,450,150,20) becomes [50,450,200,470].
        addWidget(field, page, "added-widget", new Rectangle(50F, 450F, 150F, 20F));
        document.getDocumentCatalog().getAcroForm().getFields().add(field);
    }

    /** 새 위젯(상태 NEW)을 필드와 페이지 끝에 넣습니다. */
    private static void addWidget(Field field, Page page, String annotationName, Rectangle rectangle) {
        AnnotationWidget widget = new AnnotationWidget();
        widget.setAnnotationName(annotationName);
        widget.setAnnotationIndex(page.getAnnotations().size());
        widget.setRectangle(rectangle);
        widget.setStatus(Annotation.Status.NEW);
        field.getWidgets().add(widget);
        page.getAnnotations().add(widget);
    }

    @Test
    void addsNewTextFieldWithWidget() throws IOException {
        Path path = TestPdfs.createForm(dir.resolve("form.pdf"));
        Document document = new Document(path);
        addTextField(document);

        // 필드 사전에 위젯이 합쳐진 기존 필드 name 에 두 번째 위젯을 더한다
        Field name = document.findFieldById("name");
        addWidget(name, document.getDocumentCatalog().getPages().get(1), "name-widget-2", new Rectangle(50F, 700F, 200F, 20F));

        document.applyToPDF(path, null);
        document.getPDDocument().close();

        try (PDDocument pdDocument = Loader.loadPDF(path.toFile())) {
            var pdField = pdDocument.getDocumentCatalog().getAcroForm().getField("added");
            assertEquals("new value", pdField.getValueAsString());
            PDPage pdPage = pdDocument.getPage(0);
            PDAnnotation pdWidget = pdPage.getAnnotations().get(pdPage.getAnnotations().size() - 1);
            assertEquals("added-widget", pdWidget.getAnnotationName());
            // The new field's only widget is the annotation appended to page 0.
            assertEquals(pdField.getWidgets().get(0).getCOSObject(), pdWidget.getCOSObject());

            List<PDAnnotationWidget> nameWidgets = pdDocument.getDocumentCatalog().getAcroForm().getField("name").getWidgets();
            // The new widget's Rectangle(50,700,200,20) gives [50,700,250,720]. The moved original
            // widget is expected at the same rectangle.
            assertEquals(List.of("[50.0,700.0,250.0,720.0]", "[50.0,700.0,250.0,720.0]"),
                    nameWidgets.stream().map(w -> w.getRectangle().toString()).collect(Collectors.toList()));
            // The moved widget keeps slot 0 on page 0, and the new one is the first annotation on
            // page 1.
            assertEquals(nameWidgets.get(0).getCOSObject(), pdPage.getAnnotations().get(0).getCOSObject());
            assertEquals(nameWidgets.get(1).getCOSObject(), pdDocument.getPage(1).getAnnotations().get(0).getCOSObject());
        }
    }

    @Test
    void reattachedModelWritesOnlyWhatChanged() throws Exception {
        Path path = TestPdfs.createForm(dir.resolve("form.pdf"));
        Document document = new Document(path);
        document.getDocumentCatalog().getPages().get(1).getAnnotations().add(PieceInfoTest.ink("ink-a", 0));
        document.applyToPDF(path, null);
        document.getPDDocument().close();
        // The first save's length marks where the second increment starts.
        long savedLength = Files.size(path);

        // Reattached to a fresh load. Unchanged objects must stay out of the next increment.
        document.setPDDocument(Loader.loadPDF(path.toFile()));
        ((TextField) document.findFieldById("group.inner")).setValue("reattached");
        document.applyToPDF(path, null);
        document.getPDDocument().close();

        byte[] saved = Files.readAllBytes(path);
        // ISO-8859-1 maps each byte to one char, so byte offsets equal string offsets.
        String increment = new String(saved, (int) savedLength, saved.length - (int) savedLength, StandardCharsets.ISO_8859_1);
        assertTrue(increment.contains("(reattached)"), increment);
        // Unchanged fields are not rewritten.
        assertFalse(increment.contains("(city)"), increment);
        assertFalse(increment.contains("(name)"), increment);
        try (PDDocument pdDocument = Loader.loadPDF(path.toFile())) {
            assertEquals("reattached", pdDocument.getDocumentCatalog().getAcroForm().getField("group.inner").getValueAsString());
            // The ink added in the first save is still the only annotation on page 1.
            assertEquals(1, pdDocument.getPage(1).getAnnotations().size());
        }
    }

    @Test
    void modelRestoredFromJsonAttachesToReopenedFile() throws Exception {
        Path path = TestPdfs.createForm(dir.resolve("form.pdf"));
        Document document = new Document(path);
        addTextField(document);
        PieceInfoTest.addSignatureField(document, null, "sign1", SignatureField.SubType.STAMP, new int[] {0}, new Annotation.Dock[] {Annotation.Dock.NONE});
        document.applyToPDF(path, null);
        // Serialized after saving, so object keys are already set.
        String json = new ObjectMapper().writeValueAsString(document);
        document.getPDDocument().close();

        assertTrue(json.contains("\"fieldType\":\"RadioButton\""), json);
        assertTrue(json.contains("\"subType\":\"Widget\""), json);
        assertFalse(json.contains("cosObject"), json);
        // PDFBox objects stay out of the JSON through @JsonIgnore.
        assertFalse(json.toLowerCase().contains("pdfield"), json);

        Document restored = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(json, Document.class);
        // The object key survives the JSON round trip.
        assertEquals(document.findFieldById("name").getObjectKey(), restored.findFieldById("name").getObjectKey());
        restored.setPDDocument(Loader.loadPDF(path.toFile()));
        ((TextField) restored.findFieldById("name")).setValue("from json");
        Annotation stampWidget = restored.findFieldById("sign1").getWidgets().get(0);
        // The unsigned stamp's widget is reinserted into the page list on reattach.
        assertTrue(restored.getDocumentCatalog().getPages().get(0).getAnnotations().contains(stampWidget));
        assertEquals("sign1-widget-0", stampWidget.getPDAnnotation().getAnnotationName());
        restored.applyToPDF(path, null);
        restored.getPDDocument().close();

        try (PDDocument pdDocument = Loader.loadPDF(path.toFile())) {
            PDAcroForm pdAcroForm = pdDocument.getDocumentCatalog().getAcroForm();
            // "added" follows the original top-level fields. The unsigned sign1 is not in /Fields.
            assertEquals(List.of("name", "agree", "choice", "city", "group", "added"),
                    pdAcroForm.getFields().stream().map(PDField::getPartialName).collect(Collectors.toList()));
            assertEquals("from json", pdAcroForm.getField("name").getValueAsString());
            assertEquals("new value", pdAcroForm.getField("added").getValueAsString());
        }
        Document reopened = new Document(path);
        SignatureField reopenedStamp = (SignatureField) reopened.findFieldById("sign1");
        assertEquals(SignatureField.SubType.STAMP, reopenedStamp.getSubType());
        assertEquals("sign1-widget-0", reopenedStamp.getWidgets().get(0).getAnnotationName());
        // The stored widget rectangle is read back from the file.
        assertEquals("[300.0,100.0,380.0,140.0]", reopenedStamp.getWidgets().get(0).getPDAnnotation().getRectangle().toString());
        reopened.getPDDocument().close();
    }

    private static Annotation find(Page page, String annotationName) {
        return page.getAnnotations().stream().filter(a -> annotationName.equals(a.getAnnotationName())).findFirst().orElseThrow();
    }
}
