/*
 * Holds an action, a category and a MIME type, all set together by the constructor.
 */
package com.zalvotec.appchooser;

public class IFilter {
	public String action = "";
	public String category = "";
	public String mimeType = ""; 
	
	public IFilter(String a_action, String a_category, String a_mimeType) {
		action = a_action; category = a_category; mimeType = a_mimeType;
	}
}
