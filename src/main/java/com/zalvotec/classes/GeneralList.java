package com.zalvotec.classes;

import java.util.List;

/**
 * A list view of items of type T whose item views are tagged with U and whose item events report
 * an L; the General* lists implement it.
 */
public interface GeneralList<T, U, L>
{
	void add(T item);

	void add(int index, T item);

	void setItems(List<T> items);

	/**
	 * With T as Integer, remove(5) picks the index overload; pass a boxed value to remove an item.
	 */
	void remove(T target);

	void remove(int index);

	void clear();

	int size();
}
