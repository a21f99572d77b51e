/*
 * Runs the same depth-first search as FileFinderInterator, but hasNext and next take an AsyncTask
 * and stop walking once it is cancelled, so a cancelled search reports no further files.
 */
package com.zalvotec.utils.files;

import android.os.AsyncTask;

import java.io.File;
import java.util.Arrays;

public class CancellableFileFinderInterator extends FileFinderInterator {
	public CancellableFileFinderInterator(File topFolder, Predicate<File> yieldFilter, Predicate<File> folderBranchFilter, Predicate<File> fileFilter) {
		super(topFolder, yieldFilter, folderBranchFilter, fileFilter);

	}

	public boolean hasNext(AsyncTask<?, ?, ?> task) {
		if (resultQueue.isEmpty())
			populateResults(task);
		return !resultQueue.isEmpty();
	}

	public File next(AsyncTask<?, ?, ?> task) {
		if (resultQueue.isEmpty())
			populateResults(task);
		return resultQueue.poll();
	}

	private void populateResults(AsyncTask<?, ?, ?> task) {
		// Stops after one match, when the stack empties, or on cancellation; a null listFiles
		// result, such as for an unreadable folder, adds nothing.
		while (!fileStack.isEmpty() && resultQueue.isEmpty() && !task.isCancelled()) {

			File f = fileStack.removeFirst();

			if (applies(yieldFilter, f) && applies(fileFilter, f))
				resultQueue.offer(f);

			if (f.isDirectory() && applies(branchFilter, f)) {
				File[] files = f.listFiles();
				if (files != null) fileStack.addAll(0, Arrays.asList(files));
			}
		}
	}
}
