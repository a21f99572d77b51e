/*
 * Single-method test used as the filters of the file-finding iterators.
 */
package com.zalvotec.utils.files;

public interface Predicate<T> {
	boolean apply(T input);
}
