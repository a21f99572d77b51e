/*
 * Builds a zip on a buffered stream: add opens an entry, the caller writes to the returned stream,
 * and close ends it. The static write methods create the writer, let the listener add files, then
 * close it.
 */
package com.solvelin.appsupport.subclasses;

import android.content.Context;
import android.net.Uri;

import com.solvelin.appsupport.helper.IS;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;

public class ZipWriter {

	ZipOutputStream zos;
	
	public ZipWriter(OutputStream os) {
		zos = new ZipOutputStream(new BufferedOutputStream(os));
	}

	/**
	 * Returns the shared ZipOutputStream, so bytes go to this entry until the next add. A null or
	 * empty name throws Error.
	 */
	public OutputStream add(String fileName) throws IOException {
		if(fileName == null || fileName.length() == 0)
			throw new Error("Invalid fileName="+fileName);

		ZipEntry entry = new ZipEntry(fileName);
		zos.putNextEntry(entry);
		
		return zos;
	}
	
	/**
	 * Finishes the archive and flushes the buffer.
	 */
	public void close() throws IOException {
		zos.close();
	}


	public static void write(Context cx, Uri uri, ZipWriterListener listener) throws IOException, JSONException {
		OutputStream os = IS.getOutputStream(cx, uri);
		write(os, listener);
	}

	public static void write(OutputStream os, ZipWriterListener listener) throws IOException, JSONException {
		ZipWriter zw = new ZipWriter(os);
		listener.writeFiles(zw);
		zw.close();
	}

	public interface ZipWriterListener {
		void writeFiles(ZipWriter zw) throws IOException, JSONException;
	}
}
