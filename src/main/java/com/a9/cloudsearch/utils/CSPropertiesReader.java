package com.a9.cloudsearch.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

public class CSPropertiesReader {

    private static final String CS_HOME = "CS_HOME";

    /**
     * Returns the CS_HOME directory with a trailing separator, or an empty
     * string if it is not set.
     */
    private static String getPathRoot() {
        String csHome = "";
        // Get the CSHome environment variable
        Map<String, String> env = System.getenv();
        if (env.containsKey(CS_HOME)) {
            csHome = env.get(CS_HOME);
        }
        // The separator is appended so plain concatenation works, e.g. "/opt/cs" becomes
        // "/opt/cs/conf/name".
        if (csHome.length() > 0 && !csHome.endsWith(File.separator)) {
            csHome += File.separator;
        }
        return csHome;
    }

    public static InputStream getInputStream(String sourceDir,
            String sourceName) throws FileNotFoundException {

        String confFileName = getPathRoot() + sourceDir + File.separator + sourceName;
        // Get a handle to the configuration file
        InputStream is = null;
        // The classpath is searched only when CS_HOME is unset. It tries "conf/name" first, then
        // the bare name.
        if (getPathRoot().equalsIgnoreCase("")) {
            ClassLoader cLoader = CSPropertiesReader.class.getClassLoader();
            is = cLoader.getResourceAsStream(confFileName);
            if (is != null) {
                return is;
            }
            is = cLoader.getResourceAsStream(sourceName);
            if (is != null) {
                return is;
            }
        }

        // Fall back to looking for it in the path
        File confFile = new File(sourceDir + File.separator + sourceName);
        if (confFile.isFile()) {
            return new FileInputStream(confFile);
        }

        // Fall back to looking for it under CS_HOME
        return new FileInputStream(new File(confFileName));
    }
}
