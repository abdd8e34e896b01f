package kr.co.ixvetor.coredocs.pdf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.function.Function;

import javax.imageio.ImageIO;

import kr.co.ixvetor.coredocs.pdf.helper.CMSHelper;
import kr.co.ixvetor.coredocs.pdf.interactive.annotation.Annotation;
import kr.co.ixvetor.coredocs.pdf.interactive.form.Field;
import kr.co.ixvetor.coredocs.pdf.interactive.form.SignatureField;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.util.Hex;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TSPException;

@Slf4j
public class Signer extends SignerBase {
    public Signer(Document _document) {
        super(_document);
    }

    /**
     * Checks the signing fields, then hashes the content to be signed with SHA-256. Every Java
     * platform must provide SHA-256, so the catch branch, which leaves null, is not expected to
     * run.
     */
    public byte[] digest() throws IOException {
        validateSigningSignatureFields();
        byte[] signingContentByteArray = getSigningContent();

        MessageDigest messageDigest = null;
        byte[] digestByteArray = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            digestByteArray = messageDigest.digest(signingContentByteArray);
        } catch (NoSuchAlgorithmException e) {
            log.error("digest", e);
        }

        return digestByteArray;
    }

    /**
     * Closes the document after signing.
     */
    public void sign(Path _path, Path _cachePath) throws CertificateException, CMSException, IOException {
        sign(_path, _cachePath, true);
    }

    public void sign(Path _path, Path _cachePath, boolean _bClose) throws CertificateException, CMSException, IOException {
        // The license check runs before any file is created, so a refusal leaves nothing on disk.
        if (!Document.isValidLicense())
            throw new RuntimeException("Invalid license");

        validateSigningSignatureFields();
        PDDocument pdDocument = document.getPDDocument();

        // Output goes to a temporary file. The original at _path is replaced only after
        // saveIncremental succeeds.
        Path tempPath = Document.resolveTempPath(_path);
        try (FileOutputStream fileOutputStream = new FileOutputStream(tempPath.toFile())) {
            // With no digital signature field, only fields whose subtype is not a digital
            // signature are signed.
            if (digitalSignatureField == null) {
                for (SignatureField signatureField : signingSignatureFields) {
                    if (signatureField.getSubType().isDigitalSignature())
                        continue;

                    signatureField.sign();
                }
            } else {
                // The field's hex Contents are decoded to CMS, made detached and completed with
                // missing chain certificates before being embedded through ExternalSigningSupport.
                String contents = digitalSignatureField.getSignature().getContents();
                byte[] contentsByteArray = Hex.decodeHex(contents);
                CMSSignedData cmsSignedData = CMSHelper.toCMSSignedData(contentsByteArray);
                CMSSignedData detachedCMSSignedData = CMSHelper.toDetachedCMSSignedData(cmsSignedData);
                CMSSignedData newDetachedCMSSignedData = CMSHelper.addMissingChainCertificates(detachedCMSSignedData);

                ExternalSigningSupport externalSigningSupport = getExternalSigningSupport(fileOutputStream);
                externalSigningSupport.setSignature(newDetachedCMSSignedData.getEncoded());
            }

            pdDocument.saveIncremental(fileOutputStream);
        } catch (Exception e) {
            // Removing the temp file leaves the original untouched. Java's precise rethrow keeps
            // this catch of Exception within the declared checked exceptions.
            Document.deleteTempFile(tempPath);
            log.error(String.format("업데이트 완료된 PDF를 파일로 저장하는데 실패하였습니다. 원본은 보존됩니다. (path: %s)", _path), e);
            throw e;
        }

        Document.replaceWithTempFile(tempPath, _path);

        // Keys are synced after the file is replaced and before the cache is written, because
        // cache files are named by object number and generation.
        for (Field field : document.getDocumentCatalog().getAcroForm().getFields())
            field.syncObjectKey();

        // AnnotationTree skips null pages and null entries. Deleted annotations are not synced.
        for (Annotation annotation : document.getDocumentCatalog().getAnnotationTree()) {
            if (annotation.getStatus().isDelete())
                continue;

            annotation.syncObjectKey();
        }

        if (_cachePath != null) {
            for (Annotation annotation : document.getDocumentCatalog().getAnnotationTree()) {
                // Only new or updated annotations that have an image get a cache file, named from
                // the synced key with the 2.0F argument.
                boolean bCreateCache = (annotation.getStatus().isNew() || annotation.getStatus().isUpdate());
                if (!bCreateCache || annotation.getImage() == null)
                    continue;

                Path annotationImagePath = Document.getAnnotationRenderImagePath(_cachePath,
                        annotation.getObjectKey().getNumber(),
                        annotation.getObjectKey().getGeneration(),
                        2.0F);
                try {
                    ImageIO.write(annotation.getImage(), "png", annotationImagePath.toFile());
                } catch (IOException e) {
                    // A failed cache write is only logged, because the signed file is already in
                    // place.
                    log.error("ImageIO.write", e);
                }
            }
        }

        // With _bClose false the document stays open for the caller.
        if (!_bClose)
            return;

        try {
            pdDocument.close();
        } catch (IOException e) {
            log.error(String.format("업데이트 완료된 PDF 닫기에 실패하였습니다. (path: %s)", _path), e);
            // A close failure is rethrown even though the signed file has already replaced the
            // original.
            throw e;
        }
    }

    /**
     * Same flow as the overload above, except that a timestamp token from
     * _getTimeStampTokenFunction is added to the detached CMS, and annotations are walked page by
     * page.
     */
    public void sign(Path _path, Path _cachePath, Function<InputStream, byte[]> _getTimeStampTokenFunction, boolean _bClose) throws CertificateException, CMSException, TSPException, IOException {
        if (!Document.isValidLicense())
            throw new RuntimeException("Invalid license");

        validateSigningSignatureFields();
        PDDocument pdDocument = document.getPDDocument();

        Path tempPath = Document.resolveTempPath(_path);
        try (FileOutputStream fileOutputStream = new FileOutputStream(tempPath.toFile())) {
            if (digitalSignatureField == null) {
                for (SignatureField signatureField : signingSignatureFields) {
                    if (signatureField.getSubType().isDigitalSignature())
                        continue;

                    signatureField.sign();
                }
            } else {
                String contents = digitalSignatureField.getSignature().getContents();
                byte[] contentsByteArray = Hex.decodeHex(contents);
                CMSSignedData cmsSignedData = CMSHelper.toCMSSignedData(contentsByteArray);
                CMSSignedData detachedCMSSignedData = CMSHelper.toDetachedCMSSignedData(cmsSignedData);
                CMSSignedData newDetachedCMSSignedData = CMSHelper.addMissingChainCertificates(detachedCMSSignedData);

                // The token must be added before getEncoded(), since the encoded bytes are what
                // gets embedded.
                CMSSignedData newDetachedCMSSignedDataWithTST = addSignatureTimeStampToken(newDetachedCMSSignedData, _getTimeStampTokenFunction);

                ExternalSigningSupport externalSigningSupport = getExternalSigningSupport(fileOutputStream);
                externalSigningSupport.setSignature(newDetachedCMSSignedDataWithTST.getEncoded());
            }

            pdDocument.saveIncremental(fileOutputStream);
        } catch (Exception e) {
            // The original file is kept. The exception is rethrown unchanged.
            Document.deleteTempFile(tempPath);
            log.error(String.format("업데이트 완료된 PDF를 파일로 저장하는데 실패하였습니다. 원본은 보존됩니다. (path: %s)", _path), e);
            throw e;
        }

        Document.replaceWithTempFile(tempPath, _path);

        for (Field field : document.getDocumentCatalog().getAcroForm().getFields())
            field.syncObjectKey();

        for (Page page : document.getDocumentCatalog().getPages()) {
            for (Annotation annotation : page.getAnnotations()) {
                if (annotation.getStatus().isDelete())
                    continue;

                annotation.syncObjectKey();
            }
        }

        // Cache files use the keys synced just above.
        if (_cachePath != null) {
            for (Page page : document.getDocumentCatalog().getPages()) {
                for (Annotation annotation : page.getAnnotations()) {
                    boolean bCreateCache = (annotation.getStatus().isNew() || annotation.getStatus().isUpdate());
                    if (!bCreateCache || annotation.getImage() == null)
                        continue;

                    Path annotationImagePath = Document.getAnnotationRenderImagePath(_cachePath,
                            annotation.getObjectKey().getNumber(),
                            annotation.getObjectKey().getGeneration(),
                            2.0F);
                    try {
                        ImageIO.write(annotation.getImage(), "png", annotationImagePath.toFile());
                    } catch (IOException e) {
                        log.error("ImageIO.write", e);
                    }
                }
            }
        }

        if (!_bClose)
            return;

        try {
            pdDocument.close();
        } catch (IOException e) {
            log.error(String.format("업데이트 완료된 PDF 닫기에 실패하였습니다. (path: %s)", _path), e);
            throw e;
        }
    }
}
