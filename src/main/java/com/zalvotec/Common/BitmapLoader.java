/*
 * Decodes bitmaps from files, URLs, raw resources or assets through StreamRetrieval objects, each
 * opening a new stream on every get() call. getBitmapFromStream picks a decoder from
 * LoadOptions.extension: tga and dds go to dedicated readers, everything else to
 * getNativeBitmapFromStream. The native path may open the source twice, first for the image bounds
 * that set inSampleSize, then to decode, which is why sources are passed as retrievals rather than
 * streams. Each stream opened here is closed in a finally block.
 */
package com.zalvotec.Common;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.zalvotec.debug.D;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class BitmapLoader {

	public static class LoadOptions {
		/**
		 * -1 means no limit; only a positive maxWidth triggers the bounds pass that derives a
		 * sample size.
		 */
		public int maxWidth = -1;
		public int maxHeight = -1;
		public String extension;
		/**
		 * 0 means derive it from the max size; a value above 1 is used as is and triggers the
		 * bounds pass on its own.
		 */
		public int inSampleSize = 0;
		
		public LoadOptions() {}
		
		public LoadOptions(int _inSampleSize) {
			inSampleSize = _inSampleSize;
		}
		public LoadOptions(int _maxWidth, int _maxHeight) {
			maxWidth = _maxWidth;
			maxHeight = _maxHeight;
		}
		public LoadOptions(Rect _maxSize) {
			if (_maxSize != null) {
				maxWidth = _maxSize.width();
				maxHeight = _maxSize.height();
			}
		}
		public LoadOptions(Rect _maxSize, String _extension) {
			if (_maxSize != null) {
				maxWidth = _maxSize.width();
				maxHeight = _maxSize.height();
			}
			extension = _extension;
		}
		
		
		/**
		 * Returns the text after the last dot, lower-cased with a fixed locale, or null when there
		 * is no dot: "Photo.JPG" gives "jpg".
		 */
		public static String getExtension(String _path) {
			String ret = null;
			int dot;
			if ((dot = _path.lastIndexOf(".")) != -1)
				ret = _path.substring(dot + 1).toLowerCase(Locale.US);
			return ret;
		}
		
		
		@Override
		public String toString() {
			return String.format(Locale.US, "{LoadOptions max-size=%dx%d ext=%s ss=%d}", maxWidth, maxHeight, extension, inSampleSize);
		}
	}
	
	public static FileStreamRetrieval fileStreamRetrieval = new FileStreamRetrieval();
	public static UrlStreamRetrieval urlStreamRetrieval = new UrlStreamRetrieval();
	/**
	 * getNativeBitmapFromResource overwrites this shared instance's context and resourceId on each
	 * call, and they stay set afterwards.
	 */
	public static ResourceStreamRetrieval resourceStreamRetrieval = new ResourceStreamRetrieval();
	
	
	public static Bitmap getBitmapFromFile(String _filepath) throws IOException {
		return getBitmapFromFile(_filepath, (Rect)null);
	}
	/**
	 * The extension, and so the decoder, comes from the file path; the LoadOptions overload uses
	 * whatever extension the options carry.
	 */
	public static Bitmap getBitmapFromFile(String _filepath, Rect _maxSize) throws IOException {
		FileStreamRetrieval retrieval = new FileStreamRetrieval();
		retrieval.filepath = _filepath;
		return getBitmapFromStream(retrieval, _maxSize, LoadOptions.getExtension(_filepath));
	}
	public static Bitmap getBitmapFromUrl(String _filepath, Rect _maxSize, String _ext) throws IOException {
		UrlStreamRetrieval retrieval = new UrlStreamRetrieval();
		retrieval.filepath = _filepath;
		return getBitmapFromStream(retrieval, _maxSize, _ext);
	}
	
	
	public static Bitmap getBitmapFromFile(String _filepath, LoadOptions _loadOptions) throws IOException {
		FileStreamRetrieval retrieval = new FileStreamRetrieval();
		retrieval.filepath = _filepath;
		return getBitmapFromStream(retrieval, _loadOptions);
	}
	
	
	public static Bitmap getNativeBitmapFromFile(String _filepath, Rect _maxSize) throws IOException {
		FileStreamRetrieval retrieval = new FileStreamRetrieval();
		retrieval.filepath = _filepath;
		return getNativeBitmapFromStream(retrieval, _maxSize);
	}
	public static Bitmap getNativeBitmapFromUrl(String _filepath, Rect _maxSize) throws IOException {
		UrlStreamRetrieval retrieval = new UrlStreamRetrieval();
		retrieval.filepath = _filepath;
		return getNativeBitmapFromStream(retrieval, _maxSize);
	}
	public static Bitmap getNativeBitmapFromResource(Context _c, int _resourceId, LoadOptions _loadOptions) throws IOException {
		resourceStreamRetrieval.context = _c;
		resourceStreamRetrieval.resourceId = _resourceId;
		return getNativeBitmapFromStream(resourceStreamRetrieval, _loadOptions);
	}
	
	public static Bitmap getBitmapFromStream(StreamRetrieval _streamRetrieval, Rect _maxSize, String _ext) throws IOException {
		return getBitmapFromStream(_streamRetrieval,  new LoadOptions(_maxSize, _ext));
	}
	public static Bitmap getNativeBitmapFromStream(StreamRetrieval _streamRetrieval, Rect _maxSize) throws IOException {
		return getNativeBitmapFromStream(_streamRetrieval,  new LoadOptions(_maxSize));
	}
	
	public static Bitmap getBitmapFromStream(StreamRetrieval _streamRetrieval, LoadOptions _loadOptions) throws IOException {
		Bitmap res = null;
		
		// TGA matches in any case and is read fully into a byte array for TargaReader instead of
		// BitmapFactory.
		if (_loadOptions != null && "tga".equalsIgnoreCase(_loadOptions.extension)) {
			D.e("loading TGA...");
			InputStream is = null;
			try {
				is = _streamRetrieval.get();
				res = TargaReader.decode(IS.getByteArrayFromFile(is));
			} finally {
				if (is != null) is.close();
			}
		}
		else if (_loadOptions != null && "dds".equals(_loadOptions.extension)) {
			D.e("loading DDS...");
			// DDS matches only the lower-case "dds" that getExtension produces.
			DDSLoader ddsLoader = new DDSLoader();
			InputStream is = null;
			try {
				is = _streamRetrieval.get();
				res = ddsLoader.loadFromStream(is);
			} finally {
				if (is != null) is.close();
			}
		} else
			// default - native process
			res = getNativeBitmapFromStream(_streamRetrieval, _loadOptions);
			
		return res;
	}
	
	public static Bitmap getNativeBitmapFromStream(StreamRetrieval _streamRetrieval, LoadOptions _loadOptions) throws IOException {
		
		// Options stay at their defaults, giving a full-size decode, unless a positive maxWidth or
		// a sample size above 1 adds the bounds pass.
		BitmapFactory.Options options = new BitmapFactory.Options();;
		
		// precaulculate inSampleSize from max surface
		if (_loadOptions != null && (_loadOptions.maxWidth > 0 || _loadOptions.inSampleSize > 1)) {
			InputStream is = null;
			// This first stream is read only for bounds; inJustDecodeBounds makes the decoder fill
			// outWidth and outHeight without allocating pixels.
			try {
				is = _streamRetrieval.get();
				// The derived size is the longer image side over the larger limit, floored and at
				// least 1: 4000x3000 with limits 1024x768 gives floor(4000/1024) = 3.
				options.inJustDecodeBounds = true;
				
				// load image bounds only
				BitmapFactory.decodeStream(is, null, options);
				
				// get saved inSampleSize
				if (_loadOptions.inSampleSize > 0)
					options.inSampleSize = _loadOptions.inSampleSize;
				else // precalculate inSampleSize
					options.inSampleSize = (int) Math.max(Math.floor((float) Math.max(options.outWidth, options.outHeight) / Math.max(_loadOptions.maxWidth, _loadOptions.maxHeight)), 1);
				
			} finally {
				if (is != null)
					is.close();
			}
		}
		
		// A fresh stream is needed because the bounds pass has already consumed the first one.
		InputStream is = null;
		try {
			is = _streamRetrieval.get();
			// decode input
			options.inJustDecodeBounds = false;
			// BitmapFactory returns null rather than throwing when the data cannot be decoded.
			return BitmapFactory.decodeStream(is, null, options);
			
		} finally {
			if (is != null)
				is.close();
		}
	}

	
	
	
	public static class FileStreamRetrieval implements StreamRetrieval {
		protected String filepath;
		
		@Override
		public InputStream get() {
			InputStream ins;
			try {
				ins = new FileInputStream(filepath);
			} catch (FileNotFoundException e) {
				// A missing file surfaces as an unchecked RuntimeException, not as the IOException
				// the loader methods declare.
				throw new RuntimeException(e);
			}
			return ins;
		}
	}
	
	public static class ResourceStreamRetrieval implements StreamRetrieval {
		protected Context context;
		protected int resourceId;
		
		@Override
		public InputStream get() {
			// A resource id of 0 is rejected up front; any failure while opening is rethrown
			// unchecked.
			if (resourceId == 0) throw new RuntimeException("invalid resourceId="+resourceId);
			try {
				return context.getResources().openRawResource(resourceId);
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		}
	}
	
	public static class UrlStreamRetrieval implements StreamRetrieval {
		protected String filepath;
		
		@Override
		public InputStream get() {
			// Only a null path is checked here; malformed URLs and connection failures are
			// IOExceptions rethrown unchecked.
			if (filepath == null) throw new RuntimeException("invalid filepath="+filepath);
			try {
				return new URL(filepath).openStream();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	
	/**
	 * Unlike the other retrievals, this one takes its source in the constructor and has no shared
	 * static instance.
	 */
	public static class AssetStreamRetrieval implements StreamRetrieval {
		protected AssetManager assetManager;
		protected String filePath;
		
		public AssetStreamRetrieval(AssetManager _assetManager, String _filePath) {
			assetManager = _assetManager;
			filePath = _filePath;
		}
		
		@Override
		public InputStream get() {
			try {
				return assetManager.open(filePath);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
