package kr.co.ixvetor.coredocs.pdf.interactive.form;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * 하위 필드까지 누락됨 없이 깊이 우선으로 iterating 가능한 <code>FieldTree</code>
 */
public class FieldTree implements Iterable<Field> {
    private final Supplier<List<Field>> fieldsSupplier;

    public FieldTree(AcroForm _acroForm) {
        this.fieldsSupplier = _acroForm::getFields;
    }

    public FieldTree(NonTerminalField _nonTerminalField) {
        this.fieldsSupplier = _nonTerminalField::getChildren;
    }

    @Override
    public Iterator<Field> iterator() {
        return new FieldIterator(fieldsSupplier);
    }

    @Override
    public Spliterator<Field> spliterator() {
        return Spliterators.spliteratorUnknownSize(iterator(),
                Spliterator.ORDERED | Spliterator.NONNULL);
    }

    public Stream<Field> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    /**
     * NonTerminalField 를 먼저, 그 다음 하위 필드를 순회합니다.
     * next() 및 hasNext() 호출 시마다 필드 목록을 다시 조회하여 null 여부를 확인합니다.
     */
    private static final class FieldIterator implements Iterator<Field> {
        private final Deque<Level> levels = new ArrayDeque<>();

        private FieldIterator(Supplier<List<Field>> _fieldsSupplier) {
            levels.push(new Level(_fieldsSupplier));
        }

        @Override
        public boolean hasNext() {
            return advance();
        }

        @Override
        public Field next() {
            if (!advance())
                throw new NoSuchElementException("No more elements in the FieldTree iterator.");

            Level level = levels.peek();
            Field field = level.getFields().get(level.index);
            level.index++;
            if (field instanceof NonTerminalField nonTerminalField)
                levels.push(new Level(nonTerminalField::getChildren));
            return field;
        }

        /**
         * null이 아닌 Field 가 나올때까지 index 를 증가 시키며, 하위 목록이 끝나면 상위 목록으로 돌아갑니다.
         *
         * @return 다음 Field 가 있으면 true
         */
        private boolean advance() {
            while (!levels.isEmpty()) {
                Level level = levels.peek();
                List<Field> fields = level.getFields();
                for (; level.index < fields.size(); level.index++) {
                    if (fields.get(level.index) != null)
                        return true;
                }
                levels.pop();
            }
            return false;
        }
    }

    private static final class Level {
        private final Supplier<List<Field>> fieldsSupplier;
        private int index;

        private Level(Supplier<List<Field>> _fieldsSupplier) {
            fieldsSupplier = _fieldsSupplier;
        }

        private List<Field> getFields() {
            List<Field> fields = fieldsSupplier.get();
            return fields == null ? Collections.emptyList() : fields;
        }
    }
}
