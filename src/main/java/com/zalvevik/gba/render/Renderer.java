package com.zalvevik.gba.render;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.Buffer;

/**
 * Renderer abstraction over OpenGL ES.
 */
public interface Renderer {

    /**
     * Handle to manage a {@code Texture}.
     */
    public interface TextureHandle {
        // Empty
    }

    /**
     * Handle to a {@code VertexBuffer}.
     */
    public interface VertexHandle {
        // Empty
    }

    // Releases the surface, the context and the display.
    public void release();

    // Shows the drawn frame.
    public void swapBuffers();

    /**
     * Sets the viewport size in pixels.
     * Set this only when the viewport changes.
     *
     * @param width the viewport width
     * @param height the viewport height
     */
    public void setViewport(int width, int height);

    /**
     * Clears the color buffer in preparation for drawing.
     *
     * @param hasContent {@code true} to clear the color buffer;
     *                   {@code false} to leave it as it is
     */
    public void clear(boolean hasContent);

    /**
     * Must be called before uploadPixels, which writes to the bound texture.
     */
    public void bindTexture(TextureHandle texture);

    /**
     * Replaces the content area of the bound texture with RGB 565 pixels.
     */
    public void uploadPixels(Buffer b);

    /**
     * Draws the prepared quad with the currently bound texture.
     */
    public void draw(VertexHandle buffer);

    /**
     * Releases a vertex buffer by returning it to a pool for reuse.
     *
     * @param buffer the vertex buffer to release
     */
    public void releaseVertexBuffer(VertexHandle buffer);

    /**
     * Creates a texture with a source {@code bmp}. The source is copied into
     * the texture.
     *
     * @param src the bitmap to copy
     * @return a new TextureHandle that uses the source bitmap
     */
    public TextureHandle createTextureFromBitmap(Bitmap src,
            boolean alwaysFilter);

    /**
     * Creates an empty RGB 565 texture for pixels uploaded later.
     *
     * @param width content width in pixels of the new texture
     * @param height content height in pixels of the new texture
     * @param alwaysFilter {@code true} for linear texture filtering,
     *                   {@code false} for nearest filtering
     * @return a new TextureHandle
     */
    public TextureHandle createTexture(int width, int height,
            boolean alwaysFilter);

    /**
     * Prepares a vertex buffer for drawing the specified {@code TextureHandle}.
     * The portion of the bitmap that is drawn can be customized so that only a
     * certain region of it is drawn. This lets many sprites be from a single
     * texture sheet.
     *
     * @param result a vertex buffer to reuse, or {@code null} for a new one
     * @param dst the destination location
     * @param src which texture pixels to use when drawing, or {@code null}
     *            for the whole content
     * @param texture the bitmap to use
     * @return the created vertex buffer with the drawable configuration,
     *         or {@code result} if it is a valid handle
     */
    public VertexHandle prepare(VertexHandle result, RectF dst,
            Rect src, TextureHandle texture);

    /**
     * Converts this renderer into a TextureLoader implementation.
     *
     * @return the loader if this renderer supports texture loading, or null
     */
    public TextureLoader asTextureLoader();
}
