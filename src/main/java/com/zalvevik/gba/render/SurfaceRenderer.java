/*
 * Draws with a Canvas instead of OpenGL: clear locks the surface canvas, draw paints bitmaps onto
 * it and swapBuffers posts it, so calls must come in that order or canvas is null. Textures are
 * plain bitmaps, and uploadPixels copies into the one last given to bindTexture.
 */
package com.zalvevik.gba.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import java.nio.Buffer;

public class SurfaceRenderer implements Renderer {
	private Canvas canvas;
	private Bitmap bitmap;
	private SurfaceHolder surfaceHolder;

	public SurfaceRenderer(SurfaceHolder surfaceHolder) {
		this.surfaceHolder = surfaceHolder;
	}

	@Override
	public TextureLoader asTextureLoader() {
		// Callers get null, so shader files cannot be loaded with this renderer.
		return null;
	}

	@Override
	public void release() {
		bitmap = null;
		surfaceHolder = null;
	}

	@Override
	public void setViewport(int width, int height) {
		// nothing to do for a canvas
	}

	@Override
	public TextureHandle createTextureFromBitmap(Bitmap bitmap, boolean alwaysFilter) {
		return new BitmapTarget(bitmap);
	}

	@Override
	public TextureHandle createTexture(int width, int height, boolean alwaysFilter) {
		// RGB_565 uses two bytes per pixel, so the buffer given to uploadPixels must match.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		return new BitmapTarget(bitmap);
	}

	@Override
	public VertexHandle prepare(VertexHandle vertex, RectF destRect, Rect sourceRect, TextureHandle texture) {
		SurfaceDrawCommand drawCommand = (SurfaceDrawCommand) vertex;
		if (drawCommand == null) {
			drawCommand = new SurfaceDrawCommand();
		}
		drawCommand.destRect = destRect;
		drawCommand.sourceRect = sourceRect;
		// Mixed Rect and RectF sizes give float division: a 16x16 source into a 32x24 destination
		// scales by 2 and 1.5. Once a command has a scaled bitmap, later calls reuse it.
		if (sourceRect != null && drawCommand.scaledBitmap == null) { // scale only once
			Matrix matrix = new Matrix();
			matrix.postScale(destRect.width() / sourceRect.width(), destRect.height() / sourceRect.height());
			Bitmap sourceBitmap = ((BitmapTarget) texture).bitmap;
			drawCommand.scaledBitmap = Bitmap.createBitmap(sourceBitmap, sourceRect.left, sourceRect.top, sourceRect.width(), sourceRect.height(), matrix, true);
		}
		return drawCommand;
	}

	@Override
	public void releaseVertexBuffer(VertexHandle vertexHandle) {
		// nothing to do for a canvas
	}

	@Override
	public void bindTexture(TextureHandle target) {
		bitmap = ((BitmapTarget) target).bitmap;
	}

	@Override
	public void uploadPixels(Buffer data) {
		// Copies into the bitmap chosen by the last bindTexture call.
		bitmap.copyPixelsFromBuffer(data);
	}

	@Override
	public void draw(VertexHandle handle) {
		SurfaceDrawCommand drawCommand = (SurfaceDrawCommand) handle;
		// With a null sourceRect the whole bound bitmap is stretched into destRect.
		if (drawCommand.scaledBitmap == null) {
			canvas.drawBitmap(bitmap, drawCommand.sourceRect, drawCommand.destRect, null);
		} else { // prescaled at prepare()
			canvas.drawBitmap(drawCommand.scaledBitmap, drawCommand.destRect.left, drawCommand.destRect.top, null);
		}
	}

	@Override
	public void clear(boolean hasContent) {
		// A new canvas is locked each frame; the black fill happens only when hasContent is true.
		canvas = surfaceHolder.lockCanvas();
		if (hasContent) {
			canvas.drawColor(Color.BLACK);
		}
	}

	@Override
	public void swapBuffers() {
		// Posting releases the canvas, so it is cleared until the next clear.
		surfaceHolder.unlockCanvasAndPost(canvas);
		canvas = null;
	}

	private static class BitmapTarget implements TextureHandle {
		final Bitmap bitmap;

		BitmapTarget(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}

	private static class SurfaceDrawCommand implements VertexHandle {
		RectF destRect;
		Rect sourceRect;
		Bitmap scaledBitmap;
	}
}
