/*
 * Static I/O helpers for an Android app: Gson parsing from a stream, storage-permission gates,
 * file creation, whole-stream reads, Uri reads and writes through the content resolver, and a
 * one-shot HTTP POST. The read methods all end in the four-argument getByteArrayFromInputStream,
 * which grows a buffer as data arrives and can report progress. getByteArrayFromFile and
 * getByteArrayFromContentUri open a stream, delegate to that method and close the stream in a
 * finally block. The close overloads never rethrow, so they can sit in finally blocks without
 * replacing an earlier exception. PostConnection sends its body in its constructor; the caller
 * then reads getInputStream and must call close.
 */
package com.solvelin.appsupport.helper;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.runnables.Function2;
import com.solvelin.appsupport.runnables.Runnable1;
import com.google.gson.Gson;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

public class IS {


    /**
     * Same values as the Manifest.permission constants; requestStoragePermissionAndRun requests
     * both of them together.
     */
    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;





    // ======================================================================================================================================
    // JSON
    // ======================================================================================================================================


    public static <T> T getJsonObject(InputStream is, Class<T> tClass) {
        // Any Throwable from reading or parsing is printed and turned into null, and Gson also
        // returns null for an empty stream, so callers must null-check; the reader is not closed
        // here, so the caller still owns is.
        try {
            return new Gson().fromJson(new InputStreamReader(is), tClass);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }





    // ======================================================================================================================================
    // Permissions (related)
    // ======================================================================================================================================



    public static void requestStoragePermissionAndRun(final BaseActivity activity, final Runnable onPermissionGrantedRunnable) {
        // The runnable runs only when the listener reports every requested permission granted; any
        // denial just shows a "Permission denied" toast.
        activity.runWithPermissions(new String[]{PERMISSION_READ_EXTERNAL_STORAGE, PERMISSION_WRITE_EXTERNAL_STORAGE}, new BaseActivity.OnPermissionsGrantedListener() {
            @Override
            public void onPermissionsGranted(boolean allPermissionsGranted, int[] grantResults) {
                if (allPermissionsGranted)
                    onPermissionGrantedRunnable.run();
                else
                    activity.toast("Permission denied");
            }
        });
    }

    public static void requestWriteStoragePermissionAndRun(final BaseActivity activity, final Runnable onPermissionGrantedRunnable) {
        // Single-permission variant with the same grant and deny handling; the constant passed
        // here has the same value as PERMISSION_WRITE_EXTERNAL_STORAGE.
        activity.runWithPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener() {
            @Override
            public void onPermissionsGranted(boolean allPermissionsGranted, int[] grantResults) {
                if (allPermissionsGranted)
                    onPermissionGrantedRunnable.run();
                else
                    activity.toast("Permission denied");
            }
        });
    }

    public static void requestReadStoragePermissionAndRun(final BaseActivity activity, final Runnable onPermissionGrantedRunnable) {
        activity.runWithPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener() {
            @Override
            public void onPermissionsGranted(boolean allPermissionsGranted, int[] grantResults) {
                if (allPermissionsGranted)
                    onPermissionGrantedRunnable.run();
                else
                    activity.toast("Permission denied");
            }
        });
    }


    public static File generateFile(String dir, final String fileName) {
        return generateFile(new File(dir), fileName);
    }

    /**
     * Missing directories are created and the result of mkdirs is ignored; an existing file is
     * returned untouched with its contents kept. If directory creation failed, createNewFile
     * throws and the method returns null.
     */
    public static File generateFile(File dir, final String fileName) {
        if (!dir.exists())
            dir.mkdirs();

        File ret = new File(dir, fileName);

        if (!ret.exists())
            try {
                ret.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                // Null is the only failure signal, so callers must check for it before using the
                // file.
                ret = null;
            }

        return ret;
    }








    // ======================================================================================================================================
    // Other files
    // ======================================================================================================================================

    public static void exportToFileHavingPermission(File file, String fileData, final Runnable1<String> onExportCompleted, Runnable1<Throwable> onExportError) {
        // getBytes uses the platform default charset and the stream replaces any existing content.
        // A Throwable thrown by onExportCompleted itself is also caught here and passed to
        // onExportError.
        try {
            java.io.FileOutputStream os = new java.io.FileOutputStream(file);
            os.write(fileData.getBytes());
            os.close();

            onExportCompleted.run(file.getAbsolutePath());
        } catch (Throwable e) {
            e.printStackTrace();
            onExportError.run(e);
        }
    }

    /**
     * The name is prefix + today's date (yyyy-MM-dd, default locale) + postfix; if that name is
     * taken, " (2)", " (3)" and so on are inserted before the postfix until a free name is found.
     * With prefix "log-" and postfix ".txt", a second export on the same day becomes "log-<date>
     * (2).txt".
     */
    public static File createNewAutoExportFile(File autoExportDir, String prefix, String postfix) throws IOException {
        File file;
        if (!autoExportDir.exists())
            autoExportDir.mkdirs();

        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String curDateStr = dateFormat2.format(new Date());

        file = new File(autoExportDir, prefix + curDateStr + postfix);
        // Starting at 2 makes the first duplicate "(2)", leaving the unnumbered name as the
        // implied first.
        int i = 2;
        while (file.exists()) {
            file = new File(autoExportDir, prefix + curDateStr + " (" + (i++) + ")" + postfix);
        }

        // The boolean result is ignored; a failure to create the file surfaces as the IOException
        // declared by the method.
        file.createNewFile();
        return file;
    }




    // ======================================================================================================================================
    // Read
    // ======================================================================================================================================



    public static byte[] getByteArrayFromLocalFile(String fileName) throws IOException {
        // Always opens a local path with FileInputStream; unlike getByteArrayFromFile, this method
        // does not route the name through getStream.
        File file = new File(fileName);
        FileInputStream is = new FileInputStream(file);

        byte[] fileData = IS.getByteArrayFromInputStream(is);

        is.close();

        return fileData;
    }



    // get file fileContents
    public static String getStringFromFile(String filePath) throws IOException {
        // Defaults to UTF-8; the decoding itself is done by AR.getString.
        return getStringFromFile(filePath, "UTF-8");
    }

    public static String getStringFromFile(String filePath, String charset) throws IOException {
        byte[] bts = getByteArrayFromFile(filePath);
        return AR.getString(bts, charset);
    }

    public static byte[] getByteArrayFromFile(String filePath) throws IOException {
        // The cast picks the overload that takes a progress listener, passing none.
        return getByteArrayFromFile(filePath, (Function2<Boolean, byte[], Integer>) null);
    }

    public static String getStringFromStream(InputStream is) throws IOException {
        return getStringFromStream(is, "UTF-8");
    }

    public static String getStringFromStream(InputStream is, String charset) throws IOException {
        // The stream is read to EOF but not closed; the caller keeps ownership of is.
        byte[] bts = getByteArrayFromInputStream(is);
        // Decodes with the charset that is passed.
        return AR.getString(bts, charset);
    }

    public static byte[] getByteArrayFromFile(String filePath, Function2<Boolean, byte[], Integer> onBytesReadListener) throws IOException {
        byte[] contentB = null;
        InputStream is = null;
        try {
            is = getStream(filePath);

            contentB = getByteArrayFromInputStream(is, onBytesReadListener);
        } finally {
            if (is != null) {
                is.close();
            }
        }

        return contentB;
    }

    public static byte[] getByteArrayFromInputStream(InputStream is) throws IOException {
        return getByteArrayFromInputStream(is, (Function2<Boolean, byte[], Integer>) null);
    }

    public static byte[] getByteArrayFromContentUri(Uri uri, Context context, Function2<Boolean, byte[], Integer> onBytesReadListener) throws IOException {
        // The stream is opened through the resolver, so any Uri scheme it supports works. A null
        // stream raises an Error rather than an IOException, so a catch of IOException will not
        // see it.
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new Error("Can not open stream for reading");
        }
        input = new BufferedInputStream(input);
        try {
            return getByteArrayFromInputStream(input, onBytesReadListener);
        } finally {
            // IS.close reports a failed close without rethrowing, so the bytes already read, or an
            // exception already in flight, are kept.
            IS.close(input);
        }
    }

    public static byte[] getByteArrayFromInputStream(InputStream is, Function2<Boolean, byte[], Integer> onBytesReadListener) throws IOException {
        // A length of -1 means read to EOF. strict then has no effect, because the EOF check
        // throws only when the limit is not Integer.MAX_VALUE.
        return getByteArrayFromInputStream(is, -1, true, onBytesReadListener);
    }

    public static byte[] getByteArrayFromInputStream(InputStream is, int length, boolean strict) throws IOException {
        return getByteArrayFromInputStream(is, length, strict, null);
    }

    /*
    @param onBytesReadCallback - returns false to stop receiving further progress calls
     */
    public static byte[] getByteArrayFromInputStream(InputStream is, final int length, final boolean strict,
                                                     Function2<Boolean, byte[], Integer> onBytesReadCallback) throws IOException {

        // The buffer starts empty, so a stream already at EOF yields a zero-length array.
        byte[] ret = new byte[0];

        // -1 becomes Integer.MAX_VALUE and is treated as unbounded. Any other value is an exact
        // cap, and an explicit Integer.MAX_VALUE is also treated as unbounded.
        int readLen = (length == -1) ? Integer.MAX_VALUE : length;

        int offset = 0;
        while (offset < readLen) {
            int read, wanted;
            // A previous short read left unfilled room, so this step only tries to fill that gap
            // before growing.
            if (offset < ret.length) {
                wanted = ret.length - offset;
                read = is.read(ret, offset, wanted);
            } else {
                // When the buffer is full it grows by its old length plus 1024, capped at the
                // bytes still allowed. Unbounded growth goes 1024, 3072, 7168. With length 1500 it
                // goes 1024, then min(476, 2048) = 476, giving exactly 1500.
                wanted = Math.min(readLen - offset, ret.length + 1024);
                if (ret.length < offset + wanted) {
                    ret = Arrays.copyOf(ret, offset + wanted);
                }
                read = is.read(ret, offset, wanted);
            }
            // At EOF, an exact length with strict set throws. Otherwise the array is trimmed to
            // the bytes actually read: length 1500 with strict false on a 1000-byte stream returns
            // 1000 bytes.
            if (read == -1) {
                if (strict && (readLen != Integer.MAX_VALUE)) {
                    // got less bytes than exactly requested
                    throw new EOFException("Detected premature EOF");
                } else {
                    // return truncated buffer
                    if (ret.length != offset) {
                        ret = Arrays.copyOf(ret, offset);
                    }
                    break;
                }
            }
            // The callback gets the whole buffer, whose tail past offset may be unused, and the
            // total read so far. Returning false stops only the callbacks; reading goes on.
            offset += read;
            if (onBytesReadCallback != null)
                if (!onBytesReadCallback.run(ret, offset))
                    onBytesReadCallback = null;
        }

        // When the cap is reached, the last growth step was limited to readLen - offset, so the
        // array is exactly readLen long.
        return ret;
    }

    public static InputStream getStream(String path) throws IOException {
        // Any path containing "://" that does not start with "file:" is fetched as a URL and its
        // content is cast to InputStream; every other path is opened with FileInputStream.
        if (path.contains("://") && !path.startsWith("file:")) {
            URL url = new URL(path);
            return (InputStream) url.getContent();
        } else
            return new FileInputStream(path);
    }

    public static String convertStreamToString(InputStream is) {

        Scanner s = null;
        try {
            // "\\A" matches only at the start of input, so next() returns the entire stream as one
            // token decoded with the default charset, and an empty stream yields "". Closing the
            // Scanner also closes is.
            s = new Scanner(is).useDelimiter("\\A");

            return s.hasNext() ? s.next() : "";
        } finally {
            if (s != null)
                s.close();
        }
    }




    // ======================================================================================================================================
    // Write
    // ======================================================================================================================================





    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks until EOF; neither stream is flushed or closed here.
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }










    /**
     * Null is ignored. Any failure while closing is sent to A.sendDebugEvent and printed but never
     * rethrown.
     */
    public static void close(Closeable closeable) {
        if (closeable != null)
            try {
                closeable.close();
            } catch (Throwable e) {
                A.sendDebugEvent("close() error", "e=" + D.getExceptionInfo(e));
                e.printStackTrace();
            }
    }

    /**
     * Same handling as the Closeable overload, for descriptors opened by writeToUri.
     */
    public static void close(ParcelFileDescriptor parcelFileDescriptor) {
        if (parcelFileDescriptor != null)
            try {
                parcelFileDescriptor.close();
            } catch (Throwable e) {
                A.sendDebugEvent("close() error", "e=" + D.getExceptionInfo(e));
                e.printStackTrace();
            }
    }








    /**
     * Text is encoded with the platform default charset. Null content leaves the target empty,
     * because "wt" truncates it before the runnable runs.
     */
    public static void writeToUri(@NonNull Uri uri, @Nullable final CharSequence content, @NonNull Context context) throws IOException {

        writeToUri(context, uri, new FileOutputRunnable<java.io.FileOutputStream>() {
            public void run(java.io.FileOutputStream fos) throws IOException {
                if (content != null)
                    fos.write(content.toString().getBytes());
            }
        });
    }

    public static void writeToUri(@NonNull Context context, @NonNull Uri uri,
                                  FileOutputRunnable<java.io.FileOutputStream> fileOutputRunner) throws IOException {


        // Checked even though the parameter is @NonNull; the message then reads "Invalid
        // contentUri=null".
        if (uri == null)
            throw new RuntimeException("Invalid contentUri=" + uri);


        java.io.FileOutputStream fileOutputStream = null;
        ParcelFileDescriptor pfd = null;
        try {
            // "wt" opens for writing and truncates existing content. A null descriptor becomes a
            // RuntimeException rather than an IOException.
            pfd = context.getContentResolver()
                    .openFileDescriptor(uri, "wt");
            if (pfd != null) {
                fileOutputStream = new java.io.FileOutputStream(pfd.getFileDescriptor());

                fileOutputRunner.run(fileOutputStream);
            } else
                throw new RuntimeException("File could not be opened for writing");

        } finally {
            // The stream is closed before its descriptor; both close calls accept null, for when
            // opening failed part way.
            IS.close(fileOutputStream);
            IS.close(pfd);
        }
    }


    /** Opens a content or file Uri for reading */
    public static InputStream getInputStream(@NonNull Context context, @NonNull Uri uri) throws IOException {
        // The caller owns the returned stream and must close it. A null stream becomes an
        // IOException here, unlike the Error raised in getByteArrayFromContentUri.
        InputStream is = context.getContentResolver().openInputStream(uri);
        if (is == null)
            throw new IOException("File could not be opened for reading: " + uri);
        return is;
    }

    /** Opens a content or file Uri for writing (truncating it) */
    public static OutputStream getOutputStream(@NonNull Context context, @NonNull Uri uri) throws IOException {
        // Same rules as getInputStream; "wt" truncates the target before writing.
        OutputStream os = context.getContentResolver().openOutputStream(uri, "wt");
        if (os == null)
            throw new IOException("File could not be opened for writing: " + uri);
        return os;
    }

    /**
     * run always takes java.io.FileOutputStream; the type parameter does not appear in its
     * signature.
     */
    public static interface FileOutputRunnable<FileOutputStream> {
        public void run(java.io.FileOutputStream fileOutputStream) throws IOException;
    }










    @NonNull
    public static Uri getPathUri(@NonNull String path) {

        Uri uri = Uri.parse(path);

        // protocol missing, it's a plain path
        if (Str.isEmpty(uri.getScheme()))
            uri = Uri.fromFile(new File(path));


        return uri;
    }





    // ======================================================================================================================================
    // Networking
    // ======================================================================================================================================



    public static class PostConnection {
        /**
         * Package-private and kept so close() can disconnect; is stays null when the constructor
         * failed.
         */
        HttpURLConnection con = null;
        public InputStream is = null;


        public PostConnection(String urlString, String postData) {
            OutputStream os = null;
            PrintWriter wr = null;
            try {

                // This sets a JVM-wide system property, so keep-alive is off for every later
                // HttpURLConnection in the process, not just this one.
                System.setProperty("http.keepAlive", "false");

                URL url = new URL(urlString);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestProperty("Accept-Encoding", "");
                // Both the declared length and the PrintWriter's output use the default charset,
                // so the byte count matches what is sent.
                con.setFixedLengthStreamingMode(postData.getBytes().length);
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                // Only the connect timeout is set; reads have no timeout here.
                con.setConnectTimeout(60000);


                //Send request
                os = con.getOutputStream();
                wr = new PrintWriter(os);
                wr.write(postData);
                wr.flush();


                is = con.getErrorStream();
                if (is == null) {
                    is = con.getInputStream();
                }
            } catch (Throwable e) {
                // On any failure is stays null; callers must null-check getInputStream before
                // reading.
                D.e("Translation server error:  url=" + urlString);
                D.e("Translation server error:  data=" + postData);
                A.sendDebugEvent("getPostInputStream() database connection error", "e=" + D.getExceptionInfo(e));
                e.printStackTrace();
            } finally {
                try {
                    // The PrintWriter wraps os, so closing wr afterwards closes the same stream a
                    // second time.
                    if (os != null)
                        os.close();
                    if (wr != null)
                        wr.close();
                } catch (Throwable e) {
                    A.sendDebugEvent("getPostInputStream() on closing streams error", "e=" + D.getExceptionInfo(e));
                    e.printStackTrace();
                }
            }
        }

        public InputStream getInputStream() {
            return is;
        }

        /**
         * Disconnects first, then closes is; both steps accept the null left by a failed
         * constructor.
         */
        public void close() {
            if (con != null)
                con.disconnect();
            IS.close(is);
        }

    }

}
