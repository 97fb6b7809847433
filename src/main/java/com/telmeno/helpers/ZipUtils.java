package com.telmeno.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Files with a .zip extension are skipped wherever they appear, so existing archives are never
 * packed.
 */
public class ZipUtils {
	
	/**
	 * Entry names are relative to sourceDir: sourceDir/a/b.txt becomes "a/b.txt". Directories get
	 * no entries of their own, so empty ones do not appear.
	 */
	public static void zipDirectory(String sourceDir, String zipFileName) throws Exception {
        //create ZipOutputStream to write to the zip file
        FileOutputStream fos = new FileOutputStream(zipFileName);
        ZipOutputStream zos = new ZipOutputStream(fos);
        try {
            //add the content of the directory to the ZipOutputStream
            addDirectoryToZip("",sourceDir,zos);

            zos.flush();
        } finally {
            //close resources
            zos.close();
        }
	}

    private static void addToZip(String path, String srcFile, ZipOutputStream zipOut) throws Exception
    {
		// File or Directory to be added in the zip
		File file = new File(srcFile);
		if (file.isDirectory()) {
            // Add in the zip the files found in the directory
			addDirectoryToZip(path,srcFile,zipOut);
		} else if (!FileUtils.getFileExtension(file.getName()).equalsIgnoreCase("zip")) {

			// Copies the file in 1 KB chunks.
			byte[] buf = new byte[1024];
			int len;

			// Fichier
			FileInputStream in = new FileInputStream(srcFile);
			try {
				// Name of the file in the zip
				zipOut.putNextEntry(new ZipEntry(path));
				while ((len = in.read(buf)) > 0) {
					zipOut.write(buf, 0, len);
				}
			} finally {
				in.close();
			}
		}
    }

	public static void zipFiles(ArrayList<String> filesList, String zipFileName) throws Exception {
        //create ZipOutputStream to write to the zip file
 		FileOutputStream fos = new FileOutputStream(zipFileName);		 
		ZipOutputStream zos = new ZipOutputStream(fos);
		try {
			for (String srcFile : filesList) {
				// The name keeps the leading '/': "/sdcard/log.txt" becomes "/log.txt". Files under a
				// listed directory are named below that path.
				String path=srcFile.substring( srcFile.lastIndexOf('/') );
				addToZip(path,srcFile,zos);
			}
			zos.flush();
		} finally {
			//close the zip file
			zos.close();
		}
 	}

    private static void addDirectoryToZip(String path, String srcFolder, ZipOutputStream zos) throws Exception
    {
    	//get folder list for the source folder
		File folder = new File(srcFolder);

		for (String fileName : folder.list()) {
			if (path.equals("")) {
                // Add in the zip the files in the dir (for the first call)
                addToZip(fileName ,srcFolder + "/" + fileName, zos);
            } else {
                // Keep directory tree for the next calls
                addToZip(path + "/" + fileName, srcFolder + "/" + fileName, zos);
            }
		}
	}
}
