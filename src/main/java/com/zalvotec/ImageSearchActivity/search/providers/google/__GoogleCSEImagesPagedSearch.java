/*
 * Runs paged image searches against the Google Custom Search JSON API, parsing each page of items
 * into GoogleCseImageResult objects. The constructors fill the inherited parameter map with the
 * key, engine id, query, page size and image search type, and readNextPage adds a field filter and
 * the start index before fetching on a background task. Paging state lives in mStart and
 * mStartFromSkip, which setSkipResults and readNextPage update together; results pass through
 * isValidResult and reach the caller through the inherited trigger methods.
 */
package com.zalvotec.ImageSearchActivity.search.providers.google;

import android.os.AsyncTask;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged image search backed by the Google Custom Search JSON API.
 */
public class __GoogleCSEImagesPagedSearch extends AbstractPagedImageSearch {
    public final static String NAME = "googlecseimages";
    public static String URL_BASE = "https://www.googleapis.com/customsearch/v1";

    public static class GoogleCseImageResult extends AbstractPagedImageSearch.Result {
        private static final long serialVersionUID = 7345869472042445976L;

        public String link, snippet, contextLink, thumbnailLink;
        public int height, width, thumbnailHeight, thumbnailWidth;

        /**
         * Takes the link and snippet from the item and the sizes and thumbnail from its nested
         * image object; a missing key makes getString, getInt or getJSONObject throw
         * JSONException, which fails the whole page.
         */
        public GoogleCseImageResult(JSONObject i) throws JSONException {
            link = i.getString("link");
            snippet = i.getString("snippet");
            JSONObject image = i.getJSONObject("image");
            contextLink = image.getString("contextLink");
            height = image.getInt("height");
            width = image.getInt("width");
            thumbnailLink = image.getString("thumbnailLink");
            thumbnailHeight = image.getInt("thumbnailHeight");
            thumbnailWidth = image.getInt("thumbnailWidth");
        }

        @Override public String getTitle() {
            return snippet;
        }

        @Override public String getContextUrl() {
            return contextLink;
        }

        @Override public int getWidth() {
            return width;
        }

        @Override public int getHeight() {
            return height;
        }


        @Override public String getImageUrl() {
            return link;
        }

        @Override public String getThumbUrl(Size thumbSize, boolean cropped) {
            if(thumbSize.width <= thumbnailWidth && thumbSize.height <= thumbnailHeight)
                return thumbnailLink;
            // use the full image only when the requested area exceeds the mean of thumbnail and image areas
            double thumbArea = thumbSize.width * thumbSize.height;
            // The cropped flag is ignored. Example: a 160x120 thumbnail of a 1280x960 image gives
            // sqrt(19200 * 1228800) = 153600, so a 300x300 request (90000) keeps thumbnailLink
            // while 500x400 (200000) switches to link.
            double imageArea = Math.sqrt((double) thumbnailWidth * thumbnailHeight * width * height);
            if(thumbArea > imageArea)
                return link;
            else
                return thumbnailLink;
        }
    }

    /**
     * Page size both requested through num and used to advance mStart and to detect the last page;
     * the map constructor leaves it at 10 whatever num the map holds.
     */
    int mPerPage = 10;
    /**
     * -1 means no page has been read yet. The first readNextPage turns it into 0, and each later
     * call adds mPerPage to it, except the first one after setSkipResults.
     */
    int mStart = -1;
    /**
     * Set by setSkipResults so the next readNextPage keeps mStart instead of advancing it; that
     * read clears it again.
     */
    private boolean mStartFromSkip = false;

    public __GoogleCSEImagesPagedSearch(String q, String apiKey, String customSearchEngineCx, String device_uuid) {
        _setParam("key", apiKey);
        _setParam("quotaUser", device_uuid);
        _setParam("q", q);
        _setParam("cx", customSearchEngineCx);
        _setParam("num", mPerPage);
        _setParam("searchType", "image");
    }

    public __GoogleCSEImagesPagedSearch(Map<String, String> params) {
        this.mParams.putAll(params);
    }


    @Override
    public void setSkipResults(int skip) {
        super.setSkipResults(skip);
        // The next readNextPage reads from this value without advancing, so the page it reads
        // begins right after the skipped results.
        mStart = skip;
        mStartFromSkip = true;
    }

    @Override public void readNextPage(final OnResponseListener onSuccess, final Runnable onNoMoreResults, final Runnable1<String> onError) {
        // Example: successive reads use 0, 10, 20; after setSkipResults(25) the next read uses 25
        // and the one after that 35.
        mStart = mStart == -1 ? 0 : mStartFromSkip ? mStart : mStart + mPerPage;
        mStartFromSkip = false;
        mActiveTask = executeTask(new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... params) {
                String error = null;
                try {

                    _setParam("prettyPrint", "false");

                    // The fields filter trims the response to the members GoogleCseImageResult
                    // reads.
                    String fields = "items(" +
                            "link," +
                            "snippet," +
                            "image(" +
                            "contextLink,height,width,thumbnailLink,thumbnailHeight,thumbnailWidth" +
                            ")" +
                            ")";
                    _setParam("fields", fields);

                    // start is sent only when mStart is positive, as the one-based index mStart + 1.
                    // Once set, it stays in the params for later requests.
                    if(mStart > 0)
                        _setParam("start", mStart + 1);

                    JSONObject j = new JSONObject(fetch(URL_BASE));

                    if(isCancelled())
                        return null;

                    if(!j.has("error")) { //success
                        // A successful response with no items key makes getJSONArray throw
                        // JSONException, so it ends in the generic service error, not in the
                        // no-more-results callback.
                        JSONArray results = j.getJSONArray("items");
                        ArrayList<AbstractPagedImageSearch.Result> resultList = new ArrayList<AbstractPagedImageSearch.Result>();
                        for(int i = 0; i < results.length(); i++) {
                            JSONObject r = results.getJSONObject(i);
                            GoogleCseImageResult result = new GoogleCseImageResult(r);
                            if(isValidResult(result))
                                resultList.add(result);
                        }
                        // mStart is zero-based here, so after setSkipResults(25) the results
                        // callback gets 25, the same offset the caller skipped to.
                        _triggerOnResults(onSuccess, resultList, mStart);
                        // The end is judged on the raw item count, before isValidResult drops any.
                        _triggerOnNoMoreResults(onNoMoreResults, results.length() < mPerPage);
                    } else { //error
                        JSONObject err = j.getJSONObject("error");
                        D.e("Google image search error: " + err.getString("message") +
                                " [code=" + err.getString("code") + ", mStart=" + mStart + "]");
                        error = err.getString("message");

                        // An "Invalid Value" message is taken as paging past the last result and
                        // ends the results without reporting an error.
                        if(onNoMoreResults != null && "Invalid Value".equals(error)) {
                            onNoMoreResults.run();
                            error = null;
                        }
                    }

                } catch(SSLHandshakeException e) {
                    error = "There was a certification error, this can be caused by incorrect time on the device. Please correct and try again.";
                    e.printStackTrace();
                } catch(IOException | JSONException e) {
                    error = "There was an error accessing the Google Image service";
                    e.printStackTrace();
                } finally {
                    mFetching = false;
                }
                // Skipped only when the task was cancelled; error is null after a successful page
                // or an "Invalid Value" end.
                _triggerOnError(onError, error);
                return null;
            }
        });
        mFetching = true;
    }

    /**
     * Same thresholds as GoogleImagesPagedSearch.setImgSz: 300 gives
     * "medium|large|xlarge|xxlarge|huge", and below 128 nothing is written.
     */
    public void setParamImgSz(int approxSize) {
        String param = null;
        if(approxSize >= 2800)
            param = "huge";
        else if(approxSize >= 1792)
            param = "xxlarge|huge";
        else if(approxSize >= 1400)
            param = "xlarge|xxlarge|huge";
        else if(approxSize >= 640)
            param = "large|xlarge|xxlarge|huge";
        else if(approxSize >= 256)
            param = "medium|large|xlarge|xxlarge|huge";
        else if(approxSize >= 128)
            param = "small|medium|large|xlarge|xxlarge|huge";
        if(param != null)
            _setParam("imgsz", param);
    }

    @Override public String getName() {
        return NAME;
    }

    @Override public int getConcurrentFetchLimit(int resultsPerPage) {
        return 1;
    }
}
