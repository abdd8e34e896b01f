package kr.co.ixvetor.coredocs.pdf;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.co.ixvetor.coredocs.pdf.interactive.annotation.Annotation;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

@Slf4j
@NoArgsConstructor
public class Page extends PDFBase {
    /**
     * _pageIndex is stored as given and is also used in the failure log.
     */
    public Page(int _pageIndex, PDPage _pdPage) {
        super(_pdPage);

        pdPage = _pdPage;
        try {
            pdAnnotations = _pdPage.getAnnotations();
        } catch (IOException e) {
            log.error("{} 페이지의 Annotations를 가져오지 못 하였습니다.", _pageIndex, e);
        }

        pageIndex = _pageIndex;
        mediaBox = new Rectangle(pdPage.getMediaBox());

        // Each annotation's index is its position in the list returned by PDPage.getAnnotations().
        for (int i = 0; i < pdAnnotations.size(); i++) {
            PDAnnotation pdAnnotation = pdAnnotations.get(i);
            Annotation annotation = Annotation.createAnnotation(pdAnnotation);
            annotation.setAnnotationIndex(i);
            annotations.add(annotation);
        }

        // Reading the page must not mark it as changed. Clearing the flag keeps saveIncremental
        // from writing an unmodified page.
        pdPage.getCOSObject().setNeedToBeUpdated(false);
    }

    @Override
    public String toString() {
        return String.format("Page(%s, %s)", super.toString(), pageIndex);
    }

    @Getter
    @Setter
    private List<Annotation> annotations = new ArrayList<>();

    @Getter
    @Setter
    private Rectangle mediaBox = null;

    @Getter
    @Setter
    private int pageIndex = -1;
    private List<PDAnnotation> pdAnnotations;
    private PDPage pdPage;

    @JsonIgnore
    public List<PDAnnotation> getPDAnnotations() {
        return pdAnnotations;
    }

    @JsonIgnore
    public PDPage getPDPage() {
        return pdPage;
    }

    @JsonIgnore
    public void setPDPage(PDPage pdPage) {
        setPDPage(pdPage, true);
    }

    /**
     * Rebinds to a newly loaded PDPage and matches each PDAnnotation to an existing Annotation
     * with Annotation.equals. With resetNeedToBeUpdated false, the update flags are left as they
     * are.
     */
    @JsonIgnore
    public void setPDPage(PDPage pdPage, boolean resetNeedToBeUpdated) {
        this.pdPage = pdPage;

        try {
            this.pdAnnotations = pdPage.getAnnotations();
        } catch (IOException e) {
            log.error("페이지의 Annotations를 가져오지 못 하였습니다.", e);
        }

        // The nested scan costs annotations × PD annotations per page.
        for (PDAnnotation pdAnnotation : getPDAnnotations()) {
            boolean bFound = false;
            for (Annotation annotation : getAnnotations()) {
                if (annotation.equals(pdAnnotation)) {
                    annotation.setPDAnnotation(pdAnnotation, resetNeedToBeUpdated);
                    bFound = true;
                    break;
                }
            }

            // PDAnnotations without a matching Annotation are also cleared, so an incremental save
            // does not write them.
            if (!bFound && resetNeedToBeUpdated)
                pdAnnotation.getCOSObject().setNeedToBeUpdated(false);
        }

        if (resetNeedToBeUpdated == false)
            return;

        this.pdPage.getCOSObject().setNeedToBeUpdated(false);
    }
}
