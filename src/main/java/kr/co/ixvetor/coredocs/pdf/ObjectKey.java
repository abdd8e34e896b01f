package kr.co.ixvetor.coredocs.pdf;

import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.pdmodel.common.COSObjectable;

/**
 * Lombok generates no equals, hashCode or toString here because they are written out below.
 */
@Data
@NoArgsConstructor
public class ObjectKey {
    private long number;
    private int generation;

    /**
     * COSObjectKey 의 number 및 generation 값으로 ObjectKey 를 생성합니다.
     *
     * @param cosObjectKey  number 및 generation 값을 가져오기 위한 COSObjectKey 객체
     * @see COSObjectKey#getNumber()
     * @see COSObjectKey#getGeneration()
     */
    public ObjectKey(COSObjectKey cosObjectKey) {
        this.number = cosObjectKey.getNumber();
        this.generation = cosObjectKey.getGeneration();
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the (number, generation) pair. The PDFBox and PDFBase forms compare the same
        // pair, so key 12 0 equals a COSObjectKey 12 0.
        if (obj instanceof COSObjectable)
            return equals((COSObjectable) obj);

        if (obj instanceof COSObjectKey)
            return equals((COSObjectKey) obj);

        if (obj instanceof PDFBase)
            return equals((PDFBase) obj);

        if (obj instanceof ObjectKey)
            return ((ObjectKey) obj).getNumber() == number && ((ObjectKey) obj).getGeneration() == generation;

        // Any other type falls back to identity.
        return super.equals(obj);
    }

    public boolean equals(COSObjectable obj) {
        if (obj == null)
            return false;

        COSBase cosBase = obj.getCOSObject();
        // A COS object without a key gives a null key here, which compares false.
        return equals(cosBase.getKey());
    }

    public boolean equals(COSObjectKey obj) {
        if (obj == null)
            return false;

        return obj.getNumber() == number && obj.getGeneration() == generation;
    }

    public boolean equals(PDFBase obj) {
        if (obj == null)
            return false;

        // A PDFBase that has no object key never matches.
        if (obj.getObjectKey() == null)
            return false;

        return obj.getObjectKey().getNumber() == number && obj.getObjectKey().getGeneration() == generation;
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, generation);
    }

    @Override
    public String toString() {
        return String.format("[%s %s obj]", number, generation);
    }
}
