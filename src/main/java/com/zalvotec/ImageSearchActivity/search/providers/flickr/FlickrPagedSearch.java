/*
 * Runs a full-text Flickr photo search sorted by interestingness. The first constructor sets key,
 * method, text and sort; the second restores saved params. Both then fill in defaults without
 * overriding restored values.
 */
package com.zalvotec.ImageSearchActivity.search.providers.flickr;

import java.util.Map;

public class FlickrPagedSearch extends AbstractFlickrPagedSearch {
	
	public static final String NAME = "flickr";
	
	/**
	 * Instantiate FlickrPagedSearch 
	 * 
	 * @param text query text
	 * @param flickrSampleApiKey authorization key
	 */
	public FlickrPagedSearch(String text, String flickrSampleApiKey) {
		_setParam("api_key", flickrSampleApiKey);
		_setParam("method", "flickr.photos.search");

		_setParam("text", text);
		_setParam("sort", "interestingness-desc");

		_setParamDefaults();
	}
	
	/**
	 * Deserialize FlickrPagedSearch
	 */
	public FlickrPagedSearch(Map<String, String> params) {
		_setParams(params);

		_setParamDefaults();
	}
	
	
	
	@Override
	public String getName() {
		return NAME;
	}
	
}
