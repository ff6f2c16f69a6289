/*
 * Crawls a fixed list of yearly index pages, downloads every case document linked from them into a
 * per-year folder, and writes a text file of metadata pulled from each document's text beside it.
 * run first fetches all index pages into a map from year to case URLs, then walks that map and
 * calls download for each URL. download saves the raw bytes, turns PDF or HTML into text through
 * the parser helpers, and passes the text to extractMetadata, which fills the placeholders of
 * metadata_template using keyword searches and regular expressions. The country list loaded by the
 * constructor is static state read by extractCountryOfOrigin. A failing year page or document is
 * printed and skipped, so the crawl goes on.
 */
package britelix.document.crawl;

import britelix.util.HTMLTextParser;
import britelix.util.PDFTextParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class DocumentDownloader implements Runnable {
	/**
	 * Each angle-bracket placeholder is replaced by extractMetadata; a placeholder that no rule
	 * fills, such as case_outcome when no heading is found, stays in the output as literal text.
	 */
	public static final String metadata_template = "Case Year = <case_year> <newline> "
			+ "Date = <date> <newline>"
			+ "Guideline Section = <guideline_section>  "
			+ " <newline> Appearance (for govt) Name of the attorney "
			+ "= <name_of_govt_attorney> <newline> "
			+ "Appearance (for applicant) Name of the attorney = "
			+ "<name_of_applicant_attorney> <newline> Age = <age> <newline> Sex = <sex> "
			+ "<newline> Applicant\u2019s country of Origin = <country_of_origin> <newline> "
			+ "Case Outcome = <case_outcome>";

	/**
	 * The base.domain system property can override the host; it is prefixed both to every year URL
	 * and to every relative case link that getCaseUrls finds.
	 */
	public static final String BASE_DOMAIN = System.getProperty("base.domain",
			"http://www.dod.mil");

	public static final String url1996 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/1996.html";
	public static final String url1997 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/1997.html";
	public static final String url1998 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/1998.html";
	public static final String url1999 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/1999.html";
	public static final String url2000 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/2000.html";
	public static final String url2001 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/2001.html";
	public static final String url2002 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/2002.html";
	public static final String url2003 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/2003.html";
	public static final String url2004 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/2004.html";
	public static final String url2005 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/2005.html";
	public static final String url2006 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/2006.html";
	public static final String url2007 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/2007.html";
	public static final String url2008 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/2008.html";
	public static final String url2009 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/2009.html";
	public static final String url2010 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/2010.html";
	public static final String url2011 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/2011.html";
	public static final String url2012 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/2012.html";
	public static final String url2013 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/2013.html";
	public static final String url2014 = BASE_DOMAIN
			+ "/dodgc/doha/industrial/2014.html";

	/**
	 * This array sets only the order in which index pages are fetched; downloads later follow the
	 * key order of a HashMap, not this order.
	 */
	public static final String[] yearUrls = { url1996, url1997, url1998,
			url1999, url2000, url2001, url2002, url2003, url2004, url2005,
			url2006, url2007, url2008, url2009, url2010, url2011, url2012,
			url2013, url2014 };

	/**
	 * Matches anchors whose href is in double quotes; getCaseUrls uses the whole matched markup
	 * rather than the capture groups.
	 */
	public static final String regex_url = "<a href=\\\"([^\\\"]*)\\\">(.*?)<\\/a>";

	/**
	 * Static, so every constructor call replaces the list seen by all instances.
	 */
	public static List<String> countries = new ArrayList<String>();

	/**
	 * Reads countries.csv from the working directory, one entry per line, with no comma splitting;
	 * a missing file throws, so no downloader is created.
	 */
	public DocumentDownloader() throws Exception{
		File file= new File("countries.csv");
		countries= FileUtils.readLines(file);
	}

	public void download(String yearFolder, String url) throws Exception {
		// Example: for url ending "/96-0123.h1.pdf" in folder "DOWNLOADS/1998", the document goes
		// to "DOWNLOADS/1998/96-0123.h1.pdf" and, via the last-dot cut below, the metadata to
		// "DOWNLOADS/1998/96-0123.h1.meta.txt".
		String originalFileName = url.substring(url.lastIndexOf("/") + 1);

		originalFileName = yearFolder + File.separator + originalFileName;

		String filename = url.substring(url.lastIndexOf("/") + 1,
				url.lastIndexOf("."));

		System.out.println("file name " + filename);

		CloseableHttpClient httpclient = HttpClients.createDefault();

		HttpGet httpget = new HttpGet(url);

		CloseableHttpResponse response = httpclient.execute(httpget);

		try {

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				byte[] con = EntityUtils.toByteArray(entity);

				System.out.println("originalFileName = " + originalFileName);
				// Commons IO creates missing parent directories, so the year folder appears on the
				// first save.
				FileUtils.writeByteArrayToFile(new File(originalFileName), con);

				filename = filename + ".meta.txt";
				filename = yearFolder + File.separator + filename;

				String text_content = "";

				// The extension test ignores case; any other type leaves the text empty, and the
				// metadata file is still written with fallbacks such as Male and United States.
				if (url.toLowerCase().endsWith("pdf")) {
					text_content = PDFTextParser.pdftoText(originalFileName);
				} else if (url.toLowerCase().endsWith("html")) {
					text_content = HTMLTextParser.htmlToText(originalFileName);
				}

				extractMetadata(new File(filename), text_content, yearFolder);
			}
		} finally {
			response.close();
		}
	}

	/**
	 * Joins every case-insensitive match with a trailing comma, e.g. "Guideline F,Guideline E,",
	 * and returns an empty string, never null, when nothing matches.
	 */
	private String getMatches(String regex, String feed) {
		String matches = "";

		Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

		Matcher m = p.matcher(feed);

		while (m.find()) {
			matches += m.group() + ",";
		}
		return matches;
	}

	private void extractMetadata(File metaFile, String text_content,
			String yearFolder) throws Exception {
		String metaData = metadata_template;

		String case_year = "";
		String name_of_govt_attorney = "";
		String name_of_applicant_attorney = "";

		// name_of_govt_attorney
		if (text_content.indexOf("For Government:") != -1) {
			// Takes the text after the first "For Government:" up to the first line break or "For
			// Applicant:", trimmed; the uppercase form instead takes the untrimmed text between
			// "FOR GOVERNMENT" and "Department Counsel".
			name_of_govt_attorney = text_content.substring(text_content
					.indexOf("For Government:")
					+ "For Government:".length());

			name_of_govt_attorney = name_of_govt_attorney.split(
					"\n|For Applicant:")[0].trim();
		} else if (text_content.indexOf("FOR GOVERNMENT") != -1
				&& text_content.indexOf("Department Counsel") != -1) {
			name_of_govt_attorney = text_content.substring(text_content
					.indexOf("FOR GOVERNMENT")
					+ "FOR GOVERNMENT".length(), text_content.indexOf(
							"Department Counsel"));
		}
		// This replaceAll turns every <newline> token in the template into a line break, so the
		// later call finds none left.
		metaData = metaData.replace("<name_of_govt_attorney>",
				name_of_govt_attorney).replaceAll("<newline>", "\n");

		// name_of_applicant_attorney
		if (text_content.indexOf("For Applicant:") != -1) {
			// Cut at the first line break or "Decision"; "Pro Se" is used only when neither
			// labelled form is present.
			name_of_applicant_attorney = text_content.substring(text_content
					.indexOf("For Applicant:")
					+ "For Applicant:".length());

			name_of_applicant_attorney = name_of_applicant_attorney.split(
					"\n|Decision")[0].trim();
		} else if (text_content.indexOf("FOR APPLICANT") != -1
				&& text_content.indexOf("SYNOPSIS") != -1) {
			name_of_applicant_attorney = text_content.substring(text_content
					.indexOf("FOR APPLICANT")
					+ "FOR APPLICANT".length(), text_content.indexOf("SYNOPSIS"));
		} else if (text_content.indexOf("FOR APPLICANT") != -1
				&& text_content.indexOf("Pro Se") != -1) {
			name_of_applicant_attorney = "Pro Se";
		}
		metaData = metaData.replace("<name_of_applicant_attorney>",
				name_of_applicant_attorney).replaceAll("<newline>", "\n");

		// Case Year
		case_year = yearFolder.substring(yearFolder.indexOf(File.separator) + 1);
		metaData = metaData.replace("<case_year>", case_year);

		// Guideline section
		String matches = getMatches("Guideline\\s[A-Z,a-z]", text_content);
		metaData = metaData.replace("<guideline_section>", matches);

		// Date
		matches = getMatches(
				"(?:Jan(?:uary)?|"
						+ "Feb(?:ruary)?|"
						+ "Mar(?:ch)?|"
						+ "Apr(?:il)?|"
						+ "May|"
						+ "Jun(?:e)?|"
						+ "Jul(?:y)?|"
						+ "Aug(?:ust)?|"
						+ "Sep(?:tember)?|"
						+ "Oct(?:ober)?|"
						+ "Nov(?:ember)?|"
						+ "Dec(?:ember)?)\\s"
						+ "(?:Jan(?:uary)?|"
						+ "Feb(?:ruary)?|"
						+ ".{2,3}|Dec(?:ember)?) (?:" + case_year + ")(?=\\D|$)",
						text_content);
		// The date pattern needs a month name, whitespace, then a month name or any two or three
		// characters, a space, and the case year not followed by a digit; with case_year 2003,
		// "March 15, 2003" matches via "15,".
		metaData = metaData.replace("<date>", matches);

		// Age
		matches = getMatches("\\d(. years old)", text_content);
		// "\d(. years old)" takes a digit and any one character, so "45 years old" matches; the
		// hyphenated form is tried only when the first finds nothing.
		if (matches != null && matches.trim().length() == 0) {
			matches = getMatches("\\d(.-years-old)", text_content);
		}
		metaData = metaData.replace("<age>", matches);

		// sex
		metaData = metaData.replace("<sex>", extractSex(text_content));

		// country_of_origin
		metaData = metaData.replace("<country_of_origin>",
				extractCountryOfOrigin(text_content));

		String feed = ""; 
		// case outcome
		if (text_content.lastIndexOf("CONCLUSION") != -1) {
			feed = text_content.substring(text_content
					.lastIndexOf("CONCLUSION")
					+ "CONCLUSION".length());
			if (feed.indexOf("granted") != -1) {
				metaData = metaData.replace("<case_outcome>", "Granted");
			} else if (feed.indexOf("denied") != -1) {
				metaData = metaData.replace("<case_outcome>", "Denied");
			}
		} else if (text_content.lastIndexOf("DECISION") != -1) {
			feed = text_content.substring(text_content.lastIndexOf("DECISION")
					+ "DECISION".length());
			if (feed.indexOf("granted") != -1) {
				metaData = metaData.replace("<case_outcome>", "Granted");
			} else if (feed.indexOf("denied") != -1) {
				metaData = metaData.replace("<case_outcome>", "Denied");
			}
		} else if (text_content.lastIndexOf("Conclusion") != -1) {
			feed = text_content.substring(text_content
					.lastIndexOf("Conclusion") + "Conclusion".length());
			if (feed.indexOf("affirms") != -1) {
				metaData = metaData.replace("<case_outcome>", "Granted");
			} else {
				metaData = metaData.replace("<case_outcome>", "Denied");
			}
		}

		// Overwrites any existing metadata file and uses the platform default encoding.
		FileUtils.write(metaFile, metaData);
	}
	
	/**
	 * Splits the lowercased text on single whitespace characters and compares each word with each
	 * country; break leaves only the inner loop, so the last matching entry in list order wins.
	 * With no match, iFind stays -1, get throws, the catch leaves the name empty, and "United
	 * States" is returned; a match returns the file's original casing.
	 */
	private String extractCountryOfOrigin(String feed) {
		feed = feed.toLowerCase();  
		String[] feedWords = feed.split("\\s");
		int iFind = -1;
		
		for(int i = 0; i < countries.size(); i++){
			for (int j = 0; j < feedWords.length; j++) {
				if(feedWords[j].equals(countries.get(i).toLowerCase())){
					iFind = i;
					break;
				}
			}
		}
		String country = "";
		try{
		country = countries.get(iFind);
		}catch(Exception e){}
		
		if(country.equals("")){
			country = "United States";
		}
		return country;
	}

	/**
	 * Counts "he " starting at a word boundary and "she " anywhere, ignoring case; "she" does not
	 * add to the male count because no word boundary lies before its "h". Ties, including zero and
	 * zero, give Male.
	 */
	private String extractSex(String feed) {
		int iCntFemale = 0;
		int iCntMale = 0;

		Pattern p = Pattern.compile("\\bhe ", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(feed);
		while (m.find()) {
			iCntMale++;
		}

		p = Pattern.compile("she ", Pattern.CASE_INSENSITIVE);
		m = p.matcher(feed);
		while (m.find()) {
			iCntFemale++;
		}

		return (iCntMale >= iCntFemale ? "Male" : "Female");
	}

	/**
	 * Keeps only anchors whose markup contains "Case Number:", cuts the href between the first ="
	 * and the last quote of the match, and prefixes BASE_DOMAIN, e.g. "/x/a.pdf" becomes
	 * BASE_DOMAIN + "/x/a.pdf".
	 */
	private List<String> getCaseUrls(String yearUrl) throws Exception {
		List<String> urlList = new ArrayList<String>();

		CloseableHttpClient httpclient = HttpClients.createDefault();

		HttpGet httpget = new HttpGet(yearUrl);

		CloseableHttpResponse response = httpclient.execute(httpget);

		try {

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				String input = EntityUtils.toString(entity);

				Pattern p = Pattern.compile(regex_url);

				Matcher m = p.matcher(input);

				while (m.find()) {
					String url = m.group().trim();
					if (url.contains("Case Number:")) {
						url = url.substring(url.indexOf("=\"") + "=\"".length(),
								url.lastIndexOf("\""));

						urlList.add(BASE_DOMAIN + url);
					}
				}

			}

			// An empty list is returned when the response has no entity.
			return urlList;
		} finally {
			response.close();
		}
	}

	/**
	 * Phase one maps each year key, e.g. "2004" from ".../2004.html", to its case URLs; a failed
	 * page leaves its year out of the map. Phase two downloads each URL with a 100 ms pause before
	 * every request.
	 */
	public void run() {
		Map<String, List<String>> finalYearWiseUrlMap = new HashMap<String, List<String>>();

		for (int i = 0; i < yearUrls.length; i++) {
			System.out.println("YEAR URL = " + yearUrls[i]);
			try {

				List<String> caseUrls = getCaseUrls(yearUrls[i]);

				String year = yearUrls[i].substring(yearUrls[i]
						.lastIndexOf("/") + 1, yearUrls[i].lastIndexOf(".html"));

				System.out.println("Year = " + year + " :: Year Url = "
						+ yearUrls[i]);
				finalYearWiseUrlMap.put(year, caseUrls);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Set<String> years = finalYearWiseUrlMap.keySet();
		Iterator<String> iter = years.iterator();
		while (iter.hasNext()) {
			String yearKey = iter.next();

			List<String> urls = finalYearWiseUrlMap.get(yearKey);

			for (int i = 0; i < urls.size(); i++) {
				String url = urls.get(i).trim();
				try {
					System.out.println("download file from url = " + url);
					Thread.sleep(100);

					// The folder is relative to the working directory; extractMetadata derives the
					// case year from it.
					download("DOWNLOADS" + File.separator + yearKey, url);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds the downloader, loading the country list, and calls run directly on the main thread
	 * rather than starting a new thread.
	 */
	public static void main(String[] args) {
		try {
			DocumentDownloader downloader = new DocumentDownloader();
			downloader.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
