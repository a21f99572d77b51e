/*
 * Provides the shared machinery for image-search providers that load results page by page.
 * Subclasses keep request parameters in a sorted map, and buildUrl turns them into a query string.
 * fetch downloads the page text, executeTask runs the background work, and results go back through
 * _triggerOnResults, _triggerOnNoMoreResults or _triggerOnError. Keys with the header prefix
 * become HTTP request headers instead of query parameters, and keys with the meta prefix stay out
 * of the request. The nested Result type describes one hit and downloads its image or thumbnail
 * into a file cache, recording each download in the helper's URL-to-path map so later calls reuse
 * it.
 */
package com.zalvotec.ImageSearchActivity.search.providers;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.utils.files.FileCache;
import com.zalvotec.utils.files.FilenameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public abstract class AbstractPagedImageSearch {
    /**
     * Keys with this prefix are skipped by buildUrl and ignored by fetch, so a subclass can keep
     * values in mParams without sending them.
     */
    protected static final String META_PREFIX = "meta:";
    /**
     * Keys with this prefix are left out of the URL; fetch strips the prefix and sends the rest as
     * a request header, e.g. "header:Authorization" becomes the Authorization header.
     */
    protected static final String HEADER_PREFIX = "header:";
    public interface OnResponseListener {
        void run(List<Result> results, int totalResultsOffset);
    }
    
    public abstract String getName();
    /**
     * A TreeMap keeps keys sorted, so the query string lists parameters in alphabetical key order
     * whatever order they were set in.
     */
    protected TreeMap<String,String> mParams = new TreeMap<String,String>(); 
    /**
     * cancel() calls cancel(true) on this task when it is set and not already cancelled.
     */
    protected volatile AsyncTask<Void,Void,Void> mActiveTask;
    protected volatile boolean mFetching = false;
    /**
     * Set only by _triggerOnNoMoreResults and read by hasNoMoreResults; nothing in this class
     * resets it.
     */
    boolean mNoMoreResults = false;
    
    protected static final String ERROR_MSG_SSL_HANDSHAKE = "There was a certification error, this can be caused by incorrect time on the device. Please correct and try again.";
    /**
     * Captured when the class loads, before usePlatformCertificateChecks replaces the default
     * verifier, so both wrappers can delegate to the platform check instead of to themselves.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
    
    /**
     * Replaces the process-wide default socket factory with one from a fresh SSLContext whose key
     * and trust managers are null, so the platform defaults apply. It then installs a default
     * hostname verifier that prints a warning when the URL host differs from the session's peer
     * host, but leaves the decision to the saved platform verifier. If creating the context fails,
     * the error is printed and the verifier is still installed.
     */
    public static void usePlatformCertificateChecks() {
        SSLContext sc;
        try {
            sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
        
        // Create host name verifier that logs mismatches and uses the platform verifier
        HostnameVerifier loggingHostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (!hostname.equalsIgnoreCase(session.getPeerHost())) {
                    System.out.println("Warning: URL host '" + hostname + "' is different to SSLSession host '" + session.getPeerHost() + "'.");
                }
                return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
            }
        };
        // Install the host verifier
        HttpsURLConnection.setDefaultHostnameVerifier(loggingHostnameVerifier);
    }
    
    /**
     * Returns the live map, not a copy, so changes by the caller affect the next buildUrl and
     * fetch.
     */
    public TreeMap<String, String> getParams() {
        return mParams;
    }
    /**
     * Merges into the existing parameters; keys absent from params keep their current values.
     */
    protected void _setParams(Map<String,String> params) {
        mParams.putAll(params);
    }
    protected void _setParam(String name, String value) {
        mParams.put(name, value);
    }
    protected void _setParam(String name, int value) {
        mParams.put(name, String.valueOf(value));
    }
    /**
     * Fills only an absent key, so values set earlier win over provider defaults; a key already
     * mapped to null counts as present.
     */
    protected void _setParamDefault(String name, String value) {
        if (!mParams.containsKey(name))
            mParams.put(name, value);
    }
    protected void _setParamDefault(String name, int value) {
        if (!mParams.containsKey(name))
            mParams.put(name, String.valueOf(value));
    }
    protected int getIntParam(String name, int defaultValue) {
        return getIntParamInc(name, 0, defaultValue);
    }
    /**
     * Returns the stored value plus inc, or defaultValue unincremented when the key is missing or
     * not an integer. For example, "20" with inc 10 gives 30, while "abc" gives defaultValue. A
     * null stored value also falls back, because parseInt throws NumberFormatException for null.
     */
    protected int getIntParamInc(String name, int inc, int defaultValue) {
        try {
            if (mParams.containsKey(name))
                return Integer.parseInt(mParams.get(name)) + inc;
        } catch (NumberFormatException ex) {}
        return defaultValue; 
    }
    
    protected String buildUrl(String templateUrl) {
        StringBuffer sb = new StringBuffer(templateUrl);
        String nextSep = "?";
        if (templateUrl.indexOf('?') != -1) // URL already has params
            nextSep = templateUrl.endsWith("?") || templateUrl.endsWith("&") ? "" : "&";
        for (Map.Entry<String,String> param : mParams.entrySet()) {
            if (param.getKey().startsWith(HEADER_PREFIX)) continue;
            if (param.getKey().startsWith(META_PREFIX)) continue;
            if (param.getValue() == null) continue;
            sb.append(nextSep);
            sb.append(param.getKey());
            sb.append('=');
            sb.append(_urlEncode(param.getValue()));
            nextSep = "&";
        }
        return sb.toString();
    }
    
    
    /**
     * Providers implement this; the _trigger helpers below deliver to the three callbacks.
     */
    public abstract void readNextPage(OnResponseListener onResponse, Runnable onNoMoreResults, Runnable1<String> onError);
    
    /**
     * From API 11 on, the task runs on the shared thread-pool executor, because plain execute()
     * there runs tasks one at a time; older releases use execute(). The same task is returned so
     * the caller can keep it, for instance for cancel().
     */
    protected AsyncTask<Void,Void,Void> executeTask(AsyncTask<Void,Void,Void> task) {
        if (Build.VERSION.SDK_INT >= 11) {
	        _runTaskHoneycomb(task);
        } else {
        	task.execute((Void[]) null);
        }
        return task;
    }
    /**
     * Kept in its own annotated method so the API 11 call is reached only behind the SDK check in
     * executeTask.
     */
    @TargetApi(11)
    protected void _runTaskHoneycomb(AsyncTask<Void,Void,Void> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }
    
    /**
     * Withholds results positioned before mResultsToSkip. A page at or past the skip point is
     * delivered whole, a page straddling it is cut at the first unskipped item, and a page wholly
     * before it is dropped. Example: skip 25, offset 20, 10 results gives subList(5, 10),
     * positions 25 to 29. A page ending exactly at the skip point delivers an empty list. The
     * offset passed on is the page's own offset in every case.
     */
    protected void _triggerOnResults(OnResponseListener onResponse, List<Result> results, int totalResultsOffset) {
    	if (onResponse != null) {
            if (totalResultsOffset >= mResultsToSkip)
                onResponse.run(results, totalResultsOffset);
            else if (totalResultsOffset + results.size() >= mResultsToSkip) {
            	// Some results of the page have been skipped
                onResponse.run(results.subList(mResultsToSkip - totalResultsOffset, results.size()),   totalResultsOffset);
            }
            // else do nothing (results have been skipped)
    	}
    }
    
    /**
     * Acts only when readThread is true and a callback exists, so calls with a null callback never
     * mark the search exhausted.
     */
    protected void _triggerOnNoMoreResults(Runnable onNoMoreResults, boolean readThread) {
        if (onNoMoreResults != null && readThread) {
            mNoMoreResults = true;
            onNoMoreResults.run();
        }
    }
    
    /**
     * A null callback or null message suppresses both the callback and the analytics event;
     * otherwise the listener runs first, then the message is reported with the provider name.
     */
    protected void _triggerOnError(Runnable1<String> onError, String message) {
        if (onError != null && message != null) {
            onError.run(message);
            A.sendDebugEvent("paged image search '" + getName() + "' error", message);
        }
    }
    
    public boolean hasNoMoreResults() {
        return mNoMoreResults;
    }
    
    /**
     * Builds the URL from mParams, then copies header-prefixed parameters onto the connection as
     * request headers. For HTTPS it sets a per-connection verifier that goes straight to the
     * platform verifier, bypassing the logging default. I/O failures propagate to the caller.
     */
    protected String fetch(String urlString) throws MalformedURLException, IOException {
        String requestUrl = buildUrl(urlString);
        D.v("Requesting image-search page: " + requestUrl);
        URL url = new URL(requestUrl);
        URLConnection urlConnection = url.openConnection();
        for (Map.Entry<String,String> param : mParams.entrySet()) {
        	if (param.getKey().startsWith(HEADER_PREFIX))
                urlConnection.setRequestProperty(param.getKey().substring(HEADER_PREFIX.length()), param.getValue());
        }
        
        if (urlConnection instanceof HttpsURLConnection) {
	        ((HttpsURLConnection)urlConnection).setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
			}
		});
        }
        
        // Convert the InputStream into a string
        Scanner s = new Scanner(urlConnection.getInputStream());
        // \A matches only at the start of input, so a single token holds the whole response.
        s.useDelimiter("\\A");
        // An empty response has no token, so null is returned rather than an empty string.
        String responseStr = s.hasNext() ? s.next() : null;
        s.close();
        
        return responseStr;
    }
    
    /**
     * Form-encodes as UTF-8, so spaces become '+', then restores encoded commas; "red,blue sky"
     * becomes "red,blue+sky". If the charset were unsupported, the input would be returned
     * unencoded.
     */
    protected String _urlEncode(String string) {
        try {
            string = URLEncoder.encode(string, "UTF-8");
            string = string.replace("%2C", ",");
        } catch (UnsupportedEncodingException e) { }
        return string;
    }
    
    /**
     * Absolute count of leading results that _triggerOnResults withholds; 0 delivers everything.
     */
    protected int mResultsToSkip = 0;
    /** Skips n initial results */
    public void setSkipResults(int resultsToSkip) {
        mResultsToSkip = resultsToSkip;
    }

    /**
     * Clears mFetching at once, so isFetching reports false even before the background task
     * actually stops.
     */
    public void cancel() {
        if (mActiveTask != null && !mActiveTask.isCancelled())
            mActiveTask.cancel(true);
        mFetching = false;
    }
    
    public boolean isFetching() {
        return mFetching;
    }
    
    protected Function1<Boolean,Result> resultsFilter;
    /**
     * Allows external filtering of results 
     */
    public void setResultsFilter(Function1<Boolean,Result> resultsFilter) {
        this.resultsFilter = resultsFilter;
    }
    /**
     * Only an explicit false from the filter rejects a result; no filter, or a null answer, keeps
     * it.
     */
    protected boolean isValidResult(Result p) {
        if (resultsFilter == null) return true;
        Boolean result = resultsFilter.run(p);
        if (result != null && !result) return false;
        return true;
    }

    /**
     * Lets a provider lower the number of simultaneous fetches.
     * @param concurrentFetchLimit known limit
     * @return the limit to use for this provider
     */
    public int getConcurrentFetchLimit(int concurrentFetchLimit) {
        return concurrentFetchLimit;
    } 
    
    public static abstract class Result implements Serializable {
        private static final long serialVersionUID = -9058469775216538286L;
        public abstract int getWidth();
        public abstract int getHeight();
        public abstract String getImageUrl();
        public abstract String getThumbUrl(Size destThumbSize, boolean retainPixScale);
        public abstract String getContextUrl();
        public abstract String getTitle();
        
        /**
         * Decodes the thumbnail straight from the network without writing it to disk; an
         * out-of-memory error during decoding gives null.
         */
        public Bitmap getThumb(Size destThumbSize, boolean retainPixScale) throws MalformedURLException, IOException {
            URL thumbUrl = new URL(getThumbUrl(destThumbSize, retainPixScale));
            InputStream thumbStream = thumbUrl.openStream();
            try {
                return BitmapFactory.decodeStream(thumbStream);
            } catch (java.lang.OutOfMemoryError oom) {
                // Give up on thumbs too large to decode
                oom.printStackTrace();
                return null;
            }
        }

        /**
         * Decodes twice: the first pass reads only the bounds, and -1 means the file could not be
         * decoded, giving null. The sample size is the larger of the width and height ratios,
         * rounded up. Example: 4000x3000 into 500x500 gives ratios 8 and 6, so inSampleSize is 8
         * and the bitmap is 500x375. The decoder rounds a non-power-of-two sample size down to a
         * power of two.
         */
        public Bitmap loadFileThumb(String fileUri, Size size) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileUri, options);
            if (options.outWidth == -1 || options.outHeight == -1)
                return null;

            float scale = Math.max((float)options.outWidth/size.width, (float)options.outHeight/size.height);
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = (int) Math.ceil(scale);
            return BitmapFactory.decodeFile(fileUri, o2);
        }

        /**
         * Returns the helper's cached file when it is still non-empty; otherwise it downloads into
         * cacheDirPath. For HTTP it uses 30-second connect and read timeouts and follows
         * redirects, returning null on a non-2xx status or a non-image Content-Type. The file is
         * registered in the map only after a complete copy, and copy failures surface as
         * IOException.
         */
        protected File getFile(Context context, URL url, String cacheDirPath) throws IOException {
            File cachedFile = PagedImageSearchHelper.getCachedDownload(url);
            if (cachedFile != null)
                return cachedFile;

            FileCache fTmp = new FileCache(context, cacheDirPath);
            // The URL's hex hash is prefixed so that URLs whose paths reduce to the same safe
            // name, such as one path on two hosts, usually get distinct files.
            File f = fTmp.getFile("download" + Integer.toHexString(url.hashCode()) + "_" + FilenameUtils.toFileSystemSafeName(url.getFile()));
            InputStream is = null;
            OutputStream os = null;
            try {
                // Reinstalls the process-wide SSL defaults before the connection is opened, so
                // this connection picks them up.
                usePlatformCertificateChecks();
                URLConnection conn;
                try {
                    conn = url.openConnection();
                } catch (IllegalArgumentException iae) {
                    // Only the malformed-percent-escape failure is retried: every % is escaped as
                    // %25, so "50%off.jpg" becomes "50%25off.jpg"; any other failure is rethrown.
                    if (iae.getMessage().matches("Invalid % sequence.*")) {
                        // Retry with the stray % characters escaped
                        URL url2 = new URL(url.toString().replace("%", "%25"));
                        try {
                            conn = url2.openConnection();
                            A.sendDebugEvent("AbstractPagedImageSearch.getFile() invalid % sequence solved", "url=" + url + ", fixedURL=" + url2);
                        } catch (IllegalArgumentException iae2) {
                            A.sendDebugEvent("AbstractPagedImageSearch.getFile() invalid % sequence not solved",
                                    "iae2=" + D.getExceptionInfo(iae2) + ", url=" + url + ", fixedURL=" + url2);
                            throw iae2;
                        }
                    } else
                        throw iae;
                }
                if (conn instanceof HttpURLConnection) {
                    HttpURLConnection httpConn = (HttpURLConnection) conn;
                    httpConn.setConnectTimeout(30000);
                    httpConn.setReadTimeout(30000);
                    httpConn.setInstanceFollowRedirects(true);
                    // getResponseCode() sends the request and waits for the status; rejecting here
                    // returns before the output file is created.
                    if (httpConn.getResponseCode() < 200 || httpConn.getResponseCode() >= 300)
                        return null;
                    String contentTypes = httpConn.getContentType(); // any header name case; null when absent
                    // The whole header must match. "image/png" and "application/octet-stream;
                    // name=x.jpg" pass, "text/html; charset=utf-8" is rejected, and a missing
                    // header is accepted.
                    if (contentTypes != null && !contentTypes.matches("image/.*|.*(jpe?g|png|gif|w?bmp|web[mp]).*")) {
                        A.sendDebugEvent("AbstractPagedImageSearch.Result.getFile() non-image response content-type", "contentType=" + contentTypes);
                        return null;
                    }
                }
                is = conn.getInputStream();
                os = new FileOutputStream(f);
                try {
                    // _copyStream wraps failures in RuntimeException; rewrapping here lets callers
                    // catch a checked IOException.
                    _copyStream(is, os);
                } catch (RuntimeException re) {
                    throw new IOException(re);
                }
                // Registered only after a full copy, so a failed download is never served from the
                // map.
                PagedImageSearchHelper.putCachedDownload(url, f);
                return f;
            } finally {
                if (is != null)
                    is.close();
                if (os != null) {
                    os.flush();
                    os.close();
                }
            }
        }
        /**
         * Copies in 1 KB chunks until end of stream; any exception, checked or not, is rethrown as
         * RuntimeException, and neither stream is closed here.
         */
        static void _copyStream(InputStream input, OutputStream output) {
            try {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer, 0, 1024)) != -1)
                    output.write(buffer, 0, read);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        
        /**
         * Consults only the shared map and the file system; a malformed image URL is rethrown
         * unchecked.
         */
        public boolean hasCachedImageFile() {
            try {
                return PagedImageSearchHelper.getCachedDownload(new URL(getImageUrl())) != null;
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        /**
         * Static and shared by every result; getImageFile passes it to getFile as the cache
         * directory.
         */
        public static String imagesDirPath;
        /**
         * May return null when getFile rejects the response's status or content type.
         */
        public File getImageFile(Context context) throws IOException {
            URL url = new URL(getImageUrl());

            File cachedFile = PagedImageSearchHelper.getCachedDownload(url);
            if (cachedFile != null)
                return cachedFile;
            return getFile(context, url, imagesDirPath);
        }
        
        /**
         * Holds this result's most recent thumbnail file, whatever size was requested;
         * getThumbFile overwrites it, with null too when the download is rejected.
         */
        protected File lastThumbFile;
        public static String thumbnailsDirPath;
        public boolean hasCachedThumbFile() {
            return lastThumbFile != null && lastThumbFile.exists() && lastThumbFile.length() > 0;
        }
        public File getCachedThumbFile() {
            return lastThumbFile;
        }
        public File getThumbFile(Context context, Size destThumbSize, boolean retainPixScale) throws MalformedURLException, IOException {
            URL thumbUrl = new URL(getThumbUrl(destThumbSize, retainPixScale));
            lastThumbFile = getFile(context, thumbUrl, thumbnailsDirPath);
            return lastThumbFile;
        }
        public boolean isLocal() {
            return false;
        }
    }
}
