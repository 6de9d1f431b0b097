/*
 * Parses a document with Tika auto-detection and builds either one record holding metadata fields
 * and the extracted body text, or, for CSV not treated as text, hands the document to
 * CsvRecordGenerator for one record per row. Before parsing, a .csv or .json name has its
 * extension stripped from the resource name given to Tika, and the matching content type is
 * remembered. After parsing, that remembered type overrides the detected one. Unsupported content
 * types, as judged by CSConfFile, and parse failures surface as CSImportParseException carrying
 * the document name. Only the config constructor creates the parser and context that generate
 * uses.
 */
package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.CSImportParseException;
import com.a9.cloudsearch.csimport.IndexableRecord;
import com.a9.cloudsearch.csimport.RecordGenerator;
import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.csimport.SourceDocumentMetadata;
import com.a9.cloudsearch.utils.CSConfFile;
import com.a9.cloudsearch.utils.CSImportConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;
import org.xml.sax.SAXException;

public class ContentTypeBasedRecordGenerator implements RecordGenerator {

	private AutoDetectParser parser = null;
	private ParseContext context = null;
	private CSImportDataSourceConfig sourceConfig;
	  
	private static Logger log = Logger.getLogger(ContentTypeBasedRecordGenerator.class);
	
	/**
	 * Splits on runs of commas or semicolons, so "text/html; charset=UTF-8" yields "text/html" as
	 * its first part.
	 */
	private static final String CONTENTTYPE_DELIMITERS = "[,;]+";
	
	/* extensions whose content type is set explicitly instead of being taken
	   from the parser's detection */
	private Map<String, String> unhandledExtensionsMap = new HashMap<>();
	
	public ContentTypeBasedRecordGenerator(){
		this.populateUnhandledExtensionsMap();
	}
	
	public ContentTypeBasedRecordGenerator(CSImportDataSourceConfig sourceConfig) {

		this.parser = new AutoDetectParser();
		this.context = new ParseContext();
		// Registering the parser in the context lets Tika parse embedded documents with the same
		// auto-detecting parser.
		context.set(Parser.class, parser);
		this.sourceConfig = sourceConfig;
		this.populateUnhandledExtensionsMap();
	}
	
	private void populateUnhandledExtensionsMap() {

		unhandledExtensionsMap.put(".csv", "text/csv");
		unhandledExtensionsMap.put(".json", "application/json");
	}

	public Iterator<IndexableRecord> generate(SourceDocument doc)
			throws CSImportParseException {
		Metadata metaData = new Metadata();
		SourceDocumentMetadata sourceMetadata = doc.getSourceMetadata();
		String docName = sourceMetadata.getName();		
		// Non-null only for names ending in a mapped extension, e.g. "report.csv" gives "text/csv"
		// and a resource name of "report".
		String contentTypeToBeSet = preprocessDoc(docName, metaData);
		List<IndexableRecord> records = new ArrayList<IndexableRecord>();
		try {
			// The limit counts characters: MAX_FIELD_SIZE_MB times 1,048,576, so a limit of 2
			// allows 2,097,152 characters before the handler throws a SAXException.
			WriteOutContentHandler wHandler = new WriteOutContentHandler(CSImportConstants.MAX_FIELD_SIZE_MB * 1024 * 1024);
			BodyContentHandler handler = new BodyContentHandler(wHandler);
			try {
				parser.parse(doc.getSourceContent().getContent(), handler, metaData, context);
			} catch (TikaException te) {
				// If Tika already detected a type before failing and that type is not supported,
				// the exception names it; otherwise a generic exception with Tika's message is
				// thrown.
				String contentType = metaData.get(Metadata.CONTENT_TYPE);
				if (contentType != null) {
					String extractedContentType = this.parseContentType(contentType);
					if (!CSConfFile.getInstance().supportsType(extractedContentType)) {
						log.info("Ignoring resource " + docName
								+ " which has an unsupported " + "content-type : "
								+ extractedContentType);
						throw formThrowableDocParseException(docName,
								extractedContentType, te);
					}
				}
				log.info("Ignoring resource " + docName);
				throw formThrowableDocParseException(docName, null, te);
			} catch (SAXException e) {
				// Reaching the write limit is not treated as a failure: the text collected so far
				// is kept and processing continues. Any other SAX error is rethrown and wrapped by
				// the outer catch.
				if (wHandler.isWriteLimitReached(e)) {
					// The truncation is logged only when a forced type other than CSV is set, or
					// when CSV treatment is TEXT; documents with no forced type under non-TEXT
					// treatment are not logged.
					if (((contentTypeToBeSet != null) &&
							(!contentTypeToBeSet.equalsIgnoreCase("text/csv"))) || 
							(sourceConfig.getCSVTreatment().equals(CSImportConstants.CSVTreatment.TEXT) == true)) {
						log.info("Content exceeds max limit, truncating to:"
								+ CSImportConstants.MAX_FIELD_SIZE_MB
								+ " MB");
					}
				} else {
					throw e;
				}
			}
			
			// Must run after parsing so the forced .csv/.json type replaces whatever Tika
			// detected, and the full name is restored.
			postprocessDoc(docName, metaData, contentTypeToBeSet);
			
			String detectedContentType = metaData.get(Metadata.CONTENT_TYPE);
			// Parameters after the media type are dropped before the support check, e.g.
			// "text/plain; charset=ISO-8859-1" is checked as "text/plain".
			String extractedContentType = this.parseContentType(detectedContentType);
			if (!CSConfFile.getInstance().supportsType(extractedContentType)) {
				log.info("Ignoring resource " + docName
						+ " which has an unsupported" + " content-type : "
						+ extractedContentType);
				throw formThrowableDocParseException(docName, extractedContentType, null);
			}

			// The full detected string is compared, so only an exact "text/csv" (any case) is
			// split into rows; the .csv override always produces that exact value.
			if ((detectedContentType.equalsIgnoreCase("text/csv")==true) &&
			  ((this.sourceConfig.getCSVTreatment().equals(CSImportConstants.CSVTreatment.TEXT)) == false)){
				return (new CsvRecordGenerator(metaData, sourceConfig)).generate(doc);
			}
			else {
				DefaultIndexRecord record = new DefaultIndexRecord(sourceMetadata, sourceConfig.getApiVersion());

				if (sourceConfig.isMetadataEnabled()){
					// Metadata.get returns the first value of each name, so each metadata name
					// becomes a single-valued field.
					for (String key : metaData.names()) {
						record.add(key, metaData.get(key));
					}
				}
				if (sourceConfig.isContentEnabled()){
					// The body text is at most the write limit in length and is trimmed of
					// surrounding whitespace.
					record.add("content", handler.toString().trim());
				}
				records.add(record);
			}
		} catch (CSImportParseException e){
			throw e;
		} catch (Exception e) {
			CSImportParseException throwMe = new CSImportParseException(e);
			if (sourceMetadata != null){
				throwMe.setSourceName(sourceMetadata.getName());
			}
			throw throwMe;
		}
		return records.iterator();
	}
	
	/**
	 * The first map entry whose extension ends the name wins. The name is cut at the first
	 * occurrence of the extension, e.g. "a.csv.csv" becomes "a". Names with no mapped extension
	 * are passed to Tika unchanged.
	 */
	private String preprocessDoc(String docName, Metadata metaData) {
		Iterator<Map.Entry<String, String>> iter = unhandledExtensionsMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> pairs = iter.next();
			String extension = pairs.getKey();
			if (docName.endsWith(extension)) { // strip the extension from the resource name
				metaData.set("resourceName", docName.substring(0, docName.indexOf(extension)));
				return pairs.getValue();
			}
		}
		metaData.set("resourceName", docName); // docname needs to be captured for the rest of the file types as well
		return null;
	}
	
	private void postprocessDoc(String docName, Metadata metaData,
			String contentTypeToBeSet) {
		// Restores the unstripped name alongside the forced type; does nothing when no extension
		// matched.
		if (contentTypeToBeSet != null) {
			metaData.set(Metadata.CONTENT_TYPE, contentTypeToBeSet);
			metaData.set("resourceName", docName);
		}
	}

	private String parseContentType(String detectedContentType) {
		return detectedContentType.split(CONTENTTYPE_DELIMITERS)[0].trim();
	}
	
	/**
	 * The message depends on which inputs are present: both gives the unsupported type plus the
	 * cause's message; only the cause gives its message; only the type gives the unsupported-type
	 * text; neither gives an empty message. The initial "Parse failed." exception is replaced in
	 * every branch.
	 */
	private CSImportParseException formThrowableDocParseException(String docName,
			String contentType, Exception e) {
		CSImportParseException throwMe = new CSImportParseException("Parse failed.");
		if (e != null) {
			if (contentType != null)
				throwMe = new CSImportParseException("Source has an "
						+ "unsupported content-type : " + contentType + " "
						+ e.getMessage());
			else
				throwMe = new CSImportParseException(e.getMessage());
		} else {
			if (contentType != null)
				throwMe = new CSImportParseException("Source has an "
						+ "unsupported content-type : " + contentType);
			else
				throwMe = new CSImportParseException("");
		}
		if (docName != null) {
			throwMe.setSourceName(docName);
		}
		return throwMe;
	}
}
