package com.zalvotec.Common;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Decodes TGA (Targa) images: true-colour, uncompressed (type 2) or run-length encoded (type 10),
 * 24 or 32 bits per pixel, in any of the four origin corners.
 */
public class TargaReader {

	private static final int HEADER_SIZE = 18;

	public static Bitmap decode(byte[] _data) throws IOException {
		// The fixed header is 18 bytes, and every field read below lies inside it.
		if (_data == null || _data.length < HEADER_SIZE)
			throw new IOException("TGA: file too short");

		int idLength = u8(_data, 0);
		int colorMapType = u8(_data, 1);
		int imageType = u8(_data, 2);
		// The colour map is read only to skip it; its entry size rounds up to whole bytes.
		int colorMapLength = u16(_data, 5);
		int colorMapEntryBits = u8(_data, 7);
		int width = u16(_data, 12);
		int height = u16(_data, 14);
		int pixelDepth = u8(_data, 16);
		int descriptor = u8(_data, 17);

		if (imageType != 2 && imageType != 10)
			throw new IOException("TGA: unsupported image type " + imageType + " (only true-colour, raw or RLE)");
		if (pixelDepth != 24 && pixelDepth != 32)
			throw new IOException("TGA: unsupported pixel depth " + pixelDepth);
		if (width == 0 || height == 0)
			throw new IOException("TGA: empty image " + width + "x" + height);

		int bpp = pixelDepth / 8;
		// alpha is used only when the descriptor declares alpha bits
		boolean hasAlpha = pixelDepth == 32 && (descriptor & 0x0F) > 0;
		// Bit 4 flips columns and bit 5 flips rows; both clear means the first stored row is the
		// bottom one.
		boolean rightToLeft = (descriptor & 0x10) != 0;
		boolean topToBottom = (descriptor & 0x20) != 0;

		// pixel data follows the image id and the (unused) colour map
		int pos = HEADER_SIZE + idLength;
		// For example, 256 entries of 24 bits skip 768 bytes.
		if (colorMapType == 1)
			pos += colorMapLength * ((colorMapEntryBits + 7) / 8);

		// pixels in file order
		int count = width * height;
		// One int per pixel, already packed as ARGB.
		int[] filePixels = new int[count];
		if (imageType == 2) {
			if (pos + count * bpp > _data.length)
				throw new IOException("TGA: pixel data truncated");
			for (int i = 0; i < count; i++, pos += bpp)
				filePixels[i] = readPixel(_data, pos, bpp, hasAlpha);
		} else {
			int i = 0;
			while (i < count) {
				if (pos >= _data.length)
					throw new IOException("TGA: RLE data truncated");
				int packet = u8(_data, pos++);
				// The low 7 bits hold the length minus one, so a packet covers 1 to 128 pixels:
				// header 0x83 repeats one pixel 4 times.
				int run = (packet & 0x7F) + 1;
				// This keeps filePixels in range when a packet claims more pixels than remain.
				if (i + run > count)
					throw new IOException("TGA: RLE packet runs past the image");
				if ((packet & 0x80) != 0) {
					// run-length packet: one pixel repeated
					if (pos + bpp > _data.length)
						throw new IOException("TGA: RLE data truncated");
					int pixel = readPixel(_data, pos, bpp, hasAlpha);
					pos += bpp;
					for (int k = 0; k < run; k++)
						filePixels[i++] = pixel;
				} else {
					// raw packet: run pixels follow
					if (pos + run * bpp > _data.length)
						throw new IOException("TGA: RLE data truncated");
					for (int k = 0; k < run; k++, pos += bpp)
						filePixels[i++] = readPixel(_data, pos, bpp, hasAlpha);
				}
			}
		}

		// reorder to top-left origin
		int[] pixels = new int[count];
		for (int y = 0; y < height; y++) {
			// For a bottom-up file of height 3, stored row 0 lands in row 2.
			int dstY = topToBottom ? y : height - 1 - y;
			for (int x = 0; x < width; x++) {
				int dstX = rightToLeft ? width - 1 - x : x;
				pixels[dstY * width + dstX] = filePixels[y * width + x];
			}
		}

		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/** Pixels are stored as B, G, R(, A). */
	private static int readPixel(byte[] _data, int _pos, int _bpp, boolean _hasAlpha) {
		int b = u8(_data, _pos);
		int g = u8(_data, _pos + 1);
		int r = u8(_data, _pos + 2);
		// 24-bit pixels have no fourth byte, so they come out opaque.
		int a = _hasAlpha ? u8(_data, _pos + 3) : 0xFF;
		// For example, bytes 0x10 0x20 0x30 without alpha give 0xFF302010.
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private static int u8(byte[] _data, int _pos) {
		// The mask turns Java's signed byte into 0..255.
		return _data[_pos] & 0xFF;
	}

	/** Little-endian unsigned 16 bits. */
	private static int u16(byte[] _data, int _pos) {
		// For example, bytes 0x00 0x02 give 512.
		return u8(_data, _pos) | (u8(_data, _pos + 1) << 8);
	}
}
