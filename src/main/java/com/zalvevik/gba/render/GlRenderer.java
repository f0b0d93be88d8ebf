/*
 * Draws textured quads with OpenGL ES through EGL on a surface holder. The constructor sets up the
 * display, context and window surface, preferring ES 2.0 with a shader strategy and falling back
 * to ES 1.1 with a fixed-function one. Callers create textures padded to power-of-two sizes and
 * prepare vertex buffers that map a screen rectangle to a texture region; each frame they bind a
 * texture, may upload pixels, draw and swap. Released vertex buffer names go to a free list for
 * reuse. GL calls rely on the context the constructor made current on its thread.
 */
package com.zalvevik.gba.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.GLES11;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * OpenGL implementation of a {@code Renderer}. It is compatible with OpenGL ES
 * 1.1 (and greater), but when ES 2.0 is available, the renderer uses the
 * shader pipeline.
 */
public final class GlRenderer implements Renderer {

    /**
     * Names of released vertex buffers, taken last-in first-out by acquireVertexBuffer before any
     * new name is generated.
     */
    private final ArrayList<Integer> freeBuffers =
            new ArrayList<Integer>(10);
    /**
     * Scratch array that receives one generated texture or buffer name at a time.
     */
    private final int[] nameBuffer = new int[1];
    private EGL10 egl;
    private EGLDisplay display;
    private EGLSurface surface;
    private EGLContext eglContext;
    /**
     * Set when the GL renderer string names the PixelFlinger software renderer.
     */
    private boolean softwareRenderer;
    /**
     * Half the viewport size in pixels, used by prepare to map pixel coordinates into the -1 to 1
     * clip range.
     */
    private float halfWidth;
    private float halfHeight;
    /**
     * Shader pipeline or fixed-function pass, chosen once by the constructor; it sets up state,
     * vertex layout and texture input.
     */
    private RenderStrategy strategy;
    /**
     * Texture last passed to bindTexture; uploadPixels takes its content size from here.
     */
    private Texture currentTexture;

    public GlRenderer(SurfaceHolder holder) {
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        egl.eglInitialize(display, version);

        EGLConfig config = null;

        // Try an OpenGL ES 2.0 context first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Asks for a 565 config that can render ES 2.0; a null result skips context creation
            // and leads to the fallback below.
            config = chooseConfig(egl, display, 2);
            if (config != null) {
                // The client-version attribute requests an ES 2.0 context instead of the default
                // 1.x one.
                int[] attrs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                        EGL14.EGL_NONE};
                eglContext = egl.eglCreateContext(display, config,
                        EGL10.EGL_NO_CONTEXT, attrs);
            }
        }

        // A null or EGL_NO_CONTEXT context means ES 2.0 failed, so the fixed-function pass and an
        // ES 1.1 config are used instead.
        if (eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT) {
            strategy = new GlslShaderPipeline();
        } else {
            Log.i("myboy", "OpenGL ES 2.0 is not supported! Fall back to 1.1.");
            strategy = new FixedFunctionPass();
            // The fallback config drops the ES 2.0 renderable requirement so an ES 1.1 context can
            // use it.
            config = chooseConfig(egl, display, 1);
            eglContext = egl.eglCreateContext(display, config,
                    EGL10.EGL_NO_CONTEXT, null);
        }

        // Surface and context share one config; making both current directs every later GL call in
        // this class to this surface.
        surface = egl.eglCreateWindowSurface(display, config, holder, null);
        egl.eglMakeCurrent(display, surface, surface, eglContext);

        String renderer;
        // The assignment inside the condition reads the renderer name once; a null name leaves
        // softwareRenderer false.
        if (((renderer = GLES11.glGetString(GLES11.GL_RENDERER)) != null)
                && (renderer.indexOf("Android PixelFlinger") >= 0)) {
            softwareRenderer = true;
        }
        // Standard alpha blending, which takes effect only while bindTexture has enabled blending
        // for a texture with alpha.
        GLES11.glBlendFunc(GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
        // Lets the chosen strategy set its own GL state now that the context is current.
        strategy.reset();
    }

    public boolean isSoftwareRenderer() {
        return softwareRenderer;
    }

    @Override
    public void release() {
        // Unbinds the context before destroying surface and context, then terminates the display;
        // after this the fields are null and no other method has EGL objects to use.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surface);
        egl.eglDestroyContext(display, eglContext);
        egl.eglTerminate(display);
        surface = null;
        eglContext = null;
        display = null;
        egl = null;
    }

    @Override
    public void setViewport(int width, int height) {
        // Integer division: an odd width such as 481 gives 240, so the centre sits half a pixel
        // left of the true middle.
        halfWidth = width / 2;
        halfHeight = height / 2;
        GLES11.glViewport(0, 0, width, height);
    }

    @Override
    public TextureHandle createTextureFromBitmap(Bitmap src,
            boolean forceFiltering) {
        // Allocates a padded texture; a 100x60 bitmap gets 128x64 storage.
        Texture result = newTextureHandle(src.getWidth(), src.getHeight(),
                forceFiltering);
        // Reserves RGBA storage of the full padded size with no data; the bitmap then fills only
        // its top-left corner.
        GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGBA,
                result.textureWidth, result.textureHeight, 0, GLES11.GL_RGBA,
                GLES11.GL_UNSIGNED_BYTE, null);

        try {
            GLUtils.texSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, src);
        } catch (IllegalArgumentException e) {
            // The bitmap format can't be uploaded directly; convert it to
            // ARGB_8888 and upload again.
            Bitmap converted =
                    Bitmap.createBitmap(src.getWidth(), src.getHeight(),
                            Bitmap.Config.ARGB_8888);
            new Canvas(converted).drawBitmap(src, 0, 0, null);
            GLUtils.texSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, converted);
            // src now refers to the converted bitmap so the alpha check below matches what was
            // uploaded.
            src = converted;
        }

        // This flag decides whether bindTexture turns blending on for this texture.
        result.hasAlpha = src.hasAlpha();
        return result;
    }

    @Override
    public TextureHandle createTexture(int width, int height,
            boolean forceFiltering) {
        // Storage is 16-bit RGB 565, the same format uploadPixels sends.
        Texture result = newTextureHandle(width, height, forceFiltering);
        ShortBuffer pixels;

        // A size already a power of two, such as 256x256, passes null data and leaves the storage
        // undefined until the first upload; padded sizes get zeros, which show as black.
        if ((result.textureWidth != result.contentWidth)
                || (result.textureHeight != result.contentHeight)) {
            // Zero-filled pixels for the padded power-of-two texture.
            pixels = ShortBuffer.wrap(new short[result.textureWidth * result.textureHeight]);
        } else {
            pixels = null;
        }

        GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGB,
                result.textureWidth, result.textureHeight, 0, GLES11.GL_RGB,
                GLES11.GL_UNSIGNED_SHORT_5_6_5, pixels);
        return result;
    }

    /**
     * Generates and binds a texture name, sets filtering and wrap, and records padded and content
     * sizes; the texture stays bound for the caller's glTexImage2D.
     */
    private Texture newTextureHandle(int widthMin, int heightMin,
            boolean forceFiltering) {

        // Round the dimensions up to powers of two.
        int actualWidth;
        int actualHeight;

        // Doubles from 1 until reaching the minimum: a width of 240 steps through 1, 2, 4 up to
        // 128 and stops at 256; a width of 0 or less stays 1.
        for (actualWidth = 1; actualWidth < widthMin; actualWidth <<= 1) {
            // Empty
        }

        for (actualHeight = 1; actualHeight < heightMin; actualHeight <<= 1) {
            // Empty
        }

        GLES11.glGenTextures(1, nameBuffer, 0);
        int id = nameBuffer[0];
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, id);

        int filter;

        // Linear filtering smooths scaled images, while nearest keeps pixel edges sharp.
        if (forceFiltering) {
            filter = GLES11.GL_LINEAR;
        } else {
            filter = GLES11.GL_NEAREST;
        }

        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, filter);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, filter);
        // Texture coordinates outside 0 to 1 repeat the texture on both axes.
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S,
                GLES11.GL_REPEAT);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T,
                GLES11.GL_REPEAT);

        Texture result = new Texture(id);
        result.filter = filter;
        result.textureWidth = actualWidth;
        result.textureHeight = actualHeight;
        result.contentWidth = widthMin;
        result.contentHeight = heightMin;
        return result;
    }

    /**
     * Pops a pooled buffer name or generates a new one, then gives it fresh storage sized for one
     * quad.
     */
    private VertexBuffer acquireVertexBuffer() {
        int bufferId;

        if (!freeBuffers.isEmpty()) {
            bufferId = freeBuffers.remove(freeBuffers.size() - 1);
        } else {
            GLES11.glGenBuffers(1, nameBuffer, 0);
            bufferId = nameBuffer[0];
        }

        // Allocate storage for four vertices of four floats each.
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
        // Sixteen floats of four bytes each: four vertices, each holding x, y, u and v.
        final int NUM_BYTES = 16 * 4;
        // Storage is allocated empty; prepare fills it with glBufferSubData.
        GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, NUM_BYTES, null,
                GLES11.GL_STATIC_DRAW);
        return new VertexBuffer(bufferId);
    }

    @Override
    public VertexHandle prepare(VertexHandle results, RectF dst, Rect src,
            TextureHandle tex) {

        // Poor man's UV. Rect(0, 0, width, height) will span the whole thing.
        Texture texture = (Texture) tex;
        // UVs divide pixel positions by the padded size: content 240 wide in a 256-wide texture
        // gives a right edge of 0.9375.
        float textureWidth = texture.textureWidth;
        float textureHeight = texture.textureHeight;
        float lu;
        float ru;
        float bu;
        float tu;

        // With no source rectangle the quad covers only the content region, so the padding is not
        // sampled.
        if (src == null) {
            lu = 0;
            ru = texture.contentWidth / textureWidth;
            tu = 0;
            bu = texture.contentHeight / textureHeight;
        } else {
            // Source pixels map directly: src.left of 16 in a 256-wide texture gives u of 0.0625.
            lu = src.left / textureWidth;
            ru = src.right / textureWidth;
            tu = src.top / textureHeight;
            bu = src.bottom / textureHeight;
        }

        // Converts pixel x to clip space: with halfWidth 240, dst.left 0 gives -1 and dst.right
        // 480 gives 1.
        float lf = (dst.left - halfWidth) / halfWidth;
        float rf = (dst.right - halfWidth) / halfWidth;
        // Y is flipped because pixel rows grow downward while clip space grows upward: top 0 with
        // halfHeight 160 gives 1.
        float tf = (halfHeight - dst.top) / halfHeight;
        float bf = (halfHeight - dst.bottom) / halfHeight;
        // Vertex order suits a triangle strip: top-left, top-right, bottom-left, bottom-right.
        float[] vertices = {
            lf, tf, lu, tu, // Vertex 1
            rf, tf, ru, tu, // Vertex 2
            lf, bf, lu, bu, // Vertex 3
            rf, bf, ru, bu, // Vertex 4
        };
        // A direct buffer in native byte order lets GL read the floats as they lie in memory.
        ByteBuffer bytes = ByteBuffer.allocateDirect(16 * 4);
        // After the put the buffer is rewound to position 0 so glBufferSubData reads from the
        // first float.
        FloatBuffer vertexData =
            bytes.order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexData.put(vertices)).position(0);

        VertexBuffer result = (VertexBuffer) results;

        // A null handle takes a buffer from the pool; a given handle is overwritten in place and
        // returned.
        if (result == null) {
            result = acquireVertexBuffer();
        }

        result.width = dst.width();
        result.height = dst.height();
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, result.bufferId);
        // Overwrites all 64 bytes, so the buffer needs storage of at least that size, as
        // acquireVertexBuffer allocates.
        GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, 16 * 4, vertexData);
        return result;
    }

    @Override
    public TextureLoader asTextureLoader() {
        TextureLoader result;
        
        // Only a strategy that also implements TextureLoader is returned; otherwise callers get
        // null and must check for it.
        if (strategy instanceof TextureLoader) {
            result = (TextureLoader) strategy;
        } else {
            result = null;
        }
        
        return result;
    }

    @Override
    public void releaseVertexBuffer(VertexHandle loc) {
        VertexBuffer buffer = (VertexBuffer) loc;
        // The name goes back to the pool without being deleted, so the handle must not be drawn
        // after this; a later prepare may refill the same buffer.
        freeBuffers.add(buffer.bufferId);
    }

    @Override
    public void bindTexture(TextureHandle texture) {
        currentTexture = (Texture) texture;
        // The strategy sees the texture before GL binds it; blending then follows the texture's
        // alpha flag.
        strategy.bindInput(currentTexture);
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, currentTexture.textureId);

        if (currentTexture.hasAlpha) {
            GLES11.glEnable(GLES11.GL_BLEND);
        } else {
            GLES11.glDisable(GLES11.GL_BLEND);
        }
    }

    @Override
    public void uploadPixels(Buffer pixels) {
        // Replaces only the content region at the origin in RGB 565, so pixels must hold
        // contentWidth times contentHeight shorts and bindTexture must come first.
        GLES11.glTexSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0,
                currentTexture.contentWidth, currentTexture.contentHeight,
                GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5, pixels);
    }

    @Override
    public void draw(VertexHandle buffer) {
        VertexBuffer vbuf = (VertexBuffer) buffer;
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vbuf.bufferId);
        // The strategy sets the attribute layout for the buffer just bound, then four strip
        // vertices draw the quad as two triangles.
        strategy.setVertexLayout(vbuf);
        GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void clear(boolean hasContent) {
        // With false no clear is issued and the new frame is drawn over whatever the color buffer
        // holds.
        if (hasContent) {
            GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);
        }
    }

    @Override
    public void swapBuffers() {
        // Presents the drawn back buffer on the window surface.
        egl.eglSwapBuffers(display, surface);
    }

    // Picks the config closest to RGB 565 without depth or stencil. Version 2
    // additionally requires OpenGL ES 2.0 support.
    private static EGLConfig chooseConfig(final EGL10 egl,
            final EGLDisplay display, final int version) {
        EGLConfig result = null;

        // Requested attributes as key-value pairs ended by EGL_NONE: 5-6-5 color, no alpha, depth
        // or stencil, and ES 2.0 rendering.
        int[] attribs = {
            EGL10.EGL_RED_SIZE, 5,
            EGL10.EGL_GREEN_SIZE, 6,
            EGL10.EGL_BLUE_SIZE, 5,
            EGL10.EGL_ALPHA_SIZE, 0,
            EGL10.EGL_DEPTH_SIZE, 0,
            EGL10.EGL_STENCIL_SIZE, 0,
            EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
        };

        if (version < 2) {
            // Index 12 holds the renderable-type key; putting EGL_NONE there ends the list early,
            // so version 1 configs need no ES 2.0 support.
            attribs[12] = EGL10.EGL_NONE;
        }

        int[] numConfigs = new int[1];
        // The first call passes no array and only counts matching configs; the second fills an
        // array of that size.
        egl.eglChooseConfig(display, attribs, null, 0, numConfigs);
        if (numConfigs[0] > 0) {
            EGLConfig[] options = new EGLConfig[numConfigs[0]];
            egl.eglChooseConfig(display, attribs, options, options.length,
                    numConfigs);
            result = pickBestConfig(egl, display, options);
        }

        return result;
    }

    private static EGLConfig pickBestConfig(final EGL10 egl,
            final EGLDisplay dsp, final EGLConfig[] opts) {
        EGLConfig best = null;
        // The first usable config is taken, and a later one replaces it only when strictly closer,
        // so ties keep the earlier one.
        int bestDist = 1000;

        for (EGLConfig option : opts) {
            int depth = getConfigAttrib(egl, dsp, option,
                    EGL10.EGL_DEPTH_SIZE, 0);
            int stencil = getConfigAttrib(egl, dsp, option,
                    EGL10.EGL_STENCIL_SIZE, 0);

            // A negative depth or stencil size skips the config; a failed query yields 0 and keeps
            // it.
            if ((depth < 0) || (stencil < 0)) {
                continue;
            }

            // Distance from RGB 565 with no alpha.
            int red = getConfigAttrib(egl, dsp, option,
                    EGL10.EGL_RED_SIZE, 0);
            int green = getConfigAttrib(egl, dsp, option,
                    EGL10.EGL_GREEN_SIZE, 0);
            int blue = getConfigAttrib(egl, dsp, option,
                    EGL10.EGL_BLUE_SIZE, 0);
            int alpha = getConfigAttrib(egl, dsp, option,
                    EGL10.EGL_ALPHA_SIZE, 0);
            // Sum of bit differences: 8-8-8 color with 8 alpha scores 3+2+3+8 = 16, while 5-6-5
            // with no alpha scores 0.
            int distance = (Math.abs(red - 5))
                    + (Math.abs(green - 6))
                    + (Math.abs(blue - 5))
                    + (Math.abs(alpha));

            if (distance < bestDist) {
                best = option;
                bestDist = distance;
            }
        }

        return best;
    }

    private static int getConfigAttrib(EGL10 egl, EGLDisplay dsp,
            EGLConfig c, int attr, int defaultVal) {
        int[] results = new int[1];
        // Returns defaultVal when the attribute query fails.
        return egl.eglGetConfigAttrib(dsp, c, attr, results)
                ? results[0] : defaultVal;
    }

    /**
     * Per-version GL state: reset once at setup, vertex layout before each draw, texture input on
     * each bind.
     */
    interface RenderStrategy {
        void reset();
        void setVertexLayout(VertexBuffer v);
        void bindInput(Texture t);
    }

    /**
     * Handle to a pooled GL array buffer holding the four vertices of one quad.
     */
    static class VertexBuffer implements VertexHandle {

        final int bufferId;
        float width;
        float height;

        VertexBuffer(int bufferIdIn) {
            bufferId = bufferIdIn;
        }
    }

    /**
     * Texture handle whose texture sizes are the padded powers of two and whose content sizes are
     * the ones requested.
     */
    static class Texture implements TextureHandle {

        int textureId;
        int filter;
        boolean hasAlpha;
        int textureWidth;
        int textureHeight;
        int contentWidth;
        int contentHeight;
        Object tag;

        Texture(int textureIdIn) {
            textureId = textureIdIn;
        }
    }
}
