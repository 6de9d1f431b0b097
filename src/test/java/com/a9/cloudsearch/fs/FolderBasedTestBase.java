/*
 * Base for tests that need a scratch folder. Before each test it sets the root log level to INFO
 * and creates ./test/ relative to the working directory, and after each test it deletes that
 * folder and everything in it.
 */
package com.a9.cloudsearch.fs;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;

public abstract class FolderBasedTestBase {
    protected static final String TEST_FOLDER = "./test/";
    private File folder;

    public File getTestFolder() {
        return folder;
    }

    @Before
    public void setLoglevel() {
        Logger rootLogger = Logger.getRootLogger();
        rootLogger.setLevel(Level.INFO);
    }

    @Before
    public void createTestFolder() {
        folder = new File(TEST_FOLDER);
        folder.mkdirs();
    }
    @After
    public void cleanUp() {
        deleteFolder(folder);
    }

    protected void deleteFolder(File dir) {
        // Contents go first because File.delete fails on a directory that is not empty.
        for (File t : dir.listFiles()) {
            if (t.isDirectory()) {
                deleteFolder(t);
            } else {
                t.delete();
            }
        }
        dir.delete();
    }
}
