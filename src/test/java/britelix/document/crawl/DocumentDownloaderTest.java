/*
 * Tests the document downloader against a local HTTP server that serves files from the stubs
 * directory, checking which files it writes and the fields in its .meta.txt output. The server
 * starts once before all tests, and its URL goes into the base.domain system property. Each test
 * then downloads a case page or PDF and reads fields back through the meta and field helpers.
 */
package britelix.document.crawl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DocumentDownloaderTest {
    /**
     * Shared by all tests; created in the class setup and stopped after the last test.
     */
    private static HttpServer server;
    private static String site;

    @BeforeClass
    public static void serveTheStandIn() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below; backlog 0 takes the
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A request path such as /dodgc/doha/industrial/1996/96-0001.html maps to the same
            // relative path under stubs in the working directory.
            File file = new File("stubs" + exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? FileUtils.readFileToByteArray(file) : "Not Found".getBytes();
            // Missing files get 404 with a short body; the length is known up front because the
            // whole body is held in memory.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange finishes the response and frees the connection.
            exchange.close();
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("base.domain", site);
    }

    @AfterClass
    public static void stopTheStandIn() {
        server.stop(0);
    }

    /**
     * Downloads one case into target/<year> and returns its meta text; for example, 1996, 96-0001,
     * .html fetches .../industrial/1996/96-0001.html and reads target/1996/96-0001.meta.txt.
     */
    private static String meta(String year, String name, String ending) throws Exception {
        String yearFolder = "target" + File.separator + year;
        new DocumentDownloader().download(yearFolder, site + "/dodgc/doha/industrial/"
                + year + "/" + name + ending);
        return FileUtils.readFileToString(new File(yearFolder, name + ".meta.txt"), "UTF-8");
    }

    /**
     * Returns the rest of the first line of the form "name = value", trimmed; quoting makes the
     * parentheses in labels such as (for govt) match literally, and a missing field fails with the
     * whole meta text in the message.
     */
    private static String field(String meta, String name) {
        Matcher m = Pattern.compile(Pattern.quote(name) + " = (.*)").matcher(meta);
        assertTrue(name + " in " + meta, m.find());
        return m.group(1).trim();
    }

    @Test
    public void mainCrawlsTheCaseLinksOfEachYearPage() throws Exception {
        DocumentDownloader.main(new String[0]);

        // main writes under DOWNLOADS in the working directory; the listing is sorted because
        // File.list gives no order.
        String[] files = new File("DOWNLOADS/1996").list();
        Arrays.sort(files);
        assertArrayEquals(new String[] { "96-0001.html", "96-0001.meta.txt", "96-0002.html",
                "96-0002.meta.txt", "96-0003.html", "96-0003.meta.txt" }, files);
        assertTrue(new File("DOWNLOADS/2010/10-0001.pdf").isFile());
        String meta = FileUtils.readFileToString(new File("DOWNLOADS/2010/10-0001.meta.txt"), "UTF-8");
        // Values are compared exactly as stored, so trailing commas in dates and ages are part of
        // the expected text.
        assertEquals("2010", field(meta, "Case Year"));
        assertEquals("June 15, 2010,", field(meta, "Date"));
        assertEquals("Ukraine", field(meta, "country of Origin"));
    }

    @Test
    public void attorneysOfBothLayoutsAndProSe() throws Exception {
        String html = meta("1996", "96-0001", ".html");
        assertEquals("Jane Roe, Esq.", field(html, "(for govt) Name of the attorney"));
        assertEquals("Mark Stone, Esq.", field(html, "(for applicant) Name of the attorney"));
        assertEquals("Pro Se", field(meta("1996", "96-0002", ".html"), "(for applicant) Name of the attorney"));
        String labels = meta("1996", "96-0003", ".html");
        assertEquals("Paul Finch, Esq., Department Counsel", field(labels, "(for govt) Name of the attorney"));
        assertEquals("Tom Hale, Esq.", field(labels, "(for applicant) Name of the attorney"));
        String pdf = meta("2010", "10-0001", ".pdf");
        assertEquals("Ann Lee, Esq., Department Counsel", field(pdf, "(for govt) Name of the attorney"));
        assertEquals("Bob Kay, Esq.", field(pdf, "(for applicant) Name of the attorney"));
    }

    @Test
    public void outcomeOfEachClosingSection() throws Exception {
        assertEquals("Granted", field(meta("1996", "96-0001", ".html"), "Case Outcome"));
        assertEquals("Denied", field(meta("1996", "96-0002", ".html"), "Case Outcome"));
        assertEquals("Denied", field(meta("1996", "96-0003", ".html"), "Case Outcome"));
        assertEquals("Granted", field(meta("2010", "10-0001", ".pdf"), "Case Outcome"));
    }

    @Test
    public void dateGuidelinesAgeSexAndCountry() throws Exception {
        String he = meta("1996", "96-0001", ".html");
        assertEquals("January 12, 1996,", field(he, "Date"));
        assertEquals("May 2, 1996,", field(meta("1996", "96-0003", ".html"), "Date"));
        assertEquals("Guideline B,Guideline C,", field(he, "Guideline Section"));
        assertEquals("35 years old,", field(he, "Age"));
        assertEquals("Male", field(he, "Sex"));
        assertEquals("Iran", field(he, "country of Origin"));
        String she = meta("1996", "96-0002", ".html");
        assertEquals("28-years-old,", field(she, "Age"));
        assertEquals("Female", field(she, "Sex"));
        assertEquals("United States", field(she, "country of Origin"));
    }
}
