/*
 * Builds a one-page PDF with two lines of Helvetica text, saves it to a temporary file, and checks
 * that pdftoText returns both lines separated by a line break.
 */
package britelix.util;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;

public class PDFTextParserTest {
    @Test
    public void pdftoTextKeepsTheLinesApart() throws Exception {
        File file = File.createTempFile("case", ".pdf");
        file.deleteOnExit();
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage();
        doc.addPage(page);
        PDPageContentStream content = new PDPageContentStream(doc, page);
        content.beginText();
        content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
        // A leading of 14 points sets how far newLine moves down, so the second line sits at y
        // 686, below the first at 700.
        content.setLeading(14);
        content.newLineAtOffset(72, 700);
        content.showText("For Government: Ann Lee");
        content.newLine();
        content.showText("For Applicant: Pro Se");
        content.endText();
        content.close();
        doc.save(file);
        doc.close();

        String text = PDFTextParser.pdftoText(file.getPath());

        // contains rather than equals allows any text the stripper adds around the two lines.
        assertTrue(text, text.contains("For Government: Ann Lee\nFor Applicant: Pro Se"));
    }
}
