/*
 * Lazily walks the tree below a folder depth-first, yielding entries that pass both the yield and
 * file filters and descending only into folders that pass the branch filter. fileStack holds
 * entries still to visit and resultQueue buffers one match, refilled on demand by hasNext and
 * next; the top folder itself is never yielded.
 */
package com.zalvotec.utils.files;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * depth-first iterator
 */
public class FileFinderInterator implements Iterator<File> {

	protected LinkedList<File> fileStack = new LinkedList<File>();

	protected Queue<File> resultQueue = new LinkedList<File>();

	protected final Predicate<File> yieldFilter;
	protected final Predicate<File> branchFilter;
	protected final Predicate<File> fileFilter;


	public FileFinderInterator(File topFolder, Predicate<File> yieldFilter, Predicate<File> folderBranchFilter, Predicate<File> fileFilter) {
		this.yieldFilter = yieldFilter;
		this.branchFilter = folderBranchFilter;
		this.fileFilter = fileFilter;
		File[] files = topFolder.listFiles();
		if (files != null)
			fileStack.addAll(Arrays.asList(files));
	}

	@Override
	public boolean hasNext() {
		if (resultQueue.isEmpty())
			populateResults();
		return !resultQueue.isEmpty();
	}

	@Override
	public File next() {
		if (resultQueue.isEmpty())
			populateResults();
		// Returns null rather than throwing once the walk is exhausted.
		return resultQueue.poll();
	}

	@Override
	public void remove() {
	}

	private void populateResults() {
		while (!fileStack.isEmpty() && resultQueue.isEmpty()) {

			File f = fileStack.removeFirst();

			if (applies(yieldFilter, f) && applies(fileFilter, f))
				resultQueue.offer(f);

			if (f.isDirectory() && applies(branchFilter, f)) {
				File[] files = f.listFiles();
				// Inserting at index 0 visits children before later siblings: for top entries [a,
				// b] with a holding [x], the order is a, x, b.
				if (files != null) fileStack.addAll(0, Arrays.asList(files));
			}
		}
	}

	protected boolean applies(Predicate<File> filter, File f) {
		if (filter == null)
			return true;
		else
			return filter.apply(f);
	}

	public static boolean isSymlink(File file) throws IOException {
		if (file == null)
			throw new NullPointerException("File must not be null");
		// Canonicalising the parent first means only the last path element decides whether
		// canonical and absolute paths differ.
		if (file.getParent() != null)
			file = new File(file.getParentFile().getCanonicalFile(), file.getName());
		return !file.getCanonicalFile().equals(file.getAbsoluteFile());
	}

}
