/*
 * Searches the Imgur gallery API for viral images, one numbered page per call. The constructor
 * stores the query and a Client-ID authorization header as parameters. readNextPage takes the next
 * page from a counter, fetches URL_BASE plus that number in a background task, and reports parsed
 * results, whether more pages remain, and errors through the callbacks. setSkipResults moves the
 * counter so reading resumes at the page holding a given offset, and ImgurResult builds
 * i.imgur.com URLs with size suffixes.
 */
package com.zalvotec.ImageSearchActivity.search.providers.imgur;

import android.os.AsyncTask;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accessing Imgur service.
 */
public class ImgurPagedSearch extends AbstractPagedImageSearch {

	public static final String NAME = "imgur";

	public static final String PARAM_PAGE = "meta:page"; // starting with index 1

	public static final int DEFAULT_PAGE = 1;
	/**
	 * The page size is used for offsets and for the end-of-results test; no per-page parameter is
	 * set here.
	 */
	public static final int DEFAULT_PERPAGE = 20;

	/**
	 * The page counter is separate from PARAM_PAGE; setSkipResults sets both, so it moves the page
	 * read next.
	 */
	int fetchedPage = DEFAULT_PAGE;

	public static String URL_BASE = "https://api.imgur.com/3/gallery/search/viral";

	public ImgurPagedSearch(String query, String clientId) {
		_setParam("q", query);
		_setParam("header:Authorization", "Client-ID " + clientId);
	}

	public ImgurPagedSearch(Map<String, String> initMap) {
		_setParams(initMap);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void setSkipResults(int skipResults) {
		super.setSkipResults(skipResults);
		// Skipping 45 results gives page 1 + 45/20 = 3, the page that holds result 45.
		_setParam(PARAM_PAGE, DEFAULT_PAGE + (int)Math.floor(skipResults / DEFAULT_PERPAGE));
		fetchedPage = DEFAULT_PAGE + (int)Math.floor(skipResults / DEFAULT_PERPAGE);
	}

	@Override
	public void readNextPage(OnResponseListener onResponseListener, Runnable onNoMoreResults, Runnable1<String> onError) {
		// Post-increment: this read uses the current counter, and the next call gets the following
		// page.
		final int page = fetchedPage++;

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				String errorMsg = "There was an error accessing the Imgur service";
				try {

					// The page number goes into the URL path, not into a query parameter.
					JSONObject json = new JSONObject(fetch(URL_BASE + "/" + page));
					if(!isCancelled()) {
						// getBoolean throws when success is missing, which lands in the catch
						// below.
						if(json.getBoolean("success")) {
							JSONArray data = json.getJSONArray("data");

							List<Result> list = new ArrayList<Result>();
							for(int i = 0; i < data.length(); i++) {
								// Items with no type key are left out of the results.
								if(data.getJSONObject(i).has("type")) {
									Result result = new ImgurResult(data.getJSONObject(i));
									if(isValidResult(result))
										list.add(result);
								}
							}
							// Page 3 starts at offset (3 - 1) * 20 = 40.
							_triggerOnResults(onResponseListener, list, (page - 1) * DEFAULT_PERPAGE);
							// Fewer than 20 raw items, skipped ones included, ends the search.
							_triggerOnNoMoreResults(onNoMoreResults, data.length() < DEFAULT_PERPAGE);
							errorMsg = null; // This signals success
						} else
							D.e("Imgur search error: " + json);
					} else {
						// A cancelled task returns without calling any callback.
						return null;
					}
				} catch(SSLHandshakeException e) {
					errorMsg = "There was a certification error, this can be caused by incorrect time on the device. Please correct and try again.";
					e.printStackTrace();
				} catch(IOException | JSONException e) {
					e.printStackTrace();
				} finally {
					mFetching = false;
				}

				// Also reached on success, with errorMsg null.
				_triggerOnError(onError, errorMsg);
				return null;
			}

		};
		mActiveTask = executeTask(task);
		mFetching = true;
	}

	public static class ImgurResult extends Result {

		private static final long serialVersionUID = 1964277319068859066L;

		public String id;
		public String title;
		public String type;
		public int width;
		public int height;
		public int size;
		public int views;
		public String section;

		public ImgurResult(JSONObject json) throws JSONException {
			// A missing id throws and fails the whole page; the other fields fall back to null or
			// -1.
			id = json.getString("id");
			title = _optString(json, "title");
			type = _optString(json, "type");
			width = json.optInt("width", -1);
			height = json.optInt("height", -1);
			size = json.optInt("size", -1);
			views = json.optInt("views", -1);
			section = _optString(json, "section");
		}

		protected String _optString(JSONObject json, String fieldName) {
			// isNull covers both a missing key and an explicit JSON null, so neither comes back as
			// the text "null".
			return json.isNull(fieldName) ? null : json.optString(fieldName, null);
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String getContextUrl() {
			return "http://i.imgur.com/" + id;
		}

		@Override
		public int getWidth() {
			return width;
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public String getImageUrl() {
			return getImageUrl("");
		}

		@Override
		public String getThumbUrl(Size maxSize, boolean preferSquare) {
			// Picks the first suffix whose bound covers both requested sides: 100x100 gives b when
			// a square is preferred and t otherwise, 300x200 gives m, and anything over 1024 falls
			// back to t.
			if(maxSize.width <= 60 && maxSize.height <= 60 && preferSquare)
				return getImageUrl("s");
			if(maxSize.width <= 160 && maxSize.height <= 160 && preferSquare)
				return getImageUrl("b");
			if(maxSize.width <= 160 && maxSize.height <= 160)
				return getImageUrl("t");
			if(maxSize.width <= 320 && maxSize.height <= 320)
				return getImageUrl("m");
			if(maxSize.width <= 640 && maxSize.height <= 640)
				return getImageUrl("l");
			if(maxSize.width <= 1024 && maxSize.height <= 1024)
				return getImageUrl("h");
			return getImageUrl("t");
		}

		public String getImageUrl(String suffix) {
			// Every variant is asked for as .jpg, with the suffix appended to the id; an empty
			// suffix gives the full image.
			return "http://i.imgur.com/" + id + suffix + ".jpg";
		}
	}
}
