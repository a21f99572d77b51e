/*
 * Runs paged image searches against the Google AJAX image search endpoint and turns each JSON page
 * into GoogleImageResult objects. Query settings live in the inherited parameter map: the
 * constructors seed it, the setters add filters and the offset, and readNextPage reads the page
 * size and offset from it before fetching on a background task. Each page's entries pass through
 * isValidResult and reach the caller through the inherited trigger methods, together with an
 * end-of-results flag or an error message. mFetching is raised once a task is started and cleared
 * when its background work ends.
 */
package com.zalvotec.ImageSearchActivity.search.providers.google;

import android.os.AsyncTask;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged Google Images search provider.
 */
public class GoogleImagesPagedSearch extends AbstractPagedImageSearch {
    public final static String NAME = "googleimages";
    public final static String URL_BASE = "https://ajax.googleapis.com/ajax/services/search/images?v=1.0";
    public final static String PARAM_OFFSET = "start";
    public final static String PARAM_COUNT = "rsz";

    public static class GoogleImageResult extends Result {
        private static final long serialVersionUID = -1404816568961271353L;

        public int width, height, tbWidth, tbHeight;
        public String unescapedUrl, url, visibleUrl, title, titleNoFormatting, originalContextUrl;
        public String content, contentNoFormatting, tbUrl;

        /**
         * When set, getThumbUrl returns tbUrl for any request the thumbnail does not cover,
         * instead of weighing the areas.
         */
        protected boolean imageUnsuitableAsThumb = false;

        /**
         * Every key is read with getInt or getString, so an entry missing any of them throws
         * JSONException, which readNextPage reports as a failure of the whole page.
         */
        public GoogleImageResult(JSONObject i) throws JSONException {
            super();
            width = i.getInt("width");
            height = i.getInt("height");
            tbWidth = i.getInt("tbWidth");
            tbHeight = i.getInt("tbHeight");
            unescapedUrl = i.getString("unescapedUrl");
            url = i.getString("url");
            visibleUrl = i.getString("visibleUrl");
            title = i.getString("title");
            titleNoFormatting = i.getString("titleNoFormatting");
            originalContextUrl = i.getString("originalContextUrl");
            content = i.getString("content");
            contentNoFormatting = i.getString("contentNoFormatting");
            tbUrl = i.getString("tbUrl");
        }

        @Override public String getTitle() {
            return null;
        }

        @Override public String getContextUrl() {
            return originalContextUrl;
        }

        @Override public int getWidth() {
            return width;
        }

        @Override public int getHeight() {
            return height;
        }

        public void setImageUnsuitableAsThumb(boolean imageIsNotCorrect) {
            this.imageUnsuitableAsThumb = imageIsNotCorrect;
        }

        @Override
        public String getImageUrl() {
            return url;
        }

        @Override public String getThumbUrl(Size thumbSize, boolean cropped) {
            if(thumbSize.width <= tbWidth && thumbSize.height <= tbHeight)
                return tbUrl;
            if(imageUnsuitableAsThumb)
                return tbUrl;
            // use the full image only when the requested area exceeds the mean of thumbnail and image areas
            double thumbArea = thumbSize.width * thumbSize.height;
            // This is the geometric mean of the two areas. Example: a 150x100 thumbnail of a
            // 1600x1200 image gives sqrt(15000 * 1920000), about 169706, so a 400x300 request
            // (120000) gets tbUrl and a 600x400 request (240000) gets unescapedUrl. The cropped
            // flag plays no part.
            double imageArea = Math.sqrt((double) tbWidth * tbHeight * width * height);
            if(thumbArea > imageArea)
                return unescapedUrl;
            else
                return tbUrl;
        }
    }

    public enum ImgColor {
        BLACK("black"), BLUE("blue"), BROWN("brown"), GRAY("gray"), GREEN("green"), ORANGE("orange"), PINK("pink"),
        PURPLE("purple"), RED("red"), TEAL("teal"), WHITE("white"), YELLOW("yellow");
        public String code;

        ImgColor(String code) {
            this.code = code;
        }

        /**
         * Matches case-insensitively, so "Red" finds RED; returns null when nothing matches, a
         * null code included.
         */
        public static ImgColor findByCode(String code) {
            for(ImgColor c : values())
                if(c.code.equalsIgnoreCase(code))
                    return c;
            return null;
        }

        @Override public String toString() {
            return code;
        }
    }

    public final static int DEFAULT_PERPAGE = 8;
    public final static int DEFAULT_OFFSET = 0;


    /**
     * Seeds the query, a page size of DEFAULT_PERPAGE and the device identifier as quotaUser; no
     * offset is set here.
     */
    public GoogleImagesPagedSearch(String q, String device_uuid) {
        _setParam("q", q);
        _setParam(PARAM_COUNT, DEFAULT_PERPAGE);
        _setParam("quotaUser", device_uuid);
    }

    /**
     * Copies the given entries with no defaults added; readNextPage then uses DEFAULT_PERPAGE as
     * the fallback when no count entry exists.
     */
    public GoogleImagesPagedSearch(Map<String, String> params) {
        this.mParams.putAll(params);
    }


    public void setImgColor(ImgColor color) {
        _setParam("imgcolor", color.code);
    }

    /**
     * Sends every size class at or above the given pixel size, pipe-separated: 700 gives
     * "large|xlarge|xxlarge|huge" and 3000 gives "huge". Below 128 nothing is written, so an imgsz
     * set earlier stays.
     */
    public void setImgSz(int approxSize) {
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

    @Override
    public void setSkipResults(int skip) {
        super.setSkipResults(skip);
        // The skip count also goes into the start parameter, which readNextPage reads to choose
        // the offset of the next page.
        _setParam(PARAM_OFFSET, skip);
    }


    @Override public void readNextPage(final OnResponseListener onSuccess, final Runnable onNoMoreResults, final Runnable1<String> onError) {
        // Both values are read from the parameter map before the task starts and kept as finals,
        // so the request and the results callback use the same offset.
        final int perPage = getIntParam(PARAM_COUNT, DEFAULT_PERPAGE);
        final int impliedSkipResults = getIntParamInc(PARAM_OFFSET, perPage, DEFAULT_OFFSET);
        mActiveTask = executeTask(new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... params) {
                String error = null;
                try {
                    // Writing the offset back before fetching makes the request carry it and gives
                    // the next readNextPage its base.
                    _setParam(PARAM_OFFSET, impliedSkipResults);

                    _setParam("userip",  InetAddress.getLocalHost().getHostAddress());
                    _setParam("header:Referer",  InetAddress.getLocalHost().getHostAddress());

                    JSONObject j = new JSONObject(fetch(URL_BASE));

                    // After cancellation the response is dropped and no callback runs; the finally
                    // block still clears mFetching.
                    if(isCancelled())
                        return null;

                    int responseStatus = j.getInt("responseStatus");
                    if(responseStatus == 200) {
                        JSONArray results = j.getJSONObject("responseData").getJSONArray("results");
                        ArrayList<Result> resultList = new ArrayList<Result>();
                        for(int i = 0; i < results.length(); i++) {
                            JSONObject r = results.getJSONObject(i);
                            Result result = new GoogleImageResult(r);
                            if(isValidResult(result))
                                resultList.add(result);
                        }
                        _triggerOnResults(onSuccess, resultList, impliedSkipResults);
                        // The end is judged on the raw entry count, before isValidResult
                        // filtering, so a full page of 8 with some invalid entries still allows
                        // another read.
                        _triggerOnNoMoreResults(onNoMoreResults, results.length() < perPage);
                    } else if("out of range start".equals(j.getString("responseDetails"))) {
                        _triggerOnNoMoreResults(onNoMoreResults, true);
                    } else {
                        // Any other status is logged with the offset, and its responseDetails text
                        // becomes the message passed to onError.
                        D.e("Google image search error: " + j + " [start=" + impliedSkipResults + "]");
                        error = j.getString("responseDetails");
                        if(onNoMoreResults != null && "out of range start".equals(error)) {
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
                // Reached on every path except cancellation; error is still null after a
                // successful page.
                _triggerOnError(onError, error);
                return null;
            }
        });
        mFetching = true;
    }

    @Override public String getName() {
        return NAME;
    }

    @Override public int getConcurrentFetchLimit(int resultsPerPage) {
        return 1;
    }
}
