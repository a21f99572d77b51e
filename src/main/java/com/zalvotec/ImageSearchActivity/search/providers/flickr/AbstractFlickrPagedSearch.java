/*
 * Base for Flickr REST photo searches. Subclasses set the API key and method, then call
 * _setParamDefaults. readNextPage reads the page parameter, and its background task writes page,
 * format and extras back, fetches the JSON response and turns each photo into a FlickrResult.
 * Results are reported at offset (page - 1) * per_page. setSkipResults converts a result offset
 * into a page number. FlickrResult picks a static image URL by size suffix, using the original
 * secret when one was found.
 */
package com.zalvotec.ImageSearchActivity.search.providers.flickr;

import android.os.AsyncTask;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractFlickrPagedSearch extends AbstractPagedImageSearch {

	public static final String URL_BASE = "https://api.flickr.com/services/rest/";
	
	/**
	 * FlickrPagedSearch color
	 */
	public static enum ColorCode {
		/** red */
		RED("0", "red"),
		DARK_ORANGE("1", "brown"),
		ORANGE("2", "orange"),
		PALE_PINK("b", "pink"),
		LEMON_YELLOW("4", "lemon yellow"),
		SCHOOL_BUS_YELLOW("3", "supernova"),
		GREEN("5", "chartreuse"),
		DARK_LIME_GREEN("6", "green"),
		CYAN("7", "teal"),
		BLUE("8", "blue"),
		VIOLET("9", "purple"),
		PINK("a", "persian rose"),
		WHITE("c", "white"),
		GRAY("d", "gray"),
		BLACK("e", "black");
		
		protected String code;
		protected String closestColorName;

		/**
		 * Matches case-insensitively against the descriptive name and returns null when nothing
		 * matches.
		 */
		public static ColorCode findByClosestColorName(String closestColorName) {
			for (ColorCode cc : ColorCode.values())
				if (cc.closestColorName.equalsIgnoreCase(closestColorName))
					return cc;

			return null;
		}

		private ColorCode(String code, String closestColorName) {
			this.code = code;
			this.closestColorName = closestColorName;
		}

		@Override
		public String toString() {
			return code;
		}
	}
	
	public static final String PARAM_PERPAGE = "per_page";
	public static final String PARAM_PAGE = "page";

	public static final int DEFAULT_PERPAGE = 50;
	public static final int DEFAULT_PAGE = 1;
	
	/**
	 * When true, ",tags" is added to the requested extras, so FlickrResult.tags gets filled.
	 */
	protected boolean mGetExtrasTags = false;
	
	/**
	 * Trigger param defaults
	 * use _setParamDefault here to prevent auto override on instantiate with map<..> (serialize)
	 */
	protected void _setParamDefaults() {
		_setParamDefault(PARAM_PERPAGE, DEFAULT_PERPAGE); // used to calculate page offset by fetcher
		_setParamDefault("media", "photos");

		_setParamDefault("license", "4,5");
	}

	/**
	 * Set color codes
	 */
	public void setColorCodes(ColorCode... colorCodes) {
		// The codes are joined with ", " into the color_codes parameter.
		_setParam("color_codes", Str.join(", ", colorCodes));
	}

	/**
	 * Bind pageIndex to skipResults, FlickrPagedSearch specificity
	 */
	@Override
	public void setSkipResults(int n) {
		super.setSkipResults(n);
		// Converts an offset to a 1-based page. For example, n=120 with 50 per page gives 120/50 =
		// 2 (integer division), plus 1, so page 3 is fetched next.
		_setParam(PARAM_PAGE, (int) Math.floor(n / getIntParam(PARAM_PERPAGE, DEFAULT_PERPAGE)) + 1);
	}
	
	/**
	 * Read using search constraints. Results are passed via callback
	 */
	@Override
	public void readNextPage(final OnResponseListener onResults, 
			final Runnable onNoMoreResults, final Runnable1<String> onError) {
		
		int perPage = getIntParam(PARAM_PERPAGE, DEFAULT_PERPAGE);
		// The page is read here on the caller's thread and captured for the task, which writes it
		// back into PARAM_PAGE before fetching.
		final int page = getIntParamInc(PARAM_PAGE, DEFAULT_PAGE, 1);

		mActiveTask = executeTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String error = "There was an error accessing the Flickr service";
				try {
					_setParam(PARAM_PAGE, page);
					_setParam("format", "json");
					_setParam("nojsoncallback", "1");
					// Asks for the sized URLs and original dimensions, so the photo entries carry
					// the width_/height_ keys that _getDimension reads and the url_o field used
					// for the original secret.
					_setParam("extras", "url_t,url_m,url_n,url_z,url_c,url_l,url_o,o_dims" + (mGetExtrasTags ? ",tags" : ""));
					
					String data = fetch(URL_BASE);
					// Parsed before the cancellation check, like the status branch below.
					JSONObject resObj = new JSONObject(data);
					if (! isCancelled()) {
						String stat = resObj.getString("stat");
						if(stat.equals("ok")) {
							JSONObject response = resObj.getJSONObject("photos");
							JSONArray photos = response.getJSONArray("photo");
							
							ArrayList<Result> results = new ArrayList<Result>();
							for(int i = 0; i < photos.length(); i++)
							{
								FlickrResult r = new FlickrResult(photos.getJSONObject(i));
								if (isValidResult(r))
									results.add(r);
							}
							// For example, page 3 with 50 per page reports offset 100.
							_triggerOnResults(onResults, results, (page - 1) * perPage);

							// Uses the raw photo count, so results dropped by isValidResult don't
							// end paging early.
							boolean noMoreResults = photos.length() < perPage;
							_triggerOnNoMoreResults(onNoMoreResults, noMoreResults);
							
							error = null;
						} else {
							D.e("Flickr search error: " + resObj);
							// A status other than "ok" reports the response's message as the
							// error.
							error = resObj.getString("message");
						}
					} else {
						return null;
					}
					
				} catch (SSLHandshakeException e) {
					error = "There was a certification error, this can be caused by incorrect time on the device. Please correct and try again.";
					e.printStackTrace();
				} catch (IOException ex){
					ex.printStackTrace();
				} catch (JSONException ex2){
					ex2.printStackTrace();
				} finally {
					mFetching = false;
				}
				_triggerOnError(onError, error);
				
				return null;
			}
		});
		
		mFetching = true;
	}
	
	public void setGetExtrasTags(boolean getExtrasTags) {
		mGetExtrasTags = getExtrasTags;
	}


	/**
	 * id, owner, title, secret, server and farm are required; a missing one throws JSONException
	 * and fails the whole page.
	 */
	public static class FlickrResult extends Result {
		private static final long serialVersionUID = -8074367450686752630L;

		public String id;
		public String owner;
		public String title;
		public String secret;
		public String server;
		public int farm;
		
		public int width;
		public int height;
		
		public String tags;
		public String originalsecret;

		public FlickrResult(JSONObject data) throws JSONException {
			id = data.getString("id");
			owner = data.getString("owner");
			title = data.getString("title");
			secret = data.getString("secret");
			server = data.getString("server");
			farm = data.getInt("farm");
			
			width = _getDimension(data, "width_");
			height = _getDimension(data, "height_");
			
			// tags is null when the response has no tags field.
			tags = data.optString("tags", null);

			// getting the original secret from the original size URL
			String url_o = data.optString("url_o", null);
			if (url_o != null) {
				// Captures the 5 to 20 hex characters between underscores just before "_o" and the
				// extension. For example, a URL ending "_abc12_o.jpg" yields "abc12".
				Pattern p = Pattern.compile("_([0-9a-f]{5,20})_o[.]\\w+$");
				Matcher m = p.matcher(url_o);
				if (m.find())
					if (! Str.isEmpty(m.group(1)))
						originalsecret = m.group(1);
			}
		}
		
		/*
		Size Suffixes
		The letter suffixes are as follows:
		s	small square 75x75
		q	large square 150x150
		t	thumbnail, 100 on longest side
		m	small, 240 on longest side
		n	small, 320 on longest side
		-	medium, 500 on longest side
		z	medium 640, 640 on longest side
		c	medium 800, 800 on longest side
		b	large, 1024 on longest side*
		o	original image, either a jpg, gif or png, depending on source format
		 */
		protected int _getDimension(JSONObject data, String prefix) throws JSONException {
			// Tries the largest size first and returns the first dimension present, or -1 if none
			// is. For example, when width_o exists, the original width wins over any smaller size.
			for(char suffix : new char[] { 'o','k','h','l','c','z','n','m','t' })
				if(data.has(prefix + suffix))
					return data.getInt(prefix + suffix);
			return -1;
		}
		
		@Override
		public String getTitle() {
			return this.title;
		}
		
		@Override
		public String getContextUrl() {
			return "https://www.flickr.com/photos/" + owner + "/" + id;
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
			// Uses the original size only when its secret was recovered; otherwise it uses "b".
			return getThumbUrl( Str.isEmpty(originalsecret) ? "b" : "o" );
		}
		
		@Override
		public String getThumbUrl(Size size, boolean faster) {
			// square thumbs ("s", "q") only when faster is set
			if(size.width <= 75 && size.height <= 75 && faster)
				return getThumbUrl("s");
			else if(size.width <= 150 && size.height <= 150 && faster)
				return getThumbUrl("q");
			else if(size.width <= 100 && size.height <= 100)
				return getThumbUrl("t");
			else if(size.width <= 240 && size.height <= 240)
				return getThumbUrl("m");
			else if(size.width <= 320 && size.height <= 320)
				return getThumbUrl("n");
			else if(size.width <= 500 && size.height <= 500)
				return getThumbUrl("");
			else if(size.width <= 640 && size.height <= 640)
				return getThumbUrl("z");
			else if(size.width <= 800 && size.height <= 800)
				return getThumbUrl("c");
			else if(size.width <= 1024 && size.height <= 1024)
				return getThumbUrl("b");
			
			else if (! Str.isEmpty(originalsecret))
				return getThumbUrl("o");
			else
				return getThumbUrl("b"); // not "o" only "originalsecret"
		}
		
		public String getThumbUrl(String size) {
			String secretToUse = secret;
			// The original secret applies only to the "o" suffix; every other size uses the
			// regular secret.
			if (! Str.isEmpty(originalsecret) && "o".equals(size))
				secretToUse = originalsecret;

			// The URL is built as farm host, server path, then id_secret, an optional _suffix, and
			// .jpg.
			return "http://farm" + farm + ".staticflickr.com/" + server + "/"
					+ id + "_" + secretToUse
					+ (Str.isEmpty(size) ? "" : "_" + size)
					+ ".jpg";
		}
		
	}
}
