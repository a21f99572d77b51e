package com.zalvotec.classes;

/**
 * Receives an event of a General* list's item.
 */
public interface GeneralListener<T>
{
	/**
	 * Called with the list item the event belongs to.
	 */
	void onEvent(T item);
}
