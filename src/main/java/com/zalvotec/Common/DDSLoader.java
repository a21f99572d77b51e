/*
 * Decodes the top-level image of a DDS file into an ARGB_8888 Bitmap. loadFromStream checks the
 * 128-byte little-endian header, reads the size and pixel format from it, and hands the buffer,
 * positioned at the pixel data, to one decoder. decodeBlocks handles DXT1, DXT3 and DXT5 by
 * calling decodeDxt5Alpha and decodeColorBlock for each 4x4 block, while decodeRgb handles masked
 * uncompressed pixels. Both decoders fill one int array of width * height ARGB values, row by row
 * from the top, and running out of data becomes an IOException.
 */
package com.zalvotec.Common;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes the top-level image of a DirectDraw Surface (DDS) file: uncompressed RGB(A) with any
 * channel masks, or block-compressed DXT1, DXT3 and DXT5.
 */
public class DDSLoader {

	/**
	 * Flag bits of the pixel format's flags field; the FOURCC constants are compared with the int
	 * read at offset 84.
	 */
	private static final int MAGIC = 0x20534444; // "DDS "
	private static final int DDPF_ALPHAPIXELS = 0x1;
	private static final int DDPF_FOURCC = 0x4;
	private static final int DDPF_RGB = 0x40;
	private static final int FOURCC_DXT1 = 0x31545844;
	private static final int FOURCC_DXT3 = 0x33545844;
	private static final int FOURCC_DXT5 = 0x35545844;

	public Bitmap loadFromStream(InputStream _is) throws IOException {
		ByteBuffer buf = ByteBuffer.wrap(IS.getByteArrayFromFile(_is)).order(ByteOrder.LITTLE_ENDIAN);
		// At least the 4-byte magic plus the 124-byte header are needed, and the header's size
		// field at offset 4 must say 124.
		if (buf.remaining() < 128 || buf.getInt(0) != MAGIC || buf.getInt(4) != 124)
			throw new IOException("DDS: not a DDS file");

		int height = buf.getInt(12);
		int width = buf.getInt(16);
		// pixel format, at 4 + 72
		int pfFlags = buf.getInt(80);
		int fourCC = buf.getInt(84);
		int bitCount = buf.getInt(88);
		// Red, green, blue and alpha masks, in the order decodeRgb and channel expect.
		int[] masks = { buf.getInt(92), buf.getInt(96), buf.getInt(100), buf.getInt(104) };
		if (width <= 0 || height <= 0)
			throw new IOException("DDS: empty image " + width + "x" + height);

		// Pixel data starts right after the header; the decoders read relatively from here.
		buf.position(128);
		int[] pixels = new int[width * height];
		try {
			if ((pfFlags & DDPF_FOURCC) != 0) {
				if (fourCC != FOURCC_DXT1 && fourCC != FOURCC_DXT3 && fourCC != FOURCC_DXT5)
					throw new IOException("DDS: unsupported compression " + fourCCName(fourCC));
				decodeBlocks(buf, fourCC, width, height, pixels);
			} else if ((pfFlags & DDPF_RGB) != 0) {
				// Without the alpha-pixels flag the alpha mask is dropped, so the pixels come out
				// opaque.
				if ((pfFlags & DDPF_ALPHAPIXELS) == 0)
					masks[3] = 0;
				decodeRgb(buf, bitCount, masks, width, height, pixels);
			} else
				throw new IOException("DDS: unsupported pixel format flags 0x" + Integer.toHexString(pfFlags));
		} catch (java.nio.BufferUnderflowException e) {
			// Relative reads past the end throw BufferUnderflowException, so a short file fails
			// here instead of giving a partial image.
			throw new IOException("DDS: pixel data truncated");
		}

		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/** Rows of little-endian pixels of bitCount bits, channels picked by their masks. */
	private static void decodeRgb(ByteBuffer _buf, int _bitCount, int[] _masks, int _width, int _height, int[] _pixels) throws IOException {
		if (_bitCount != 8 && _bitCount != 16 && _bitCount != 24 && _bitCount != 32)
			throw new IOException("DDS: unsupported bit count " + _bitCount);
		// Bit counts of 8, 16, 24 or 32 become 1 to 4 bytes, put together low byte first, e.g.
		// bytes 0x34 then 0x12 give v = 0x1234.
		int bytes = _bitCount / 8;
		for (int y = 0; y < _height; y++) {
			for (int x = 0; x < _width; x++) {
				int v = 0;
				for (int b = 0; b < bytes; b++)
					v |= (_buf.get() & 0xFF) << (8 * b);
				int a = _masks[3] != 0 ? channel(v, _masks[3]) : 0xFF;
				_pixels[y * _width + x] = (a << 24) | (channel(v, _masks[0]) << 16) | (channel(v, _masks[1]) << 8) | channel(v, _masks[2]);
			}
		}
	}

	/** The masked bits of v, scaled to 0..255. */
	private static int channel(int _v, int _mask) {
		if (_mask == 0)
			return 0;
		// The long math keeps masks with the top bit set unsigned. Example with mask 0xF800: shift
		// 11, max 31, so a field of 31 gives 255 and a field of 16 gives 16*255/31 = 131.
		int shift = Integer.numberOfTrailingZeros(_mask);
		long max = (_mask & 0xFFFFFFFFL) >>> shift;
		long value = ((_v & _mask) & 0xFFFFFFFFL) >>> shift;
		return (int) (value * 255 / max);
	}

	/** 4x4 blocks, left to right, top to bottom; edge blocks are clipped. */
	private static void decodeBlocks(ByteBuffer _buf, int _fourCC, int _width, int _height, int[] _pixels) {
		// Reused for every block; alpha is not read for DXT1.
		int[] alpha = new int[16];
		int[] colors = new int[16];
		// Blocks cover the image rounded up to multiples of 4, e.g. a 6x5 image reads 2x2 blocks,
		// and pixels past the edge are skipped below.
		for (int by = 0; by < _height; by += 4) {
			for (int bx = 0; bx < _width; bx += 4) {
				if (_fourCC == FOURCC_DXT3) {
					// DXT3 stores 16 explicit 4-bit alphas, pixel i in bits 4i..4i+3, scaled by 17
					// so 0xF gives 255.
					long bits = _buf.getLong();
					for (int i = 0; i < 16; i++)
						alpha[i] = (int) ((bits >>> (4 * i)) & 0xF) * 17;
				} else if (_fourCC == FOURCC_DXT5) {
					decodeDxt5Alpha(_buf, alpha);
				}
				// For DXT3 and DXT5 the colour block follows the alpha block.
				decodeColorBlock(_buf, _fourCC == FOURCC_DXT1, colors);

				for (int i = 0; i < 16; i++) {
					// Pixel i of the block is at column i & 3 and row i >> 2, e.g. i = 6 is bx+2,
					// by+1.
					int x = bx + (i & 3), y = by + (i >> 2);
					if (x >= _width || y >= _height)
						continue;
					int c = colors[i];
					// For DXT3 and DXT5 the block's alpha replaces the colour's; DXT1 keeps its
					// own alpha, which is 0 only for the transparent index.
					if (_fourCC != FOURCC_DXT1)
						c = (alpha[i] << 24) | (c & 0xFFFFFF);
					_pixels[y * _width + x] = c;
				}
			}
		}
	}

	/** Two RGB565 end points and 2-bit indices; DXT1 with c0 <= c1 has 3 colours and transparent black. */
	private static void decodeColorBlock(ByteBuffer _buf, boolean _dxt1, int[] _out) {
		int c0 = _buf.getShort() & 0xFFFF;
		int c1 = _buf.getShort() & 0xFFFF;
		int indices = _buf.getInt();

		int[] r = new int[4], g = new int[4], b = new int[4], a = { 0xFF, 0xFF, 0xFF, 0xFF };
		// The 5- and 6-bit fields are scaled to 0..255, e.g. red 31 gives 255 and green 32 gives
		// 32*255/63 = 129.
		r[0] = ((c0 >> 11) & 0x1F) * 255 / 31; g[0] = ((c0 >> 5) & 0x3F) * 255 / 63; b[0] = (c0 & 0x1F) * 255 / 31;
		r[1] = ((c1 >> 11) & 0x1F) * 255 / 31; g[1] = ((c1 >> 5) & 0x3F) * 255 / 63; b[1] = (c1 & 0x1F) * 255 / 31;
		// Four-colour mode with two colours at thirds between the end points; DXT3 and DXT5 always
		// use it, DXT1 only when c0 > c1.
		if (c0 > c1 || !_dxt1) {
			r[2] = (2 * r[0] + r[1]) / 3; g[2] = (2 * g[0] + g[1]) / 3; b[2] = (2 * b[0] + b[1]) / 3;
			r[3] = (r[0] + 2 * r[1]) / 3; g[3] = (g[0] + 2 * g[1]) / 3; b[3] = (b[0] + 2 * b[1]) / 3;
		} else {
			r[2] = (r[0] + r[1]) / 2; g[2] = (g[0] + g[1]) / 2; b[2] = (b[0] + b[1]) / 2;
			r[3] = g[3] = b[3] = a[3] = 0;
		}
		for (int i = 0; i < 16; i++) {
			// Pixel i's 2-bit index sits in bits 2i and 2i+1 of the little-endian int.
			int k = (indices >>> (2 * i)) & 3;
			_out[i] = (a[k] << 24) | (r[k] << 16) | (g[k] << 8) | b[k];
		}
	}

	/** Two alpha end points and 3-bit indices (48 bits). */
	private static void decodeDxt5Alpha(ByteBuffer _buf, int[] _out) {
		int a0 = _buf.get() & 0xFF;
		int a1 = _buf.get() & 0xFF;
		// Six bytes hold sixteen 3-bit indices, little-endian, pixel i in bits 3i..3i+2.
		long bits = 0;
		for (int i = 0; i < 6; i++)
			bits |= (long) (_buf.get() & 0xFF) << (8 * i);

		int[] a = new int[8];
		a[0] = a0;
		a[1] = a1;
		// When a0 > a1 there are six values in sevenths, e.g. a0 = 255, a1 = 0 gives a[2] =
		// 6*255/7 = 218; otherwise four values in fifths plus 0 and 255.
		if (a0 > a1) {
			for (int i = 1; i < 7; i++)
				a[i + 1] = ((7 - i) * a0 + i * a1) / 7;
		} else {
			for (int i = 1; i < 5; i++)
				a[i + 1] = ((5 - i) * a0 + i * a1) / 5;
			a[6] = 0;
			a[7] = 255;
		}
		for (int i = 0; i < 16; i++)
			_out[i] = a[(int) ((bits >>> (3 * i)) & 7)];
	}

	private static String fourCCName(int _fourCC) {
		// Used only in the error message; bytes are taken low first, the order the FOURCC was read
		// in.
		return new String(new char[] { (char) (_fourCC & 0xFF), (char) ((_fourCC >> 8) & 0xFF), (char) ((_fourCC >> 16) & 0xFF), (char) ((_fourCC >>> 24) & 0xFF) });
	}
}
