package com.zalvotec.ImageSearchActivity.helpers;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.zalvotec.debug.D;

/**
 * OpenGL limits of the device, read once from a temporary offscreen GL ES 2 context.
 */
public class OpenGLHelper {

	/** Used when GL can't be queried (no GL on the host); every GL ES 2 device of note handles it. */
	private static final int FALLBACK_MAX_TEXTURE_SIZE = 2048;

	/**
	 * 0 means not yet known. Two threads may both query on first use; each stores an equivalent
	 * value.
	 */
	private static volatile int maxTextureSize;

	/** Largest width/height, in pixels, of a texture (and so of a hardware-drawn bitmap). */
	public static int getMaxTextureSize() {
		if (maxTextureSize <= 0) {
			int size = 0;
			try {
				// Any Throwable, checked or not, ends in the fallback instead of reaching the
				// caller.
				size = _queryMaxTextureSize();
			} catch (Throwable t) {
				D.w("GL_MAX_TEXTURE_SIZE query failed: " + t);
			}
			// A failed or zero result caches the fallback, so the query is never retried.
			maxTextureSize = size > 0 ? size : FALLBACK_MAX_TEXTURE_SIZE;
		}
		return maxTextureSize;
	}

	/** @return 0 when no GL context could be made current */
	private static int _queryMaxTextureSize() {
		EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (display == null || display == EGL14.EGL_NO_DISPLAY)
			return 0;
		int[] version = new int[2];
		// The major version goes to version[0] and the minor to version[1].
		if (!EGL14.eglInitialize(display, version, 0, version, 1))
			return 0;
		try {
			int[] configAttribs = {
					EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
					EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
					EGL14.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			int[] configCount = new int[1];
			// One config is enough; any pbuffer-capable ES 2 config can answer the query.
			if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, configCount, 0) || configCount[0] == 0)
				return 0;

			int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
			EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
			if (context == null || context == EGL14.EGL_NO_CONTEXT)
				return 0;
			// glGetIntegerv needs a current context, and a 1x1 pbuffer is the smallest surface
			// that can be bound.
			int[] surfaceAttribs = { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE };
			EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0);
			try {
				if (surface == null || surface == EGL14.EGL_NO_SURFACE || !EGL14.eglMakeCurrent(display, surface, surface, context))
					return 0;
				int[] max = new int[1];
				GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, max, 0);
				// Unbind before destroying, so the context is really freed and this thread keeps
				// none current.
				EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
				return max[0];
			} finally {
				if (surface != null && surface != EGL14.EGL_NO_SURFACE)
					EGL14.eglDestroySurface(display, surface);
				EGL14.eglDestroyContext(display, context);
			}
		} finally {
			// Runs on every exit after a successful eglInitialize, early returns included.
			EGL14.eglTerminate(display);
		}
	}
}
