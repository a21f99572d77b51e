/*
 * Searches the Icon Finder JSON API one page at a time and turns each icon into a result. The
 * constructor stores the query, page size, key and price filter as request parameters, and
 * setSkipResults turns a result offset into a page number. readNextPage runs a background task
 * that fetches URL_BASE with those parameters, parses searchresults.icons, and reports results,
 * end of results and errors through the given callbacks. IconFinderResult holds one icon and
 * rewrites its image URL to ask for a size near the requested thumbnail.
 */
package com.zalvotec.ImageSearchActivity.search.providers.iconfinder;

import android.os.AsyncTask;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Num;
import com.zalvotec.helpers.Str;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accessing Icon Finder service.
 */
public class IconFinderPagedSearch extends AbstractPagedImageSearch {

	public static final String NAME = "iconfinder";

	public static final String PARAM_PAGE = "p"; // starting with 0
	public static final String PARAM_PERPAGE = "c";

	public static final int DEFAULT_PAGE = 0;
	public static final int DEFAULT_PERPAGE = 50;

	int mCurrentPageIndex = -1;

	public static String URL_BASE = "https://www.iconfinder.com/json/search/";

	public IconFinderPagedSearch(String query, String apiKey) {
		_setParam("q", query);
		_setParam(PARAM_PERPAGE, DEFAULT_PERPAGE);
		_setParam("api_key", apiKey);
		_setParam("price", "nonpremium"); // Only return the non-premium icons
	}

	public IconFinderPagedSearch(Map<String, String> initMap) {
		_setParams(initMap);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void setSkipResults(int skipResults) {
		super.setSkipResults(skipResults);
		// Integer division picks the page holding the first wanted result: skipping 120 at 50 per
		// page gives page 0 + 120/50 = 2.
		_setParam(PARAM_PAGE, DEFAULT_PAGE + (int)Math.floor(skipResults / getIntParam(PARAM_PERPAGE, DEFAULT_PERPAGE)));
	}

	@Override
	public void readNextPage(OnResponseListener onResponseListener, Runnable onNoMoreResults, Runnable1<String> onError) {
		final int perpage = getIntParam(PARAM_PERPAGE, DEFAULT_PERPAGE);
		// The page number is fixed here, before the task runs, and is used both for the request
		// and for the result offset.
		final int page = getIntParamInc(PARAM_PAGE, 1, DEFAULT_PAGE);
		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Stays set unless parsing succeeds, so a missing searchresults key or any caught
				// exception reports this text; a handshake failure swaps in a clock hint.
				String errorMsg = "There was an error accessing the Icon Finder service";
				try {
					// Set again inside the task so that the fetch below sends this page.
					_setParam(PARAM_PAGE, page);
					JSONObject json = new JSONObject(fetch(URL_BASE));

					if(!isCancelled()) {
						if(json.has("searchresults")) {
							JSONObject searchresults = json.getJSONObject("searchresults");
							JSONArray icons = searchresults.getJSONArray("icons");

							List<Result> list = new ArrayList<Result>();
							for(int i = 0; i < icons.length(); i++) {
								Result result = new IconFinderResult(icons.getJSONObject(i));
								if(isValidResult(result))
									list.add(result);
							}
							// Offset of the page's first result: page 2 at 50 per page starts at
							// 100.
							_triggerOnResults(onResponseListener, list, page * perpage);
							// A page shorter than the page size is taken as the last one.
							_triggerOnNoMoreResults(onNoMoreResults, icons.length() < perpage);

							errorMsg = null; // Success
						} else
							D.e("Icon Finder search error: " + json);
					} else {
						// A cancelled task returns without calling any callback, the error one
						// included.
						return null;
					}
				} catch(FileNotFoundException e) {
					e.printStackTrace();
				} catch(SSLHandshakeException e) {
					errorMsg = "There was a certification error, this can be caused by incorrect time on the device. Please correct and try again.";
					e.printStackTrace();
				} catch(MalformedURLException e) {
					e.printStackTrace();
				} catch(IOException e) {
					e.printStackTrace();
				} catch(JSONException e) {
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

	public static class IconFinderResult extends Result {

		private static final long serialVersionUID = 6655419825657096373L;

		public String image;
		public int size;
		public int id;
		public List<String> tags;

		/**
		 * A missing image key throws and fails the whole page; a missing size or id becomes -1,
		 * and tags stays null when absent.
		 */
		public IconFinderResult(JSONObject json) throws JSONException {
			image = json.getString("image");
			size = json.optInt("size", -1);
			id = json.optInt("id", -1);

			JSONArray jTags = json.optJSONArray("tags");
			if(jTags != null) {
				tags = new ArrayList<String>(jTags.length());
				for(int j = 0; j < jTags.length(); j++)
					tags.add(jTags.getString(j));
			}
		}

		@Override
		public String getTitle() {
			return Str.join(", ", tags, null, null);
		}

		@Override
		public String getContextUrl() {
			return "https://www.iconfinder.com/icons/" + id + "/";
		}

		@Override
		public int getWidth() {
			return size;
		}

		@Override
		public int getHeight() {
			return size;
		}

		@Override
		public String getImageUrl() {
			return image;
		}

		@Override
		public String getThumbUrl(Size maxSize, boolean preferSquare) {
			final int maxDim = Math.max(maxSize.width, maxSize.height);
			// Icons of 16 or less keep their size. Otherwise the larger requested side is rounded
			// up to a power of two and held between 16 and the icon size, so a 512 icon asked for
			// at 100x60 gives 128.
			final int targetSize = size <= 16 ? size : Num.clamp(_nextPowerOf2(maxDim), 16, size);
			// Both the size folder and a trailing -size before the extension are rewritten, so
			// .../512x512/x-512.png becomes .../128x128/x-128.png; URLs matching neither are left
			// as they are.
			String s = image.replaceFirst("/(16x16|32x32|64x64|128x128|512x512|1024x1024|2048x2048)/", "/" + targetSize + "x" + targetSize + "/");
			s = s.replaceFirst("-(16|32|64|128|512|1024|2048)([.][a-z]+)$", "-" + targetSize + "$2");
			return s;
		}

		protected int _nextPowerOf2(int x) {
			// Rounds up through logarithms: 100 gives log2 of about 6.64, ceil 7, so 128.
			return (int)Math.pow(2d, Math.ceil(Math.log(x) / Math.log(2)));
		}
	}

}
