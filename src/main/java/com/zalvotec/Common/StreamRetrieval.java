package com.zalvotec.Common;

import java.io.InputStream;

/**
 * Opens a new stream on the same source each time it is called, so a loader can read it more than
 * once (e.g. bounds first, then pixels). Failures are thrown unchecked.
 */
public interface StreamRetrieval {
	/**
	 * Must be repeatable: every call starts again at the source's first byte.
	 */
	InputStream get();
}
