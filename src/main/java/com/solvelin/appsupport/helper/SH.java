/*
 * Stream helpers that copy an input to one or more outputs in 16 KB chunks. pipeStreamAndClose
 * closes the input and every output in a finally block, ignoring close errors.
 */
package com.solvelin.appsupport.helper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SH {
	
	public static void pipeStream(@NonNull InputStream in, @NonNull OutputStream out) throws IOException {
		byte[] buffer = new byte[16 * 1024];
		for (int len; (len = in.read(buffer)) != -1;)
			out.write(buffer, 0, len);
	}
	
	public static void pipeStream(@NonNull InputStream in, @NonNull OutputStream... out) throws IOException {
		byte[] buffer = new byte[16 * 1024];
		// Each chunk goes to every output in array order before the next read.
		for (int len; (len = in.read(buffer)) != -1;)
			for (OutputStream o : out)
				o.write(buffer, 0, len);
	}
	
	public static void pipeStreamAndClose(@NonNull InputStream in, @NonNull OutputStream... out) throws IOException {
		try {
			// With no outputs nothing is read, but the input is still closed.
			if(out.length == 1)
				pipeStream(in, out[0]);
			else if(out.length >= 2)
				pipeStream(in, out);
			
		} finally {
			closeStreamSafe(in);
			for (OutputStream o : out)
				closeStreamSafe(o);
		}
	}
	
	public static void closeStreamSafe(@Nullable Closeable closeable) {
		if(closeable != null)
			try {
				closeable.close();
			} catch(Throwable ignore) {
			}
	}
}
