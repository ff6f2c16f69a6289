/*
 * Writes a small HTML file and checks that htmlToText returns the text of its elements joined by
 * single spaces, with the script content left out.
 */
package britelix.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class HTMLTextParserTest {
    @Test
    public void htmlToTextKeepsTheTextAndDropsTheMarkup() throws Exception {
        File file = File.createTempFile("case", ".html");
        file.deleteOnExit();
        FileUtils.write(file, "<html><body><p>FOR APPLICANT</p><b>Pro Se</b>"
                + "<script>var x = 1;</script></body></html>", "UTF-8");

        assertEquals("FOR APPLICANT Pro Se", HTMLTextParser.htmlToText(file.getPath()));
    }
}
