/*
 * Runs a paged image search against an HTTPS endpoint, one page of results per background task.
 * readNextPage works out the offset in mStart, then an AsyncTask signs a GET request with an OAuth
 * consumer, parses the JSON body into GoogleImageResult entries and reports them through the
 * listener callbacks. setSkipResults sets the offset and a flag, so the next read starts there
 * instead of advancing. mFetching is set once the task is scheduled and cleared in the task's
 * finally block. Only one fetch may run at a time, because every read moves the shared mStart.
 */
package com.zalvotec.ImageSearchActivity.search.providers;

import android.os.AsyncTask;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.debug.D;
import com.zalvotec.utils.StHttpRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.signature.SignatureMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class __YahooImagesPagedSearch extends AbstractPagedImageSearch {
	
	/**
	 * Provider key returned by getName.
	 */
	public static final String NAME = "yahooimages";
	
	/**
	 * Not final, so it can be reassigned at runtime; buildUrl reads it on every request.
	 */
	public static String URL_BASE = "https://yboss.yahooapis.com/ysearch/images/";
	/**
	 * Step between offsets. It is also the threshold for the end of results: a response with fewer
	 * raw entries than this ends paging.
	 */
	int mPerPage = 35;
	int mStart = -1; // -1 = never fetched
	/**
	 * True only between setSkipResults and the next readNextPage, which then uses mStart
	 * unchanged.
	 */
	private boolean mStartFromSkip = false;
	
	/**
	 * Instantiate yahoo image search
	 *
	 * @param text query text
	 */
	public __YahooImagesPagedSearch(String text) {
		_setParam("q", text);
	}
	
	/**
	 * Deserialize yahoo image search
	 */
	public __YahooImagesPagedSearch(Map<String, String> params) {
		// mStart is not restored from the map, so the first readNextPage after deserializing
		// starts at offset 0.
		mParams.putAll(params);
	}
	
	@Override
	public void setSkipResults(int n) {
		super.setSkipResults(n);
		// The next readNextPage fetches from this offset without advancing, so the first page
		// fetched starts right after the skipped results.
		this.mStart = n;
		this.mStartFromSkip = true;
	}
	
	@Override
	public void readNextPage(final OnResponseListener onResults, final Runnable onNoMoreResults, final Runnable1<String> onError) {
		// The first call after construction starts at offset 0; later calls advance by one page,
		// e.g. setSkipResults(70) then two calls fetch offsets 70 and 105.
		mStart = mStart == -1 ? 0 : mStartFromSkip ? mStart : mStart + mPerPage;
		// Cleared so that only the first read after a skip reuses the offset; later reads advance
		// by mPerPage.
		mStartFromSkip = false;
		
		mActiveTask = executeTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Stays as the reported error unless a branch clears it. IOException,
				// JSONException and the OAuth exceptions all leave this generic message.
				String error = "There was an error accessing the Yahoo Images service";
				try {
					StHttpRequest httpsRequest = new StHttpRequest();
					// A new consumer is built for each request and signs it with HMAC-SHA1.
					httpsRequest.setOAuthConsumer(new DefaultOAuthConsumer(
							"YOUR_CONSUMER_KEY",
							"YOUR_CONSUMER_SECRET", SignatureMethod.HMAC_SHA1));

					D.e("url=" + buildUrl(URL_BASE));
					int code = httpsRequest.sendGetRequest(buildUrl(URL_BASE));
					D.e("responseCode=" + code);
					D.e("httpsRequest.getResponseBody()=" + httpsRequest.getResponseBody());
					
					// The body is parsed before the cancellation check, so a malformed body still
					// goes to the JSONException path even when the task was cancelled.
					JSONObject data = new JSONObject(httpsRequest.getResponseBody());
					// On cancel the task returns early: the finally block still clears mFetching,
					// but no callback fires.
					if (! isCancelled()) {	
						// The status is read from the JSON body and compared with 200; it is not
						// the HTTP code returned above.
						int responseStatus = data.getInt("responseStatus");
						if (responseStatus == HttpURLConnection.HTTP_OK) {
							data = data.getJSONObject("responseData");
							JSONArray results2 = data.getJSONArray("results");
							ArrayList<Result> results = new ArrayList<Result>();
							for (int i = 0; i < results2.length(); i++)
							{
								// Each entry needs every field that GoogleImageResult reads. One
								// missing field throws JSONException, which drops the whole page
								// and reports the generic error.
								GoogleImageResult r = new GoogleImageResult(results2.getJSONObject(i));
								if (isValidResult(r))
									results.add(r);
							}
							_triggerOnResults(onResults, results, mStart);
							
							// Compares the raw entry count, not the filtered list. For example, 35
							// entries with 10 invalid ones deliver 25 results but paging
							// continues.
							boolean noMoreResults = results2.length() < mPerPage;
							_triggerOnNoMoreResults(onNoMoreResults, noMoreResults);
							
							error = null;
						} else {
							String details = data.getString("responseDetails");
							// A start offset past the end counts as the end of results, not as an
							// error.
							if ("out of range start".equals(details)) {
								_triggerOnNoMoreResults(onNoMoreResults, true);
								
								error = null;
							} else {
								D.e("Google image search error: " + data + " [mStart=" + mStart + "]");
								error = data.getString("responseDetails");

								if (onNoMoreResults != null && "out of range start".equals(error)) {
										onNoMoreResults.run();
									
									error = null;
								}
							}
						}
					} else {
						return null;
					}
				} catch (SSLHandshakeException e) {
					error = "There was a certification error, this can be caused by incorrect time on the device. Please correct and try again.";
					e.printStackTrace();
				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (JSONException ex) {
					ex.printStackTrace();
				} catch (OAuthMessageSignerException e) {
					e.printStackTrace();
				} catch (OAuthExpectationFailedException e) {
					e.printStackTrace();
				} catch (OAuthCommunicationException e) {
					e.printStackTrace();
				} finally {
					mFetching = false;
				}
				// Reached on every path that was not cancelled; error is null when a response was
				// handled.
				_triggerOnError(onError, error);
				
				return null;
			}
		});
		
		mFetching = true;
	}
	
	/**
	 * Set the minimal image size param ("imgsz") from the given size
	 */
	public void setParamImgSz(int imgSize) {
		// Maps a pixel size to a list of size classes, starting with the smallest that qualifies.
		// For example, 1500 gives "xlarge|xxlarge|huge". Below 128 no class applies, and any
		// earlier imgsz value is left as it was.
		String ar = null;
		if(imgSize >= 2800)
			ar = "huge";
		
		else if(imgSize >= 1792)
			ar = "xxlarge|huge";
		
		else if(imgSize >= 1400)
			ar = "xlarge|xxlarge|huge";

		else if(imgSize >= 640)
			ar = "large|xlarge|xxlarge|huge";
		
		else if(imgSize >= 256)
			ar = "medium|large|xlarge|xxlarge|huge";
		
		else if(imgSize >= 128)
			ar = "small|medium|large|xlarge|xxlarge|huge";
		
		if(ar != null)
			_setParam("imgsz", ar);
		
	}
	
	@Override
	public int getConcurrentFetchLimit(int numberResults) {
		// Always 1, whatever the requested count: pages are fetched one after another.
		return 1;
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
	/**
	 * Holds one result entry. Every field is required, so the constructor throws JSONException if
	 * any is absent.
	 */
	public static class GoogleImageResult extends Result {
		private static final long serialVersionUID = -1404816568961271353L;
		
		/**
		 * When set, getThumbUrl returns the thumbnail even for large requested sizes.
		 */
		protected boolean imageUnsuitableAsThumb = false;
		public int width;
		public int height;
		public int tbWidth;
		public int tbHeight;
		public String unescapedUrl;
		public String url;
		public String visibleUrl;
		public String title;
		public String titleNoFormatting;
		public String originalContextUrl;		
		public String content;
		public String contentNoFormatting;
		public String tbUrl;
		
		public GoogleImageResult(JSONObject data) throws JSONException {
			width = data.getInt("width");
			height = data.getInt("height");
			tbWidth = data.getInt("tbWidth");
			tbHeight = data.getInt("tbHeight");
			unescapedUrl = data.getString("unescapedUrl");
			url = data.getString("url");
			visibleUrl = data.getString("visibleUrl");
			title = data.getString("title");
			titleNoFormatting = data.getString("titleNoFormatting");
			originalContextUrl = data.getString("originalContextUrl");
			
			content = data.getString("content");
			contentNoFormatting = data.getString("contentNoFormatting");
			tbUrl = data.getString("tbUrl");

			D.e(width + "x" + height + "  --  " + url);
		}
		
		@Override
		public int getWidth() {
			return width;
		}
		
		@Override
		public int getHeight() {
			return height;
		}
		
		public void setImageUnsuitableAsThumb(boolean imageUnsuitableAsThumb) {
			this.imageUnsuitableAsThumb = imageUnsuitableAsThumb;
		}
		
		@Override
		public String getImageUrl() {
			return url;
		}
		
		@Override
		public String getThumbUrl(Size size, boolean faster) {
			// A requested size that fits within the thumbnail's dimensions always gets the
			// thumbnail.
			final boolean ORIGINAL_SIZE_BELOW_THUMB = size.width <= tbWidth && size.height <= tbHeight;
			if(ORIGINAL_SIZE_BELOW_THUMB) {
				return tbUrl;

			} else if (imageUnsuitableAsThumb) {
				return tbUrl;
			
			} else {
				// use the thumb while the requested area is below the geometric mean of thumb and image areas
				final double SIZE_AREA = size.width * size.height;
				final double THUMB_AREA = (double) tbWidth * tbHeight;
				final double IMG_AREA = (double) width * height;
				// For example, a 100x100 thumbnail (10000) and a 1000x1000 image (1000000) give a
				// mean of 100000. A 300x300 request (90000) gets tbUrl; a 400x400 request (160000)
				// gets unescapedUrl.
				final double MIDDLE_AREA = Math.sqrt(THUMB_AREA * IMG_AREA);

				if (SIZE_AREA <= MIDDLE_AREA)
					return tbUrl;
				else
					return unescapedUrl;
			}
		}
		
		@Override
		public String getContextUrl() {
			// No context link is offered for these results.
			return null;
		}
		
		@Override
		public String getTitle() {
			// No title is offered; titleNoFormatting is stored but not returned here.
			return null;
		}
	}
	
}
