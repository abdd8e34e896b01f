/*
 * Wraps a PDFBox rubber-stamp annotation, holding its name and subject and building its normal
 * appearance stream from an image. The constructor that takes a PDAnnotationRubberStamp copies
 * name and subject out of it. addToPDF and updateToPDF each run the superclass step first and then
 * updateAppearance, which rewrites the appearance stream's bounding box, image resources and
 * drawing command. updateToPDF then writes name and subject back only when
 * PDFBoxHelper.checkChanged reports a difference. updateAppearance reads this.document, the new
 * image bytes and the hasImage flag from the superclass, so those must be set before either entry
 * point is called.
 */
package kr.co.ixvetor.coredocs.pdf.interactive.annotation;

import java.io.IOException;
import java.util.HashMap;

import kr.co.ixvetor.coredocs.pdf.Rectangle;
import kr.co.ixvetor.coredocs.pdf.helper.PDFBoxHelper;
import kr.co.ixvetor.coredocs.pdf.interactive.form.SignatureField;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

@Slf4j
public class AnnotationRubberStamp extends Annotation {
    public static final String SUB_TYPE = PDAnnotationRubberStamp.SUB_TYPE;

    private String name;
    private String subject;

    public AnnotationRubberStamp() {
        this.subType = SUB_TYPE;
    }

    public AnnotationRubberStamp(PDAnnotationRubberStamp pdAnnotationRubberStamp) {
        super(pdAnnotationRubberStamp);

        name = pdAnnotationRubberStamp.getName();
        subject = pdAnnotationRubberStamp.getSubject();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public PDAnnotationRubberStamp getPDAnnotation() {
        return (PDAnnotationRubberStamp) this.pdAnnotation;
    }

    @Override
    public void addToPDF(PDAnnotation basePDAnnotation) {
        // updateAppearance runs after super.addToPDF, so it works on the annotation state that
        // call leaves behind.
        super.addToPDF(basePDAnnotation);
        updateAppearance();
    }

    @Override
    public void updateToPDF() {
        super.updateToPDF();

        PDAnnotationRubberStamp pdAnnotationRubberStamp = getPDAnnotation();

        // The appearance is rebuilt before name and subject are compared, and it uses the
        // rectangle already on the PDF annotation after super.updateToPDF.
        updateAppearance();
        {
            final String oldName = pdAnnotationRubberStamp.getName();
            final String newName = this.name;
            
            // The setter is called only on a reported change, so the PDF object is left untouched
            // when the values match.
            boolean isChanged = PDFBoxHelper.checkChanged(oldName, newName);
            if (isChanged) {
                pdAnnotationRubberStamp.setName(newName);
            }
        }
        {
            final String oldSubject = pdAnnotationRubberStamp.getSubject();
            final String newSubject = this.subject;

            boolean isChanged = PDFBoxHelper.checkChanged(oldSubject, newSubject);
            if (isChanged) {
                pdAnnotationRubberStamp.setSubject(getSubject());
            }
        }
    }

    @Override
    public PDAnnotationRubberStamp create(PDAnnotation basePDAnnotation) {
        // basePDAnnotation is not used here: a new stamp is built every time, locked, non-rotating
        // and printed, with the fixed name "Draft" and this object's subject and rectangle.
        Rectangle rectangle = getRectangle();
        PDRectangle pdRectangle = rectangle.toPDRectangle();

        PDAnnotationRubberStamp pdAnnotationRubberStamp = new PDAnnotationRubberStamp();
        pdAnnotationRubberStamp.setLocked(true);
        pdAnnotationRubberStamp.setNoRotate(true);
        pdAnnotationRubberStamp.setPrinted(true);
        pdAnnotationRubberStamp.setAnnotationName(getAnnotationName());
        pdAnnotationRubberStamp.setName("Draft");
        pdAnnotationRubberStamp.setSubject(subject);
        pdAnnotationRubberStamp.setRectangle(pdRectangle);

        return pdAnnotationRubberStamp;
    }

    private void updateAppearance() {
        PDDocument pdDocument = this.document.getPDDocument();
        byte[] newImageByteArray = getNewImageByteArray();
        // hasImage is read before the image branch below can call setHasImage(true), so the
        // removal step at the end sees the value from before this call.
        boolean hasImage = isHasImage();

        PDAnnotationRubberStamp pdAnnotationRubberStamp = getPDAnnotation();
        PDRectangle pdRectangle = pdAnnotationRubberStamp.getRectangle();

        // PDF content-stream syntax: q and Q save and restore the graphics state, cm sets the
        // matrix [sx 0 0 sy tx ty] that maps an image XObject's unit square onto the box, and Do
        // paints the named XObject. Floats are formatted with %s, for example as 100.0.
        String imageCommandFormat = "q %s 0 0 %s %s %s cm /%s Do Q\n";

        PDAppearanceDictionary pdAppearance = pdAnnotationRubberStamp.getAppearance();
        if (pdAppearance == null) {
            pdAppearance = new PDAppearanceDictionary();
            pdAnnotationRubberStamp.setAppearance(pdAppearance);
        }

        // A missing appearance dictionary or normal stream is created here, so the rest of the
        // method always has a stream to write into.
        PDAppearanceStream pdAppearanceStream = PDFBoxHelper.getAppearanceStream(pdAppearance);
        if (pdAppearanceStream == null) {
            pdAppearanceStream = new PDAppearanceStream(new COSStream());
            pdAppearance.setNormalAppearance(pdAppearanceStream);
        }

        PDRectangle oldPDBBox = pdAppearanceStream.getBBox();
        // The BBox starts at the origin with the annotation's width and height, so the image is
        // drawn in box-local coordinates wherever the rectangle sits on the page.
        PDRectangle newPDBBox = new PDRectangle(pdRectangle.getWidth(), pdRectangle.getHeight());

        // When no new image is given, pdBBoxChanged decides whether the existing image command
        // must be rewritten for the new size.
        boolean pdBBoxChanged = PDFBoxHelper.checkBBoxChanged(oldPDBBox, newPDBBox);
        if (pdBBoxChanged) {
            pdAppearanceStream.setBBox(newPDBBox);
        }
        
        PDResources pdResources = pdAppearanceStream.getResources();
        if (pdResources == null) {
            pdResources = new PDResources();
            pdAppearanceStream.setResources(pdResources);
        }

        // Image XObjects already in the resources, keyed by resource name. They are removed when a
        // new image replaces them or when hasImage was false on entry.
        HashMap<COSName, PDImageXObject> oldImageXObjectMap = PDFBoxHelper.findImageXObject(pdResources);

        if (newImageByteArray != null) {
            PDImageXObject newImageXObject = null;
            try {
                // If decoding fails, the error is only logged and newImageXObject stays null, so
                // the old images and stream are left as they were.
                newImageXObject = PDImageXObject.createFromByteArray(pdDocument, newImageByteArray, "img");
            } catch (IOException e) {
                log.error("PDImageXObject.createFromByteArray", e);
            }

            if (newImageXObject != null) {
                // Old image entries are removed from the XObject dictionary before the new one is
                // added, so the resources hold only the image the stream draws.
                for (COSName key : oldImageXObjectMap.keySet()) {
                    pdResources.getCOSObject().getCOSDictionary(COSName.XOBJECT).removeItem(key);
                }

                COSName cosImageName = pdAppearanceStream.getResources().add(newImageXObject, "img");

                float sx = newPDBBox.getWidth();
                float sy = newPDBBox.getHeight();
                float tx = 0;
                float ty = 0;

                // A cross-page signature image spans two boxes; shift it so this box shows its half
                if (getField() != null && getField() instanceof SignatureField && ((SignatureField) getField()).getSubType().isCrossPageSignature()) {
                    // Example for a 100 x 50 box: TOP gives sy 100 and ty 0, so the image spans y
                    // 0..100 and the box shows its lower half. BOTTOM also sets ty to -50, so the
                    // image spans y -50..50 and the box shows its upper half. LEFT and RIGHT do
                    // the same horizontally, with LEFT showing the right half and RIGHT the left
                    // half.
                    switch (getDock()) {
                        case TOP:
                            sy = sy * 2;
                            break;
                        case BOTTOM:
                            sy = sy * 2;
                            ty = newPDBBox.getHeight() * -1;
                            break;
                        case LEFT:
                            sx = sx * 2;
                            tx = newPDBBox.getWidth() * -1;
                            break;
                        case RIGHT:
                            sx = sx * 2;
                            break;
                    }
                }

                String imageCommand = String.format(imageCommandFormat, sx, sy, tx, ty, cosImageName.getName());

                try {
                    PDFBoxHelper.writeCommand(pdAppearanceStream, imageCommand);
                } catch (IOException e) {
                    log.error("PDFBoxHelper.writeCommand", e);
                }

                try {
                    // After a successful swap, the decoded image and the hasImage flag are stored
                    // on this object. A failure to read the image only logs.
                    setImage(newImageXObject.getImage());
                } catch (IOException e) {
                    log.error("PDImageXObject.getImage", e);
                }
                setHasImage(true);
            }
        }

        // When there is no new image but the box size changed, an existing image is redrawn with a
        // matrix recomputed from the new BBox, using the same cross-page scaling as above.
        if (newImageByteArray == null && oldImageXObjectMap != null && oldImageXObjectMap.size() > 0 && pdBBoxChanged) {
            // Only the first key from the map is drawn. If several images exist, the others stay
            // in the resources but do not appear in the command.
            COSName cosImageName = oldImageXObjectMap.keySet().iterator().next();

            float sx = newPDBBox.getWidth();
            float sy = newPDBBox.getHeight();
            float tx = 0;
            float ty = 0;

            if (getField() != null && getField() instanceof SignatureField && ((SignatureField) getField()).getSubType().isCrossPageSignature()) {
                switch (getDock()) {
                    case TOP:
                        sy = sy * 2;
                        break;
                    case BOTTOM:
                        sy = sy * 2;
                        ty = newPDBBox.getHeight() * -1;
                        break;
                    case LEFT:
                        sx = sx * 2;
                        tx = newPDBBox.getWidth() * -1;
                        break;
                    case RIGHT:
                        sx = sx * 2;
                        break;
                }
            }

            String imageCommand = String.format(imageCommandFormat, sx, sy, tx, ty, cosImageName.getName());

            try {
                PDFBoxHelper.writeCommand(pdAppearanceStream, imageCommand);
            } catch (IOException e) {
                log.error("PDFBoxHelper.writeCommand", e);
            }
        }

        // When there is no new image and hasImage was false on entry, every old image is removed
        // and an empty command is written, which leaves a blank appearance.
        if (newImageByteArray == null && oldImageXObjectMap != null && oldImageXObjectMap.size() > 0 && !hasImage) {
            for (COSName key : oldImageXObjectMap.keySet()) {
                pdResources.getCOSObject().getCOSDictionary(COSName.XOBJECT).removeItem(key);
            }

            String imageCommand = "";

            try {
                PDFBoxHelper.writeCommand(pdAppearanceStream, imageCommand);
            } catch (IOException e) {
                log.error("PDFBoxHelper.writeCommand", e);
            }
        }
    }
}
