package com.telmeno.helpers;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Tools around file
 */
public class FileUtils implements FilenameFilter {

	/**
	 * accept keeps names that end with this string as a plain suffix, so no dot is required before
	 * it.
	 */
	private String extension = null;

	public FileUtils(String extension) {
		this.extension = extension;
	}

	/**
	 * Returns "" when no dot follows the last '/' or '\\': "a.v2/readme" gives "", and
	 * "a/b.tar.gz" gives "gz".
	 */
	public static String getFileExtension(String fileName) {
        int dotInd = fileName.lastIndexOf('.'),
                sepInd = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        if( dotInd<=sepInd )
            return "";
        else
            return fileName.substring(dotInd+1);
    }
	    
	// Fails if file does not exist. Return true if success.
	public static boolean deleteRecursively(File dir) throws IOException {
		// Children go first because File.delete fails on a non-empty directory. Their results are
		// ignored, so only the top entry decides the return value.
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursively(child);
				}
			}
		}
		return dir.delete();
	}

    // Fails if file does not exist. Return true if success.
	public static boolean deletePath(String path) throws Exception {
        return deleteRecursively(new File(path));
	}

	@Override
	public boolean accept(File dir, String name) {
		return (name.endsWith(extension));
	}

}
