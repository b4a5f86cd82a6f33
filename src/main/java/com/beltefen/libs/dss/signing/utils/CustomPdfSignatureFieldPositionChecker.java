package com.beltefen.libs.dss.signing.utils;

import eu.europa.esig.dss.pdf.AnnotationBox;
import eu.europa.esig.dss.pdf.PdfAnnotation;
import eu.europa.esig.dss.pdf.PdfSignatureFieldPositionChecker;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets a visible signature overlap existing fields and annotations; the overlap is only logged.
 * The page dimension check of the parent stays.
 */
public class CustomPdfSignatureFieldPositionChecker extends PdfSignatureFieldPositionChecker {
    private static final Logger LOG = LoggerFactory.getLogger(CustomPdfSignatureFieldPositionChecker.class);

    @Override
    protected void checkSignatureFieldBoxOverlap(AnnotationBox signatureFieldBox, List<PdfAnnotation> pdfAnnotations) {
        for (PdfAnnotation annotation : pdfAnnotations) {
            if (signatureFieldBox.isOverlap(annotation)) {
                LOG.info("Signature field {} overlaps annotation {}", signatureFieldBox, annotation);
            }
        }
    }
}
