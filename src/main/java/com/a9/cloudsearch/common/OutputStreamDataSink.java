/*
 * Writes SDF documents to a sequence of output streams taken from an iterator, rolling to the next
 * stream when the current one reaches a document-count or size limit. The writer is created on the
 * first write, as XML or JSON according to the format, and each roll closes the old writer before
 * opening the next. close closes only the current writer.
 */
package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportConnectionException;
import com.a9.cloudsearch.csimport.DataSink;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.sdf.SdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.transform.TransformerConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class OutputStreamDataSink implements DataSink {
	/**
	 * Documents in the current stream, counting the one being written.
	 */
	long docCount = 0;
	private long maxDocSize = 0;
	private long maxFileSize = 0;
	private SdfConstants.SdfFormat format;

	OutputStreamIterator streamIter;
	SdfDataWriter dataWriter;
	private static final Logger log = Logger.getLogger(OutputStreamDataSink.class);

	public OutputStreamDataSink(OutputStreamIterator iter, long maxDocSize, long maxFileSize, SdfConstants.SdfFormat format)
			throws TransformerConfigurationException, SAXException {
		this.streamIter = iter;
		this.format = format;
		this.maxDocSize = maxDocSize;
		this.maxFileSize = maxFileSize;
	}

	private SdfDataWriter createSDFWriter(OutputStream next) throws CSImportConnectionException{
		if(format.equals(SdfConstants.SdfFormat.XML_FORMAT)){
			return new SdfXmlDataWriter(next);
		}
		else if(format.equals(SdfConstants.SdfFormat.JSON_FORMAT)){
			return new SdfJsonDataWriter(next);
		}
		return null;
	}
	
	@Override
	public void close() throws IOException {
		try {
			if (dataWriter != null) {
				dataWriter.close();
			}
		} catch (CSImportConnectionException e) {
			log.error("Error while closing stream", e);
			throw new IOException(e);
		}
	}

	@Override
	public long write(SdfDocument doc) throws IOException, CSImportConnectionException {
		// Both limits must be non-zero; otherwise nothing is written and 0 is returned.
		if ((maxDocSize != 0) && (maxFileSize != 0)) {
			long sizeAdded = 0;
			if (dataWriter == null) {
				dataWriter = createSDFWriter(streamIter.next());
			}

			// With maxDocSize 1000, the 1001st document triggers a roll and becomes the first in
			// the new stream, with the count reset to 1.
			boolean shouldRoll = (++docCount) > maxDocSize;

			// Size is compared in whole megabytes by integer division, e.g. 5,000,000 bytes counts
			// as 4 MB. The check runs before writing, so a stream can exceed the limit by the last
			// document written to it.
			if (((dataWriter.getSize() / 1024 / 1024) >= maxFileSize) || (shouldRoll)) {
				dataWriter.close();
				dataWriter = createSDFWriter(streamIter.next());
				docCount = 1;
			}

			long sizeBeforeWrite = dataWriter.getSize();
			dataWriter.write(doc);
			// The return value is the growth in the writer's reported size caused by this
			// document.
			sizeAdded = dataWriter.getSize() - sizeBeforeWrite;

			return sizeAdded;
		}
		return 0;
	}

	@Override
	public void write(Iterator<SdfDocument> sdfDocuments) throws IOException, CSImportConnectionException {
		// Each document goes through the single-document write, so the limits and rolling apply to
		// every one.
		while(sdfDocuments.hasNext()){
			write(sdfDocuments.next());
		}
	}
}
