package kr.co.ixvetor.coredocs.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import kr.co.ixvetor.coredocs.pdf.interactive.annotation.Annotation;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.AnnotationInk;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.AnnotationRubberStamp;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.AnnotationWidget;
import kr.co.ixvetor.coredocs.pdf.interactive.form.NonTerminalField;
import kr.co.ixvetor.coredocs.pdf.interactive.form.SignatureField;
import kr.co.ixvetor.coredocs.pdf.interactive.form.TextField;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PieceInfoTest {
    @TempDir
    Path dir;

    /** 새 서명 필드(상태 NEW)를 위젯과 함께 모델에 넣습니다. 위젯은 페이지 목록의 index 위치에 들어갑니다. */
    static SignatureField addSignatureField(Document document, NonTerminalField parent, String partialName, SignatureField.SubType subType,
            int[] pageIndices, Annotation.Dock[] docks) {
        SignatureField field = new SignatureField();
        // Fully qualified names chain with dots. For example, parent "group" plus partial "cross"
        // gives "group.cross".
        String fullyQualifiedName = parent == null ? partialName : parent.getFullyQualifiedName() + "." + partialName;
        field.setStatus(SignatureField.Status.NEW);
        field.setId(fullyQualifiedName);
        field.setPartialName(partialName);
        field.setFullyQualifiedName(fullyQualifiedName);
        field.setSubType(subType);
        // The docks array needs at least as many entries as pageIndices, one dock per widget.
        for (int i = 0; i < pageIndices.length; i++) {
            List<Annotation> annotations = document.getDocumentCatalog().getPages().get(pageIndices[i]).getAnnotations();
            AnnotationWidget widget = new AnnotationWidget();
            widget.setAnnotationName(partialName + "-widget-" + i);
            // The index is taken from the list size before the add, so it equals the widget's
            // position on that page.
            widget.setAnnotationIndex(annotations.size());
            // Widgets are stacked 60 apart so they do not overlap. The second widget sits at y
            // 160.
            widget.setRectangle(new Rectangle(300F, 100F + 60F * i, 80F, 40F));
            widget.setDock(docks[i]);
            widget.setStatus(Annotation.Status.NEW);
            field.getWidgets().add(widget);
            annotations.add(widget);
        }
        // A top-level field goes into the AcroForm field list. A child field is reachable only
        // through its parent.
        if (parent == null)
            document.getDocumentCatalog().getAcroForm().getFields().add(field);
        else
            parent.getChildren().add(field);
        return field;
    }

    static AnnotationInk ink(String name, int annotationIndex) {
        AnnotationInk ink = new AnnotationInk();
        ink.setAnnotationName(name);
        ink.setAnnotationIndex(annotationIndex);
        // The y position moves 100 per index, so inks on one page do not overlap.
        ink.setRectangle(new Rectangle(50F, 50F + annotationIndex * 100F, 50F, 50F));
        ink.setInkList(List.of(List.of(0d, 0d, 50d, 50d)));
        ink.setStatus(Annotation.Status.NEW);
        return ink;
    }

    private static String pieceInfo(Path path) throws Exception {
        try (PDDocument pdDocument = Loader.loadPDF(path.toFile())) {
            return pdDocument.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PIECE_INFO).toString();
        }
    }

    @Test
    void reopenRestoresWhatTheLibraryStored() throws Exception {
        Path path = TestPdfs.createForm(dir.resolve("form.pdf"));
        Document document = new Document(path);
        NonTerminalField group = (NonTerminalField) document.findFieldById("group");
        group.setMappingName("group-mapping");
        TextField inner = (TextField) document.findFieldById("group.inner");
        inner.setFormat(TextField.Format.DATE);
        inner.setThousandSeparator(false);

        // Add order fixes the page 1 indices: ink-a 0, the sign1 widget 1 (list size), ink-b 2
        // (given explicitly), and the cross widget 3 (list size). Reordering these lines changes
        // the expected lists below.
        List<Annotation> page1 = document.getDocumentCatalog().getPages().get(1).getAnnotations();
        page1.add(ink("ink-a", 0));
        SignatureField digital = addSignatureField(document, null, "sign1", SignatureField.SubType.DIGITAL_SIGNATURE,
                new int[] {1}, new Annotation.Dock[] {Annotation.Dock.NONE});
        page1.add(ink("ink-b", 2));
        digital.setMappingName("sign-mapping");
        // The cross stamp has one widget on page 0 and one on page 1. Only the second one joins
        // the page 1 list checked below.
        SignatureField cross = addSignatureField(document, group, "cross", SignatureField.SubType.CROSS_PAGE_STAMP,
                new int[] {0, 1}, new Annotation.Dock[] {Annotation.Dock.TOP, Annotation.Dock.BOTTOM});
        cross.setCrossPagePosition(SignatureField.CrossPagePosition.TOP_AND_BOTTOM);
        // The document is saved back to the same path and closed before reopening, so the checks
        // read what was actually written.
        document.applyToPDF(path, null);
        document.getPDDocument().close();
        // This snapshot lets the unchanged re-save at the end prove the stored data is stable.
        String savedPieceInfo = pieceInfo(path);

        Document reopened = new Document(path);
        assertEquals("group-mapping", ((NonTerminalField) reopened.findFieldById("group")).getMappingName());
        TextField reopenedInner = (TextField) reopened.findFieldById("group.inner");
        assertEquals(TextField.Format.DATE, reopenedInner.getFormat());
        assertFalse(reopenedInner.isThousandSeparator());

        List<Annotation> reopenedPage1 = reopened.getDocumentCatalog().getPages().get(1).getAnnotations();
        assertEquals(List.of("ink-a", "sign1-widget-0", "ink-b", "cross-widget-1"),
                reopenedPage1.stream().map(Annotation::getAnnotationName).collect(Collectors.toList()));
        // Indices must come back as 0..3, matching each annotation's position, not just the names.
        assertEquals(List.of(0, 1, 2, 3), reopenedPage1.stream().map(Annotation::getAnnotationIndex).collect(Collectors.toList()));
        SignatureField reopenedDigital = (SignatureField) reopened.findFieldById("sign1");
        assertEquals(SignatureField.SubType.DIGITAL_SIGNATURE, reopenedDigital.getSubType());
        assertEquals("sign-mapping", reopenedDigital.getMappingName());
        assertFalse(reopenedDigital.isSigned());
        // The page's annotation and the field's widget must be the same object, with the back-link
        // set, not equal copies.
        assertSame(reopenedPage1.get(1), reopenedDigital.getWidgets().get(0));
        assertSame(reopenedDigital, reopenedPage1.get(1).getField());

        SignatureField reopenedCross = (SignatureField) reopened.findFieldById("group.cross");
        assertSame(reopened.findFieldById("group"), reopenedCross.getParent());
        assertEquals(SignatureField.SubType.CROSS_PAGE_STAMP, reopenedCross.getSubType());
        assertEquals(SignatureField.CrossPagePosition.TOP_AND_BOTTOM, reopenedCross.getCrossPagePosition());
        assertEquals(List.of(Annotation.Dock.TOP, Annotation.Dock.BOTTOM),
                reopenedCross.getWidgets().stream().map(Annotation::getDock).collect(Collectors.toList()));
        // Each widget's page index is rebuilt from the page that holds it.
        assertEquals(List.of(0, 1), reopenedCross.getWidgets().stream().map(Annotation::getPageIndex).collect(Collectors.toList()));

        reopened.applyToPDF(path, null);
        reopened.getPDDocument().close();
        // Saving a reopened document without edits must produce an identical PieceInfo dictionary.
        assertEquals(savedPieceInfo, pieceInfo(path));
    }

    @Test
    void signedStampFieldReopensWithItsRubberStamps() throws Exception {
        Path path = TestPdfs.createForm(dir.resolve("form.pdf"));
        Document document = new Document(path);
        addSignatureField(document, null, "stamp1", SignatureField.SubType.STAMP, new int[] {0}, new Annotation.Dock[] {Annotation.Dock.NONE});
        document.applyToPDF(path, null);
        document.getPDDocument().close();

        Document unsigned = new Document(path);
        SignatureField stamp = (SignatureField) unsigned.findFieldById("stamp1");
        // The stamp is given an image and signer details before sign() and the save.
        stamp.getWidgets().get(0).setNewImageByteArray(TestPdfs.png(80, 40));
        stamp.getSignature().setName("Hong Gildong");
        stamp.getSignature().setSignDate(Calendar.getInstance());
        stamp.sign();
        unsigned.applyToPDF(path, null);
        unsigned.getPDDocument().close();

        Document reopened = new Document(path);
        SignatureField signedStamp = (SignatureField) reopened.findFieldById("stamp1");
        assertTrue(signedStamp.isSigned());
        assertEquals(SignatureField.SubType.STAMP, signedStamp.getSubType());
        assertEquals("Hong Gildong", signedStamp.getSignature().getName());
        assertEquals(1, signedStamp.getWidgets().size());
        // Once signed, the stamp's widget reopens as a rubber stamp annotation. It keeps its name
        // and stays on page 0.
        AnnotationRubberStamp rubberStamp = assertInstanceOf(AnnotationRubberStamp.class, signedStamp.getWidgets().get(0));
        assertEquals("stamp1-widget-0", rubberStamp.getAnnotationName());
        assertTrue(rubberStamp.isHasImage());
        assertTrue(reopened.getDocumentCatalog().getPages().get(0).getAnnotations().contains(rubberStamp));
        reopened.getPDDocument().close();
    }

    @Test
    void fieldSignedByPDFBoxStaysSignedAndValid() throws Exception {
        Path path = TestPdfs.createForm(dir.resolve("form.pdf"));
        TestKeys keys = new TestKeys("CN=Test CA,O=CoreDocs Test", null);
        // The field is signed directly with PDFBox, outside this library, to check that the
        // library reads and keeps a foreign signature.
        try (PDDocument pdDocument = Loader.loadPDF(path.toFile())) {
            PDSignature pdSignature = new PDSignature();
            pdSignature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            pdSignature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            pdSignature.setSignDate(Calendar.getInstance());
            pdDocument.addSignature(pdSignature, content -> {
                try {
                    return keys.sign(IOUtils.toByteArray(content), false).getEncoded();
                } catch (Exception e) {
                    // The signing callback may only throw IOException, so other failures are
                    // wrapped.
                    throw new java.io.IOException(e);
                }
            });
            // The loaded file is still open here, so the incremental save goes to a separate file.
            // That file replaces the original after closing.
            try (OutputStream outputStream = Files.newOutputStream(dir.resolve("signed.pdf"))) {
                pdDocument.saveIncremental(outputStream);
            }
        }
        Files.move(dir.resolve("signed.pdf"), path, java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        Document document = new Document(path);
        SignatureField signatureField = (SignatureField) document.getDocumentCatalog().getAcroForm().getFieldTree().stream()
                .filter(SignatureField.class::isInstance).findFirst().orElseThrow();
        assertTrue(signatureField.isSigned());
        ((TextField) document.findFieldById("name")).setValue("after signing");
        // Editing another field and saving must not disturb the bytes the existing signature
        // covers.
        document.applyToPDF(path, null);
        document.getPDDocument().close();

        byte[] saved = Files.readAllBytes(path);
        try (PDDocument pdDocument = Loader.loadPDF(saved)) {
            var pdField = pdDocument.getDocumentCatalog().getAcroForm().getField(signatureField.getFullyQualifiedName());
            // The signed field must still be a signature field after the library rewrites the
            // form.
            assertEquals("Sig", pdField.getFieldType());
            assertEquals("after signing", pdDocument.getDocumentCatalog().getAcroForm().getField("name").getValueAsString());
            // Verification over the saved bytes shows the signature still matches its signed range
            // after the later save.
            assertTrue(TestKeys.verifies(saved, pdDocument.getSignatureDictionaries().get(0)));
        }
    }
}
