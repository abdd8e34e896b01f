package kr.co.ixvetor.coredocs.pdf;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.pdmodel.common.COSObjectable;

@Slf4j
@Getter
@NoArgsConstructor
public abstract class PDFBase {
    /**
     * The getter is written by hand below so it can carry the JSON inclusion rule.
     */
    @Getter(AccessLevel.NONE)
    private ObjectKey objectKey;

    @Setter
    private String id;

    public PDFBase(COSObjectable cosObjectable) {
        this(cosObjectable.getCOSObject());
    }

    public PDFBase(COSBase cosBase) {
        this(cosBase.getKey());
    }

    /**
     * A null key leaves objectKey null, and equality then relies on id or identity.
     */
    public PDFBase(COSObjectKey cosObjectKey) {
        if (cosObjectKey == null)
            return;

        objectKey = new ObjectKey(cosObjectKey);
    }

    @Override
    public boolean equals(Object obj) {
        // A raw COSObjectKey is checked first so it goes straight to key comparison.
        if (obj instanceof COSObjectKey)
            return equals((COSObjectKey) obj);

        if (obj instanceof COSObjectable)
            return equals((COSObjectable) obj);

        if (obj instanceof PDFBase)
            return equals((PDFBase) obj);

        return super.equals(obj);
    }

    public boolean equals(COSObjectable obj) {
        if (objectKey == null)
            return super.equals(obj);

        return objectKey.equals(obj);
    }

    public boolean equals(COSObjectKey obj) {
        if (objectKey == null)
            return super.equals(obj);

        return objectKey.equals(obj);
    }

    public boolean equals(PDFBase obj) {
        // A non-empty id wins over the object key. Two objects with the same id are equal even if
        // their keys differ, and hashCode follows the same order.
        if (id != null && !id.isEmpty())
            return id.equals(obj.getId());

        if (objectKey != null)
            return objectKey.equals(obj);

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        if (id != null && !id.isEmpty())
            return Objects.hash(id);

        // Here id is null or empty, so every keyless object without an id hashes to 31.
        if (objectKey == null)
            return Objects.hash(getId());

        return Objects.hash(objectKey.hashCode());
    }

    @Override
    public String toString() {
        // Objects without a key print a placeholder in place of their number and generation.
        return objectKey == null ? "[x x obj]" : objectKey.toString();
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ObjectKey getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(ObjectKey objectKey) {
        this.objectKey = objectKey;
    }
}
