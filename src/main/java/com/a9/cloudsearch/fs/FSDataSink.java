/*
 * Writes SDF documents to numbered files on local disk. Each write and the close are handed to an
 * OutputStreamDataSink built from the config's document-count limit, MB limit and output format.
 * This object is passed to it as the source of output streams: next() opens a new file on every
 * call, and hasNext() never runs out.
 */
package com.a9.cloudsearch.fs;

import com.a9.cloudsearch.common.OutputStreamDataSink;
import com.a9.cloudsearch.common.OutputStreamIterator;
import com.a9.cloudsearch.csimport.CSImportConnectionException;
import com.a9.cloudsearch.csimport.DataSink;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.sdf.SdfDocument;
import com.a9.cloudsearch.service.util.ApiVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.transform.TransformerConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Implementation of data Sink for local file system
 *
 */
public class FSDataSink extends OutputStreamIterator implements DataSink 
{
	private FSSinkConfig sinkConfig;	
	OutputStreamDataSink outSink;
	/**
	 * Incremented before each use, so the first file is numbered 1.
	 */
	private long fileCount = 0;
	private static final Logger log = Logger.getLogger(FSDataSink.class);
	
    public FSDataSink(FSSinkConfig sConfig) throws TransformerConfigurationException, SAXException
    {
    	this.sinkConfig = sConfig;
    	outSink =  new OutputStreamDataSink(this, sinkConfig.getMaxNumberOfDocs(), sinkConfig.getMaxBatchSizeInMB(), sinkConfig.getOutputFormat());
    }

	@Override
	public long write(SdfDocument doc) throws IOException, CSImportConnectionException {		
		
		return outSink.write(doc);
	}
	
	@Override
	public void write(Iterator<SdfDocument> sdfDocuments) throws IOException, CSImportConnectionException {
		outSink.write(sdfDocuments);
		
	}

	@Override
	public void close() throws IOException {
		outSink.close();
		
	}

	@Override
	public boolean hasNext() {
		// Always true, because another output file can always be created.
		return true;
	}

	@Override
	public OutputStream next() {
		try {
			// The output location is a plain prefix. With the V2013 API and JSON format, "/out/"
			// gives "/out/1.json" and then "/out/2.json", while "/out/batch" gives
			// "/out/batch1.json".
			String path = sinkConfig.getOutputLocation() + ++fileCount + getFileExtension();
			return new FileOutputStream(new File(path));
		} catch (FileNotFoundException e) {
			log.error("File not found", e);
			// The counter has already advanced, so a failed open still uses up that number.
			return null;
		}		
	}

	@Override
	public void remove() {
		// not used
		
	}

	/**
	 * Only V2013 changes the extension. Every other API version gets ".sdf" whatever the format.
	 * V2013 gives ".json", or ".xml" when the format is XML_FORMAT.
	 */
	public String getFileExtension() {
		String extension = ".sdf";

		if(sinkConfig.getApiVersion().equals(ApiVersion.V2013)) {
			extension = ".json";
			if(sinkConfig.format == SdfConstants.SdfFormat.XML_FORMAT) {
				extension = ".xml";
			} 
		}
		return extension;
	}
}
