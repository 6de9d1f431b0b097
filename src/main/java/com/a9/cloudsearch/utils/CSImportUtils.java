/*
 * Converts timestamps with a numeric zone offset into epoch milliseconds.
 */
package com.a9.cloudsearch.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public class CSImportUtils {
	// Defeat instantiation.
	private CSImportUtils() {
	}

	private static Logger log = Logger.getLogger(CSImportUtils.class);
	
	public static long getTimestamp(String time) {
        // Building a fresh formatter on each call keeps `SimpleDateFormat`'s mutable state out of
        // shared use.
        SimpleDateFormat pattern = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            return pattern.parse(time).getTime();
        } catch (ParseException e) {
        	log.error("Error parsing time:" + time + ", defaulting to 0");
        	// Unparseable input returns 0, which cannot be told apart from a genuine epoch-zero
        	// time.
        	return 0;
        }
	}
}
