package com.zalvotec.ImageSearchActivity.search.providers.flickr;

import android.os.AsyncTask;

import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrInterestingnessPagedSearch extends AbstractFlickrPagedSearch {
	
	public static final String NAME = "flickrinterestingness";
	public static final String PARAM_DATE = "date";
	/**
	 * SimpleDateFormat is not thread safe; this shared instance has no time zone set, so it
	 * formats in the device zone.
	 */
	public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");
	
	protected Calendar mDate = null; // null = no date param sent
	/**
	 * Offsets use the count of results already sent because each day restarts at page 1.
	 */
	protected int mSentResultsCount = 0; // used to index produced results (fake skip results using this)
	
	/**
	 * Instantiate FlickrInterestingnessPagedSearch 
	 * 
	 * @param flickrSampleApiKey authorization key
	 */
	public FlickrInterestingnessPagedSearch(String flickrSampleApiKey) {
		_setParam("api_key", flickrSampleApiKey);
		_setParam("method", "flickr.interestingness.getList");
		
		_setParamDefaults();
	}
	
	/**
	 * Deserialize FlickrInterestingnessPagedSearch
	 */
	public FlickrInterestingnessPagedSearch(Map<String, String> params) {
		_setParams(params);
		
		_setParamDefaults();
	}
	
	
	/**
	 * Read using search constraints. Results are passed via callback
	 */
	@Override
	public void readNextPage(final OnResponseListener onResults, 
			final Runnable onNoMoreResults, final Runnable1<String> onError) {
		
		int perPage = getIntParam(PARAM_PERPAGE, DEFAULT_PERPAGE);
		final int page = getIntParamInc(PARAM_PAGE, DEFAULT_PAGE, 1);

		mActiveTask = executeTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String error = "There was an error accessing the Flickr service";
				try {
					if (mDate != null)
						_setParam(PARAM_DATE, DATE_FORMATTER.format(mDate.getTime()));
					
					_setParam(PARAM_PAGE, page);
					_setParam("format", "json");
					_setParam("nojsoncallback", "1");
					_setParam("extras", "url_t,url_m,url_n,url_z,url_c,url_l,url_o,o_dims" + (mGetExtrasTags ? ",tags" : ""));
					
					String data = fetch(URL_BASE);
					JSONObject resObj = new JSONObject(data);
					if (! isCancelled()) {
						ArrayList<Result> resultsList = new ArrayList<Result>();
						
						String stat = resObj.getString("stat");
						if(stat.equals("ok")) {
							JSONObject response = resObj.getJSONObject("photos");
							JSONArray photos = response.getJSONArray("photo");
							
							for(int i = 0; i < photos.length(); i++) {
								FlickrResult r = new FlickrResult(photos.getJSONObject(i));
								if (isValidResult(r))
									resultsList.add(r);
							}
							
							// Example: after 40 sent results, page 2 with 50 per page reports
							// offset 40.
							_triggerOnResults(onResults, resultsList, mSentResultsCount);
							mSentResultsCount += resultsList.size();

							
							boolean noMoreResults = photos.length() < perPage;

							if (noMoreResults) {
								// Resets to page 1 for the previous day; the task reads page
								// before this, so the next call uses it.
								_setParam(PARAM_PAGE, 1);

								// page appears incomplete, continue with the previous day
								if (mDate == null)
									mDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
								mDate.add(Calendar.DAY_OF_MONTH, -1);
							}
							
							
							error = null; // no error
						} else {
							String message = resObj.getString("message");
							if (message.equals("No interesting photos are available for that date")) {
								// no photos for that date: stop when older than 2 days, else go to the previous day
								Calendar twoDaysBefore = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
								twoDaysBefore.add(Calendar.DAY_OF_MONTH, -2);
								
								// mDate is null here if the first request already failed with this
								// message: that request was for today.
								if (mDate == null)
									mDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
								if (mDate.before(twoDaysBefore))
									_triggerOnNoMoreResults(onNoMoreResults, true);
								
								else {
									// continue with an empty result
									_triggerOnResults(onResults, resultsList, (page - 1) * perPage);

									// load older
									mDate.add(Calendar.DAY_OF_MONTH, -1);
								}

								error = null; // no error

							} else {
								D.e("Flickr search error: " + resObj);
								error = resObj.getString("message");
							}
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
	
	@Override
	public String getName() {
		return NAME;
	}
	

}
