package com.a9.cloudsearch.fs;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.log4j.Logger;

/**
 * Class for listing files in a directory.
 */
public class FSListFiles implements Iterator<String> {
    /**
     * The location is expanded once in the constructor; iteration only walks that fixed list.
     */
    private Iterator<File> iter; // Top level fileIterators
    private static Logger log = Logger.getLogger(FSListFiles.class);

    /**
     * Constructor for FSListFiles
     * @param location source location for files. Location can be file, folder or wildcard(for both file and directory)
     */
    public FSListFiles(String location) {
        File path = new File(location);
        List<File> locations = new ArrayList<File>();
        // A directory contributes only its direct child files, not subdirectories or anything
        // below them.
        if (path.isDirectory()) {
            locations = listFilesInDirectory(path, new FileFilter() {
                public boolean accept(File file) {
                    return file.isFile();
                }
            });
        } else if (path.isFile()){
            locations.add(path);
        } else {
            // A path that is neither file nor directory is treated as a wildcard, matched from the
            // nearest existing ancestor. If no ancestor exists, nothing is listed.
            File parent = path.getParentFile();             // Path contains a wildcard. Taking the first existing parent.
            while (parent != null && !parent.exists()) {
                parent = parent.getParentFile();
            }
            if(parent != null) {
                String wildCard;
                if(File.separator.equals(parent.toString())) {
                    wildCard  = path.getAbsolutePath().substring(parent.getAbsolutePath().toString().length());
                } else {
                    wildCard  = path.getAbsolutePath().substring(parent.getAbsolutePath().toString().length() + 1);
                }
                // split the path by file separator
                Pattern seperatorPattern = Pattern.compile(File.separator, Pattern.LITERAL);
                // LITERAL is needed because the Windows separator is a backslash, which is a regex
                // escape.
                List<String> subWildCards = Arrays.asList(seperatorPattern.split(wildCard));
                getLocationsFromWildCard(locations, parent, subWildCards);
            }
        }
        if (locations.size() == 0) {
            log.warn("Source file not found at the location " + location);
        }
        iter = locations.iterator();
    }

    /**
     * Breadth-first search: each wildcard segment is matched against every folder reached by the
     * previous segment. An empty File in the queue marks the end of a level.
     */
    private void getLocationsFromWildCard(List<File> locations, File parent, List<String> subWildCards) {
        Iterator<String> iter = subWildCards.iterator();
        // Use FIFO implementation for level by level search.
        Queue<File> folders = new LinkedBlockingQueue<File>();
        folders.add(parent);
        folders.add(new File("")); // add a dummy file to break at last wildcard element
        while (iter.hasNext()) {
            String next = iter.next();
            File folder = folders.remove();
            // Meeting the marker first means the previous level yielded no folders, so later
            // segments cannot match. The root also has an empty name, so the path check keeps the
            // root from being taken for the marker.
            if(folder.getName().equals("") && !folder.getPath().equals(File.separator)){
                // last wildcard element is already traversed
                break;
            }
            do {
                List<File> children = getFileFromWildCard(folder, next, !iter.hasNext());
                for (File file : children) {
                    // On a non-final segment only directories move on and files are dropped. On
                    // the final segment, files are kept, and a matched directory adds every file
                    // beneath it.
                    if (iter.hasNext() && file.isDirectory()) {
                        // add the folder because this is the next wildcard element
                        folders.add(file);
                    }
                    else if (!iter.hasNext()) {
                        // traversed last
                        if (file.isDirectory()) {
                            // Getting this point because of wildcard list by **
                            locations.addAll(getFiles(file, true, false));
                        } else {
                            locations.add(file);
                        }
                    }
                }
                // Drains the current level up to its marker; a new marker is then queued to close
                // the next level.
                folder = folders.remove();
            } while (!folder.getName().equals(""));
            folders.add(new File("")); // add a dummy file to signal level break.
        }
    }

    /***
     * return files or folder present in the folder path.
     * if isFile: return files present in the folder, else return folders
     * if isRecursive: traverse sub folders
     * @param file: location for the source files
     * @param isFile: filter: if true return files else return folders
     * @param isRecursive: if true traverse subfolders
     * @return List of files
     */
    private List<File> getFiles(File file, boolean isFile, boolean isRecursive) {
        List<File> locations = new ArrayList<File>();
        List<File> listOfFiles = listFilesInDirectory(file, null);
        for (File f : listOfFiles) {
            if (isFile && f.isFile()) {
                locations.add(f);
            } else if (f.isDirectory()) {
                if (isRecursive) {
                    locations.addAll(getFiles(f, isFile, isRecursive));
                }
                if(!isFile) {
                    locations.add(f);
                }
            }
        }
        return locations;
    }

    /**
     * Returns the list of files from a folder for a given wildcard pattern.
     * @param parent : source folder
     * @param wildCard : wildcard pattern to be searched
     * @param isLastSubWildCard : if its the last subWildCard then return only files
     * @return List of files
     */
    private List<File> getFileFromWildCard(File parent, String wildCard, boolean isLastSubWildCard) {
        // "**" matches at any depth below the parent, excluding the parent itself. "*" lists
        // direct children unfiltered. Other segments are matched against names with
        // WildcardFileFilter.
        if (wildCard.equals("**")) {
            return getFiles(parent, isLastSubWildCard, true);
        } else if (wildCard.equals("*")) {
            return listFilesInDirectory(parent, null);
        } else {
            FileFilter fileFilter = new WildcardFileFilter(wildCard);
            return listFilesInDirectory(parent, fileFilter);
        }
    }



    private List<File> listFilesInDirectory(File dir, FileFilter filter){
        File[] arrayOfFiles = dir.listFiles(filter);
        // listFiles returns null for a non-directory or an I/O error. That case is treated as
        // empty with a warning, so one unreadable folder does not stop the walk.
        if(arrayOfFiles == null) {
            log.warn("Skipping " + dir.getAbsolutePath() + "...");
            return new ArrayList<File>();
        }
        return Arrays.asList(arrayOfFiles);
    }

    @Override
	public boolean hasNext() {
		return iter.hasNext();
	}

	@Override
	public String next() {
		// Paths keep the form of the given location, relative if it was relative.
		return iter.next().getPath();
	}
	@Override
	public void remove() {
		//not used
	}
}
