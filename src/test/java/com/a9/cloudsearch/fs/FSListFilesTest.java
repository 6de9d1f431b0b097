/*
 * Builds a small tree of empty files and checks which file names FSListFiles yields for a plain
 * path, a folder and wildcard patterns.
 */
package com.a9.cloudsearch.fs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class FSListFilesTest extends FolderBasedTestBase {

    /**
     * Resolves the location under the test folder and keeps only the file names, sorted so that
     * listing order does not matter.
     */
    private List<String> list(String location) {
        List<String> names = new ArrayList<>();
        for (FSListFiles files = new FSListFiles(new File(getTestFolder(), location).getPath()); files.hasNext();) {
            names.add(new File(files.next()).getName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void filesFoldersAndWildcardsAreListed() throws IOException {
        for (String path : new String[] {"a.txt", "b.csv", "sub/c.txt", "sub/deep/d.txt", "other/e.txt"}) {
            File file = new File(getTestFolder(), path);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        assertEquals(Arrays.asList("a.txt"), list("a.txt"));
        // An empty location is the test folder itself; only its direct files are listed, not those
        // in subfolders.
        assertEquals(Arrays.asList("a.txt", "b.csv"), list(""));
        assertEquals(Arrays.asList("a.txt"), list("*.txt"));
        // A single * covers exactly one folder level, so sub/deep/d.txt is left out.
        assertEquals(Arrays.asList("c.txt", "e.txt"), list("*/*.txt"));
        // ** covers any depth, which brings in sub/deep/d.txt.
        assertEquals(Arrays.asList("c.txt", "d.txt", "e.txt"), list("**/*.txt"));
        assertEquals(Arrays.asList("c.txt", "d.txt"), list("sub/**"));
        // A folder that does not exist gives an empty listing rather than an error.
        assertEquals(Collections.emptyList(), list("missing/*.txt"));
    }
}
