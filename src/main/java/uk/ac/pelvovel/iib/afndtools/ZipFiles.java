/*
 * Saves the submission files and the report into a zip archive at a path the user picks. save asks
 * for the path, adds .zip when it is missing, writes each non-null file as an entry named by its
 * slot number, then adds the report as a final entry. If writing fails, a dialog shows the error;
 * cancelling the chooser writes nothing.
 */
package uk.ac.pelvovel.iib.afndtools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class ZipFiles {
	public static void save(File[] files, String report)
	{
		try {
			JFileChooser fc = new JFileChooser();
			if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
	        {
	            File f = fc.getSelectedFile();
	            String filename = f.getPath();
	            // The check ignores case, so a name ending in .ZIP is kept as it is.
	            if (!filename.toLowerCase().endsWith(".zip")) {
	            	filename += ".zip";
	            }
	            // Stream to write the zip file
	            FileOutputStream fout = new FileOutputStream(filename);
	            // Make a ZipOutputStream to write the contents
	            ZipOutputStream zout = new ZipOutputStream(fout);
	            try {

	            // counter advances for null slots too, so entries are named by slot position: 1_,
	            // 2_, 3_ and so on.
	            int counter = 0;
	            for (File fileOut: files) {
	            	counter++;
	            	if (fileOut!=null) {
	            		addToZipFile(fileOut, counter, zout);
	            	}
	            }
	            addToZipFile(report, zout);
	            } finally {
	            // Closing zout writes the end of the archive; both streams are closed even when
	            // adding an entry throws.
	            zout.close();
	            fout.close();
	            }
	        }
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "The zip file could not be saved: " + e.getMessage());
		}
	}
	
	public static void addToZipFile(String report, ZipOutputStream zos)  throws FileNotFoundException, IOException 
	{
		// The report goes in under this fixed name, encoded with the platform's default character
		// set.
		String name = "6_report.txt";
		ZipEntry ze = new ZipEntry(name);
		zos.putNextEntry(ze); 
		byte[] b = report.getBytes();
        zos.write(b, 0, b.length);
        zos.closeEntry();
	}
	
	public static void addToZipFile(File fileOut, int counter, ZipOutputStream zos)  throws FileNotFoundException, IOException 
	{
		System.err.println("Writing '" + fileOut.getPath() + "' to zip file");
		
		FileInputStream fis = new FileInputStream(fileOut);
		String name = counter + "_" + fileOut.getName();
		ZipEntry ze = new ZipEntry(name);
	    try {
	    zos.putNextEntry(ze);
	    byte[] buf = new byte[1024];
	    int len;
	    // read returns -1 at end of file, which ends the copy.
	    while ((len = fis.read(buf)) >= 0) {
	      zos.write(buf, 0, len);
	    }
	    zos.closeEntry();
	    } finally {
	    fis.close();
	    }
	    
	}
}
