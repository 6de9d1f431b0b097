package com.a9.cloudsearch.fi;

import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.csimport.SourceDocumentAttributes;
import com.a9.cloudsearch.csimport.SourceDocumentContent;
import com.a9.cloudsearch.csimport.SourceDocumentMetadata;
import com.a9.cloudsearch.utils.ContentTypeDetector;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;

/**
 * Implementation of Source Document for stream source config
 */
public class FISourceDocument implements SourceDocument {

	/**
	 * Wraps an uploaded FileItem. It has no path or timestamp, so the location is always empty and
	 * the modified time is always zero.
	 */
	private FileItem theFileItem;
	
	
	public FISourceDocument(FileItem theFileItem) {
		this.theFileItem = theFileItem;
	}
	
	public SourceDocumentContent getSourceContent() {
		return new SourceDocumentContent() {
			public InputStream getContent() throws IOException {
				return theFileItem.getInputStream();
			}
		};
	}

	public SourceDocumentMetadata getSourceMetadata() {
		return new SourceDocumentMetadata() {
			public String getContentType() throws IOException {
		        Detector detector = ContentTypeDetector.getDetector();
		        Metadata metadata = new Metadata();
		        metadata.set(Metadata.RESOURCE_NAME_KEY, "STREAM");
		        // Tika detectors need a stream that supports mark/reset, hence the buffering. Each
		        // call opens a fresh stream from the item, closed here. The fixed resource name gives no
		        // extension hint, so detection rests on the content bytes.
		        try (BufferedInputStream in = new BufferedInputStream(getSourceContent().getContent())) {
		            return detector.detect(in, metadata).toString();
		        }
			}

			// Id and name are both the client-supplied file name, so two uploads with the same
			// name share an id.
			public String getId() {
				return theFileItem.getName();
			}

			public String getLocation() {
				return "";
			}

			public long getModifiedTime() {
				return 0L;
			}

			public String getName() {
				return theFileItem.getName();
			}

			public long size() {
				return theFileItem.getSize();
			}
			
		};
	}

	public SourceDocumentAttributes getSourceAttributes() {
		return null;
	}

}
