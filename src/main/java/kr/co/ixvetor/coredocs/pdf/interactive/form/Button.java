/*
 * Base for button fields, recording the names that put a button in its on state. The constructor
 * takes these from the field's export values, or from its widgets' appearance names when there are
 * none, and then copies the field's current value.
 */
package kr.co.ixvetor.coredocs.pdf.interactive.form;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.co.ixvetor.coredocs.pdf.helper.PDFBoxHelper;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;

@Slf4j
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public abstract class Button extends TerminalField {

    public Button(PDButton pdButton) {
        super(pdButton);

        // The LinkedHashSet drops duplicates across widgets and keeps first-seen order. For
        // example, two widgets whose normal appearances are {Off, Yes} and {Off, Yes} give [Yes].
        Set<String> onValues = new LinkedHashSet<>();

        List<String> exportValues = pdButton.getExportValues();
        if (exportValues.isEmpty()) {
            // export 값이 없으면 위젯의 Normal Appearance 이름 중 Off가 아닌 것을 On 값으로 사용
            for (PDAnnotationWidget pdAnnotation : pdWidgets) {
                // A widget with no appearance dictionary adds nothing. If no widget has one,
                // onValues ends up empty.
                if (pdAnnotation.getAppearance() == null) continue;

                Map<COSName, PDAppearanceStream> pdSubDictionaryMap = PDFBoxHelper.getSubDictionary(pdAnnotation.getAppearance().getNormalAppearance());

                for (COSName cosName : pdSubDictionaryMap.keySet()) {
                    if (COSName.Off.equals(cosName)) continue;

                    onValues.add(cosName.getName());
                }
            }
        } else {
            // Export values are taken in their listed order, with repeats removed by the set.
            onValues.addAll(exportValues);
        }

        this.onValues = new ArrayList<>(onValues);

        this.value = pdButton.getValue();
    }

    @Getter
    @Setter
    private List<String> onValues;
}
