import java.nio.file.Path;

import kr.co.ixvetor.coredocs.pdf.Document;
import kr.co.ixvetor.coredocs.pdf.Page;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.Annotation;
import kr.co.ixvetor.coredocs.pdf.interactive.form.CheckBox;
import kr.co.ixvetor.coredocs.pdf.interactive.form.Field;
import kr.co.ixvetor.coredocs.pdf.interactive.form.TextField;

/**
 * 예제: PDF 를 열어 페이지, 어노테이션, 필드를 출력하고, 첫 텍스트 필드에 값을 넣거나 첫 체크 박스를 체크한 뒤
 * 두 번째 경로에 증분 업데이트로 저장합니다.
 * 사용법: FillForm input.pdf output.pdf
 */
public class FillForm {
    public static void main(String[] args) throws Exception {
        Path input = Path.of(args[0]);
        Path output = Path.of(args[1]);
        Document document = new Document(input);
        for (Page page : document.getDocumentCatalog().getPages()) {
            System.out.printf("page %d: %s%n", page.getPageIndex(), page.getMediaBox());
            for (Annotation annotation : page.getAnnotations())
                System.out.printf("  annotation %s %s%n", annotation.getSubType(), annotation.getAnnotationName());
        }

        TextField firstTextField = null;
        CheckBox firstCheckBox = null;
        for (Field field : document.getDocumentCatalog().getAcroForm().getFieldTree()) {
            System.out.printf("field %s %s = %s%n", field.getFieldType(), field.getFullyQualifiedName(), field.getValue());
            if (firstTextField == null && field instanceof TextField textField)
                firstTextField = textField;
            if (firstCheckBox == null && field instanceof CheckBox checkBox)
                firstCheckBox = checkBox;
        }

        if (firstTextField != null) {
            firstTextField.setValue("CoreDocs PDF");
            System.out.printf("set %s = CoreDocs PDF%n", firstTextField.getFullyQualifiedName());
        } else if (firstCheckBox != null) {
            firstCheckBox.setChecked(true);
            System.out.printf("checked %s%n", firstCheckBox.getFullyQualifiedName());
        }

        document.applyToPDF(output, null);
        document.getPDDocument().close();
        System.out.printf("saved %s%n", output);
    }
}
