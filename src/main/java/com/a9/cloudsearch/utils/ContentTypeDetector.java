package com.a9.cloudsearch.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.tika.detect.CompositeDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.detect.TextDetector;
import org.apache.tika.detect.TypeDetector;
import org.apache.tika.mime.MimeTypes;

@Deprecated
public class ContentTypeDetector {
	private ContentTypeDetector()
	{
		
	}
	
	/**
	 * Builds a new composite on every call from Tika's default MimeTypes registry, TextDetector and
	 * TypeDetector, in that order.
	 */
	public static Detector getDetector()
	{
		List<Detector> all = new ArrayList<Detector>();
		
		all.add(MimeTypes.getDefaultMimeTypes());
		all.add(new TextDetector());
		all.add(new TypeDetector());
		
		return new CompositeDetector(all);
	}
}
