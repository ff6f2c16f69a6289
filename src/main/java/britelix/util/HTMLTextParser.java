/*
 * Reads an HTML file and returns its text content with markup removed.
 */
package britelix.util;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;

public class HTMLTextParser {
    public static String htmlToText(String filename) throws Exception {
        // No charset is given, so the platform default encoding decodes the file.
        String html = FileUtils.readFileToString(new File(filename));

        return Jsoup.parse(html).text();
    }
}
