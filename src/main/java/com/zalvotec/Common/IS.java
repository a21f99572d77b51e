package com.zalvotec.Common;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream helpers.
 */
public class IS {

	/** Reads the rest of the stream into a byte array; the stream is not closed. */
	public static byte[] getByteArrayFromFile(InputStream _is) throws IOException {
		// Any InputStream works here, not only one opened on a file.
		return com.solvelin.appsupport.helper.IS.getByteArrayFromInputStream(_is);
	}
}
