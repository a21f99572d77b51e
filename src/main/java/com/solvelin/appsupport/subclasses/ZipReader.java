/*
 * Walks a zip stream, handing each entry name and the shared ZipInputStream to the listener.
 */
package com.solvelin.appsupport.subclasses;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipReader {

	public static void read(InputStream is, ZipReaderListener l) throws IOException {
		ZipInputStream zis = new ZipInputStream(is);
		
		ZipEntry ze;
		while((ze = zis.getNextEntry()) != null) {
			// Reads from zis stop at this entry's end, and getNextEntry skips whatever the
			// listener left unread.
			l.readFile(ze.getName(), zis);
		}
	}


	public interface ZipReaderListener {
		void readFile(String file, InputStream is) throws IOException;
	}
}
