/*
 * Loads the `generate-sdf-content-types` list from the `conf` directory once and answers whether a
 * content type is on it. `getInstance` lazily builds the single instance under the class lock. The
 * private constructor runs `init`, which fills the set and flag before the instance is returned,
 * so `supportsType` only reads state that is already complete.
 */
package com.a9.cloudsearch.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class CSConfFile {

	private static Logger log = Logger.getLogger(CSConfFile.class);
    // Singleton
    private static CSConfFile instance;

    private final static String CONF_DIR_NAME = "conf";
    private final static String SUPPORTED_CONTENTTYPES_FILENAME = "generate-sdf-content-types";
    private final static String COMMENT_CHAR = "#";
    private final static String ALLOW_ALL = "allow-all";
    
    /**
     * Returns the singleton instance of the CSConfFile
     * 
     * @return
     */

    public static synchronized  CSConfFile getInstance() throws IOException {
        if (instance == null) {
            instance = new CSConfFile();
        }
        return instance;
    }

    /**
     * Constructor. This is private to force the singleton pattern.
     *
     */
    private CSConfFile() throws IOException {
        init();
    }

    


    /**
     * Assigned only after the file has been opened. If opening fails, construction throws and no
     * instance exists, so `supportsType` never sees null here.
     */
    private Set<String> supportedContentTypes = null;
    private boolean allowAllTypes = false;
    
    /**
     * Each line is trimmed. Lines starting with `#` are skipped, and `allow-all` in any case sets
     * the flag. Every other line is stored verbatim, so a blank line adds the empty string.
     */
    private void init() throws IOException {

    	
        InputStream is = null;
        try {
        	is = CSPropertiesReader.getInputStream(CONF_DIR_NAME, SUPPORTED_CONTENTTYPES_FILENAME);
        	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        	String supportedCT = null;
        	supportedContentTypes = new HashSet<String>();
        	while ((supportedCT = reader.readLine()) != null) {
        		String supportedContetntType = supportedCT.trim();
        		if (supportedContetntType.startsWith(COMMENT_CHAR)) {
        			continue;
        		}
        		
        		if (supportedContetntType.equalsIgnoreCase(ALLOW_ALL)) {
        			allowAllTypes = true;
        			continue;
        		}
        		
        		supportedContentTypes.add(supportedContetntType);
        	}
        }
        
        catch (FileNotFoundException e) {
            // This catch must come before the `IOException` catch because `FileNotFoundException`
            // is a subclass of it. Both failures surface as `IllegalArgumentException`.
            throw new IllegalArgumentException("Error loading configuration file conf" + File.separator + SUPPORTED_CONTENTTYPES_FILENAME + " : File not found");            
        } catch (IOException e) {
            throw new IllegalArgumentException("Error loading configuration file " + SUPPORTED_CONTENTTYPES_FILENAME  + " : " + e.getMessage());
        } finally {
            // The stream is null when `getInputStream` threw, so it is closed only if it was
            // opened. A close failure is only logged, so the outcome of the load is kept.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                	log.warn("Exception trying to close the inputstream while reading configuration file " + SUPPORTED_CONTENTTYPES_FILENAME + " : " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Only the `allow-all` keyword is matched ignoring case; set lookups are exact. With just
     * `text/html` listed, `text/html` returns true but `TEXT/HTML` returns false.
     */
    public boolean supportsType(String contentType) {
    	if (allowAllTypes) {
    		return true;
    	}
    	return supportedContentTypes.contains(contentType);
    }

}
