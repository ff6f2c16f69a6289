/*
 * Extracts the plain text of a PDF file named by path with PDFBox, closing the loaded document
 * even when text extraction throws.
 */
package britelix.util;

import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public class PDFTextParser {
    public static String pdftoText(String filename) throws Exception {
        PDDocument doc = Loader.loadPDF(new File(filename));

        try {
            return new PDFTextStripper().getText(doc);
        } finally {
            doc.close();
        }
    }
}
