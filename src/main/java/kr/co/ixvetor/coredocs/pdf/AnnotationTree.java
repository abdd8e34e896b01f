package kr.co.ixvetor.coredocs.pdf;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import kr.co.ixvetor.coredocs.pdf.interactive.annotation.Annotation;

/**
 * 페이지별 <code>Annotation</code>이 누락됨 없이
 * iterating 가능한 <code>AnnotationTree</code>
 */
public class AnnotationTree implements Iterable<Annotation> {
    private final DocumentCatalog documentCatalog;

    public AnnotationTree(DocumentCatalog _documentCatalog) {
        this.documentCatalog = _documentCatalog;
    }

    @Override
    public Iterator<Annotation> iterator() {
        // Each call returns a fresh iterator that starts at page 0, so the tree can be walked more
        // than once.
        return new AnnotationIterator(documentCatalog);
    }

    @Override
    public Spliterator<Annotation> spliterator() {
        // NONNULL holds because the iterator skips null annotations. ORDERED reflects page order,
        // then position within each page's list.
        return Spliterators.spliteratorUnknownSize(iterator(),
                Spliterator.ORDERED | Spliterator.NONNULL);
    }

    public Stream<Annotation> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    /**
     * 페이지 순서대로 null 이 아닌 Annotation 을 순회합니다.
     * next() 및 hasNext() 호출 시마다 페이지 및 Annotation 목록을 다시 조회하여 null 여부를 확인합니다.
     */
    private static final class AnnotationIterator implements Iterator<Annotation> {
        private final DocumentCatalog documentCatalog;
        /**
         * The cursor marks the next candidate. advance() leaves it on a non-null annotation, and
         * next() moves it one past.
         */
        private int pageIndex;
        private int annotationIndex;

        private AnnotationIterator(DocumentCatalog _documentCatalog) {
            documentCatalog = _documentCatalog;
        }

        @Override
        public boolean hasNext() {
            // advance() stays put when the cursor is already on a non-null annotation, so repeated
            // hasNext() calls never skip an element.
            return advance();
        }

        @Override
        public Annotation next() {
            if (!advance())
                throw new NoSuchElementException("No more elements in the AnnotationTree iterator.");

            Annotation annotation = getAnnotations(pageIndex).get(annotationIndex);
            annotationIndex++;
            return annotation;
        }

        /**
         * null이 아닌 Annotation 객체가 나올때까지 Annotation index 를 증가 시킵니다.
         * Annotation index가 Annotation 개수보다 커지거나 같은 경우 page index 를 증가 시키며,
         * Annotation index 값은 0으로 초기화합니다.
         *
         * @return 다음 Annotation 이 있으면 true
         */
        private boolean advance() {
            // Pages and annotation lists are re-read on every call, so changes made between calls
            // are seen. A list that shrinks below the cursor just ends that loop.
            List<Page> pages = getPages();
            for (; pageIndex < pages.size(); pageIndex++) {
                List<Annotation> annotations = getAnnotations(pageIndex);
                for ( ; annotationIndex < annotations.size(); annotationIndex++) {
                    if (annotations.get(annotationIndex) != null)
                        return true;
                }

                // Reset only once a page is used up, so a resumed scan continues mid-page.
                annotationIndex = 0;
            }
            return false;
        }

        private List<Page> getPages() {
            // A missing catalog, page list, page or annotation list counts as empty instead of
            // throwing.
            if (documentCatalog == null)
                return Collections.emptyList();

            List<Page> pages = documentCatalog.getPages();
            if (pages == null)
                return Collections.emptyList();
            else
                return pages;
        }

        private List<Annotation> getAnnotations(int pageIndex) {
            Page page = getPages().get(pageIndex);
            if (page == null)
                return Collections.emptyList();

            List<Annotation> annotations = page.getAnnotations();
            if (annotations == null)
                return Collections.emptyList();
            else
                return annotations;
        }
    }
}
