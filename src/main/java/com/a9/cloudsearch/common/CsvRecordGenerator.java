/*
 * Turns a CSV document into a lazy iterator of records, one per data row. The content stream is
 * made markable so a config guesser can read its first lines and then reset to the start before
 * real parsing. Parsing uses the field delimiter, encapsulator and comment character from the
 * source config. The first parsed line becomes the headers, and CsvRecordIterator then pulls
 * further rows from the parser only as the caller iterates.
 */
package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.CSImportParseException;
import com.a9.cloudsearch.csimport.IndexableRecord;
import com.a9.cloudsearch.csimport.RecordGenerator;
import com.a9.cloudsearch.csimport.SourceDocument;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVStrategy;
import org.apache.commons.csv.writer.CSVConfig;
import org.apache.commons.csv.writer.CSVConfigGuesser;
import org.apache.log4j.Logger;
import org.apache.tika.metadata.Metadata;

public class CsvRecordGenerator implements RecordGenerator {

	private static final char CSV_SEPERATOR = ',';

	private Metadata metaData;
	private CSImportDataSourceConfig sourceConfig;

	private static Logger log = Logger.getLogger(CsvRecordGenerator.class);

	public CsvRecordGenerator(Metadata metaData,
			CSImportDataSourceConfig sourceConfig) {
		this.metaData = metaData;
		this.sourceConfig = sourceConfig;
	}

	/**
	 * Decodes UTF-8 and maps every \r to \n so CR-only line endings split rows; a CRLF becomes
	 * "\n\n".
	 */
	class DecoratedInputStreamReader extends InputStreamReader {

		public DecoratedInputStreamReader(final InputStream in) {
			super(in, StandardCharsets.UTF_8);
		}

		@Override
		public int read() throws IOException {
			int c = super.read();
			if (c == '\r') {
				// Every carriage return is reported as a newline, so a CRLF pair reads as two
				// newlines.
				return '\n'; // convert \r to \n
			}
			return c;
		}

		@Override
		public int read(char[] cbuf, int offset, int length) throws IOException {
			int read = super.read(cbuf, offset, length);
			// Only the characters actually read are rewritten, in place; at end of stream read is
			// -1 and the loop does nothing.
			for (int i = 0; i < read; i++) {
				if (cbuf[offset + i] == '\r') {
					cbuf[offset + i] = '\n';
				}
			}
			return read;
		}
	}

	public Iterator<IndexableRecord> generate(final SourceDocument doc)
			throws CSImportParseException {
		try {
			InputStream in = doc.getSourceContent().getContent();

			// The guesser requires mark support, and BufferedInputStream provides it.
			if (!in.markSupported()) {
				in = new BufferedInputStream(in);
			}
			
			CSVConfig config = null;
			try {
				// Guessing reads ahead and then resets the stream. An
				// ArrayIndexOutOfBoundsException is only logged, and config stays null.
				config = new NoArrayOverflowCsvConfigGuesser(in).guess();	
			}
			catch (ArrayIndexOutOfBoundsException e){
				log.warn("Error detecting csv config, using default");
			}
			
			CSVStrategy strategy = new CSVStrategy(
					sourceConfig.getCSVFieldDelim(), sourceConfig.getCSVEncaps(), sourceConfig.getCSVCommentChar());			
			final CSVParser parser = new CSVParser(
					new DecoratedInputStreamReader(in), strategy);

			// The first line supplies the field names; an empty stream gives null, which the
			// iterator rejects as a header-only file.
			String headers[] = parser.getLine();
			return new CsvRecordIterator(doc, sourceConfig, metaData, parser,
					headers);
		} catch (IOException e) {
			// The source name is attached only when the document and its metadata are present.
			CSImportParseException throwMe = new CSImportParseException(e);
			if ((doc != null) && (doc.getSourceMetadata() != null))
				throwMe.setSourceName(doc.getSourceMetadata().getName());
			throw throwMe;
		}

	}

	/**
	 * Config guesser that samples at most eleven lines and restores the stream to its start
	 * afterwards.
	 */
	static class NoArrayOverflowCsvConfigGuesser extends CSVConfigGuesser {

		public NoArrayOverflowCsvConfigGuesser(InputStream inputStream) {
			super(getDecoratedInputStream(inputStream));
		}

		private static InputStream getDecoratedInputStream(
				InputStream inputStream) {
			if (!inputStream.markSupported()) {
				throw new IllegalArgumentException("marking not supported");
			}
			// Marking with the largest read limit keeps the mark valid however far the guesser's
			// buffered reader reads ahead.
			inputStream.mark(Integer.MAX_VALUE); // to automatically reset to
													// start after guessing
													// config
			return inputStream;
		}

		public CSVConfig guess() {
			try {
				BufferedReader bIn = new BufferedReader(new InputStreamReader(
						getInputStream()));
				String[] lines = new String[11];
				String line = null;
				int counter = 0;
				// readLine runs before the counter check, so at most 11 lines are stored (indexes
				// 0 to 10), and one extra line is consumed when that limit is hit.
				while ((line = bIn.readLine()) != null && counter <= 10) {
					lines[counter++] = line;
				}
				// With fewer than 10 lines read, e.g. 3, the array is shrunk to exactly 3 entries
				// so analyseLines sees no unfilled slots.
				if (counter < 10) {
					String[] newLines = new String[counter];
					System.arraycopy(lines, 0, newLines, 0, counter);
					lines = newLines;
				}
				analyseLines(lines);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			} finally {
				if (getInputStream() != null) {
					try {
						// reset returns the stream to the start mark for the real parse; mark(0)
						// then lets the buffer drop the retained bytes. Failures here are ignored.
						getInputStream().reset();
						getInputStream().mark(0); // marker not required
					} catch (Exception e) {
					}
				}
			}
			// config is the inherited field filled in by analyseLines; it is cleared after being
			// taken so the guesser no longer holds it.
			CSVConfig conf = config;
			// GC the config
			config = null;
			return conf;
		}
	}
}
