package kr.co.ixvetor.coredocs.pdf;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import kr.co.ixvetor.coredocs.pdf.interactive.form.Field;
import kr.co.ixvetor.coredocs.pdf.interactive.form.NonTerminalField;
import kr.co.ixvetor.coredocs.pdf.interactive.form.TextField;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.fontbox.util.BoundingBox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelRulesTest {
    @TempDir
    Path dir;

    @Test
    void rectangleRoundTripIsExact() {
        // Round-tripping through Rectangle must reproduce the PDRectangle string exactly. The
        // cases cover tiny, negative and large coordinates, where float arithmetic could drift.
        for (PDRectangle pdRectangle : List.of(new PDRectangle(0.1F, 0.2F, 0.6F, 0.7F),
                new PDRectangle(new BoundingBox(-123.456F, 7.77F, 1.0E-3F, 842.123F)),
                new PDRectangle(new BoundingBox(33.3F, 100000.7F, 66.7F, 100001.1F)))) {
            assertEquals(pdRectangle.toString(), new Rectangle(pdRectangle).toPDRectangle().toString());
        }
        // Rectangle takes x, y, width and height. So 10, 20, 30, 40 becomes the corners [10,20]
        // and [10+30,20+40] = [40,60].
        assertEquals("[10.0,20.0,40.0,60.0]", new Rectangle(10F, 20F, 30F, 40F).toPDRectangle().toString());
    }

    @Test
    void fieldTreeOfNonTerminalFieldWalksItsSubtreeOnly() throws IOException {
        Document document = new Document(TestPdfs.createForm(dir.resolve("form.pdf")));
        NonTerminalField group = (NonTerminalField) document.findFieldById("group");
        NonTerminalField sub = new NonTerminalField();
        sub.setId("group.sub");
        // The null child must be skipped. The result lists only descendants of group, depth-first,
        // and excludes group itself.
        group.getChildren().add(null);
        group.getChildren().add(sub);
        TextField leaf = new TextField();
        leaf.setId("group.sub.leaf");
        sub.getChildren().add(leaf);
        document.getPDDocument().close();

        assertEquals(List.of("group.inner", "group.sub", "group.sub.leaf"),
                group.getFieldTree().stream().map(Field::getId).collect(Collectors.toList()));
    }

    @Test
    void deleteTempFileOnMissingFileDoesNothing() {
        assertDoesNotThrow(() -> Document.deleteTempFile(dir.resolve("missing.tmp")));
    }
}
