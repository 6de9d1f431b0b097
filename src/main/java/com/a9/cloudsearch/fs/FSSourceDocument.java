/*
 * Presents a local file as a source document. Content opens a new FileInputStream on each call.
 * Metadata reads the name, absolute path, length and modification time from the file when asked,
 * and content type is detected from the bytes plus the file name. Attributes are null, and the
 * constructor's source config is not kept.
 */
package com.a9.cloudsearch.fs;

import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.csimport.SourceDocumentAttributes;
import com.a9.cloudsearch.csimport.SourceDocumentContent;
import com.a9.cloudsearch.csimport.SourceDocumentMetadata;
import com.a9.cloudsearch.utils.ContentTypeDetector;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;

/**
 * Implementation of Source Document for file system
 *
 */
public class FSSourceDocument implements SourceDocument {

	private File file;
	
	public FSSourceDocument(String pathname, CSImportDataSourceConfig sourceConfig) {
		file = new File(pathname);
	}
	
	public SourceDocumentContent getSourceContent() {
		 return new SourceDocumentContent() {
			 @Override
		     public InputStream getContent() throws IOException {
		         // Each call returns a new stream, which the caller must close.
		         return new FileInputStream(file);
		     }
		 };
	}

	public SourceDocumentMetadata getSourceMetadata() {
		return new SourceDocumentMetadata() {
			public String getId() {
				return file.getAbsolutePath();
			}

			public long getModifiedTime() {
				// java.io.File returns 0 here, and from length(), when the file does not exist.
				return file.lastModified();
			}

			public String getName() {
				return file.getName();
			}

			public String getLocation() {
				return file.getAbsolutePath();
			}

			public long size() {
				return file.length();
			}
			
			public String getContentType() throws IOException {
		        Detector detector = ContentTypeDetector.getDetector();
		        Metadata metadata = new Metadata();
		        // Passing the file name lets the detector use the extension as a hint alongside
		        // the bytes.
		        metadata.set(Metadata.RESOURCE_NAME_KEY, file.getName());
		        // The stream is buffered because Tika detection needs mark/reset support, and
		        // try-with-resources closes the stream this call opened.
		        try (BufferedInputStream in = new BufferedInputStream(getSourceContent().getContent())) {
		            return detector.detect(in, metadata).toString();
		        }
			}
		}; 
	}

	@Override
	public SourceDocumentAttributes getSourceAttributes() {
		return null;
	}

}
