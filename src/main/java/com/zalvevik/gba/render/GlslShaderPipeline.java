/*
 * Renders through GLES 2.0 programs: reset compiles a pass-through program, loadShaderFile parses
 * an XML asset into a ShaderPass stored on the emulator texture's tag, and each frame bindInput
 * picks the program and rotates history textures before setVertexLayout sets attribute pointers.
 * When a pass has a framebuffer, setVertexLayout draws into it first and then leaves the default
 * program bound to its output texture for the caller's draw. reset must run before loading,
 * because the default vertex shader is reused by shader files without a vertex element, and
 * bindInput must precede setVertexLayout, which reads currentPass.
 */
package com.zalvevik.gba.render;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Loads XML shader files (a shader element with fragment and optional vertex children)
 * and applies them when drawing with GLES 2.0.
 */
@TargetApi(9)
class GlslShaderPipeline implements GlRenderer.RenderStrategy, TextureLoader {
	/**
	 * Default program from reset, used for untagged textures and for the second stage of a
	 * framebuffer pass.
	 */
	private int program;
	/**
	 * The default vertex shader is never deleted by loadShaderElement, even when a custom shader
	 * fails.
	 */
	private int vertexShader, fragmentShader;
	/**
	 * Written by bindInput and read by setVertexLayout.
	 */
	private ShaderPass currentPass;

	@Override
	public void reset() {
		// Positions pass through with no matrix, so vertex data must already be in clip space;
		// linkProgram binds aPosition to 0 and aTexCoord to 1.
		String vertexSource =
				"attribute vec2 aPosition;\n" +
				"attribute vec2 aTexCoord;\n" +
				"varying vec2 vTexCoord;\n" +
				"void main() {\n" +
				"gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
				"vTexCoord = aTexCoord;\n" +
				"}\n";

		// rubyTexture is never set, so it keeps the GLSL default of unit 0.
		String fragmentSource =
				"precision mediump float;\n" +
				"uniform sampler2D rubyTexture;\n" +
				"varying vec2 vTexCoord;\n" +
				"void main() {\n" +
				"gl_FragColor = texture2D(rubyTexture, vTexCoord);\n" +
				"}\n";

		vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		program = linkProgram(vertexShader, fragmentShader);
		// Arrays 0 and 1 match the locations bound in linkProgram and used by every
		// glVertexAttribPointer call here.
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glEnableVertexAttribArray(1);
	}

	@Override
	public void bindInput(GlRenderer.Texture texture) {
		// The tag is null unless loadShaderElement attached a ShaderPass to this texture.
		currentPass = (ShaderPass) texture.tag;
		if (currentPass == null) { // original texture - default shader
			GLES20.glUseProgram(program);
		} else { // made specially for this
			GLES20.glUseProgram(currentPass.program);
			// With history 2 the array is [emu, h1, h2]; at index 0, textureId becomes emu, unit 1
			// gets h2 and unit 2 gets h1, then the index moves to 1. The next frame uses h1 as
			// textureId, with emu (last frame) on unit 1, so units count back from the newest
			// previous frame.
			if (currentPass.historyTextures != null) { // ensure correct history order
				int target = currentPass.historyIndex;
				texture.textureId = currentPass.historyTextures[target];
				int unit = GLES20.GL_TEXTURE0;
				while (true) {
					if (--target < 0) { // wrapping around
						target = currentPass.historyTextures.length - 1;
					}
					if (target == currentPass.historyIndex) { // back at the current one
						break;
					}
					unit++;
					GLES20.glActiveTexture(unit);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, currentPass.historyTextures[target]);
				}
				// Unit 0 must be active again so later binds affect the input texture.
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				currentPass.historyIndex++;
				if (currentPass.historyIndex >= currentPass.historyTextures.length) {
					currentPass.historyIndex = 0;
				}
			}
		}
	}

	/**
	 * Static, so it is shared by every instance; it holds the on-screen viewport during the
	 * offscreen draw.
	 */
	private static int[] savedViewport = new int[4];

	@Override
	public void setVertexLayout(GlRenderer.VertexBuffer vertexBuffer) {
		// Stride is 16 bytes, four floats per vertex (x, y, u, v), with texture coordinates
		// starting at the third float.
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 4 * 4, 2 * 4); // two components at 4 bytes, 2 float offset
		if (currentPass != null) { // custom
			if (currentPass.outputSizeLocation != -1) { // has rubyOutputSize
				// The caller's vertex buffer size is given as rubyOutputSize.
				GLES20.glUniform2f(currentPass.outputSizeLocation, vertexBuffer.width, vertexBuffer.height);
			}
			// Two stages: the input is drawn through the custom program into the pass framebuffer,
			// then state is restored so the caller's draw shows that framebuffer's texture with
			// the default program.
			if (currentPass.framebuffer != 0) { // has framebuffer
				GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0);
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentPass.framebuffer);
				GLES20.glViewport(0, 0, currentPass.outputWidth, currentPass.outputHeight);
				// we need a simple square buffer to render the framebuffer as a texture
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, currentPass.vertexBuffer);
				// Only attribute 0 is re-pointed at the quad; attribute 1 keeps the pointer set at
				// the start of this method.
				GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 4 * 4, 0); // two components at 4 bytes, 0 float offset
				// Four vertices as a triangle strip cover the whole framebuffer from -1 to 1.
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
				// now switch back to default buffer and program
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
				// Restoring the viewport sends the caller's draw back to the on-screen area.
				GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
				GLES20.glUseProgram(program);
				// The pass output becomes the input sampled by the default program.
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, currentPass.texture); // ready the same texture for drawing
				// Re-pointed after the bind below is undone, so texture coordinates come from the
				// caller's buffer layout.
				GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 4 * 4, 2 * 4); // two components at 4 bytes, 2 float offset
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer.bufferId); // switch back to the vertex buffer
			}
		}
		// Shared by both paths: position comes from whichever buffer is bound now.
		GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 4 * 4, 0); // two components at 4 bytes, 0 float offset
	}

	//region Shader Parsing

	@Override
	public boolean loadShaderFile(Renderer.TextureHandle emulatorTexture, String shaderPath, AssetManager assetManager) {
		// Any exception, including parse errors, is logged and yields false.
		try {
			InputStream assetStream = assetManager.open(shaderPath);
			try {
				Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(assetStream);
				Element element = document.getDocumentElement();
				return loadShaderElement(emulatorTexture, element, assetManager);
			} finally {
				assetStream.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns false, deleting anything compiled or linked here, if the root is not shader, there
	 * is no fragment element, or compiling or linking fails; on success it sets texture.tag.
	 */
	public boolean loadShaderElement(Renderer.TextureHandle emulatorTexture, Element element, AssetManager assetManager) {
		if (!"shader".equals(element.getTagName())) {
			return false;
		}
		// getElementsByTagName searches all descendants; only the first match is used.
		Element fragmentElement = (Element) element.getElementsByTagName("fragment").item(0);
		if (fragmentElement == null) {
			return false;
		}
		Element vertexElement = (Element) element.getElementsByTagName("vertex").item(0);
		// Without a vertex element the default vertex shader from reset is linked.
		int vertexShader = this.vertexShader;
		int fragmentShader;
		if (vertexElement != null) {
			vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexElement.getTextContent());
			if (vertexShader == 0) {
				return false;
			}
		}
		fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentElement.getTextContent());
		if (fragmentShader == 0) {
			if (vertexShader != this.vertexShader) {
				GLES20.glDeleteShader(vertexShader);
			}
			return false;
		}
		int program = linkProgram(vertexShader, fragmentShader);
		if (program == 0) {
			if (vertexShader != this.vertexShader) {
				GLES20.glDeleteShader(vertexShader);
			}
			GLES20.glDeleteShader(fragmentShader);
			return false;
		}
		// Requires a texture created by GlRenderer.
		GlRenderer.Texture texture = (GlRenderer.Texture) emulatorTexture;
		// for valid shaders, we need to set the global texture filtering and size parameters
		int textureFilter = 0;
		// DOM getAttribute returns an empty string when the attribute is absent, so neither branch
		// matches and the filter stays 0.
		String filterName = fragmentElement.getAttribute("filter");
		if ("nearest".equals(filterName)) {
			textureFilter = GLES20.GL_NEAREST;
		} else if ("linear".equals(filterName)) {
			textureFilter = GLES20.GL_LINEAR;
		}
		// This filter is also used below for history and extra textures.
		if (textureFilter == 0) { // no filter to change, use default
			textureFilter = texture.filter;
		} else { // apply filter to emulator texture
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, textureFilter);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, textureFilter);
		}
		// These depend only on texture sizes, so they are set once; glUseProgram must come first
		// because glUniform acts on the current program.
		int rubyTextureSize = GLES20.glGetUniformLocation(program, "rubyTextureSize");
		int rubyInputSize = GLES20.glGetUniformLocation(program, "rubyInputSize");
		GLES20.glUseProgram(program);
		if (rubyTextureSize != -1) {
			GLES20.glUniform2f(rubyTextureSize, texture.textureWidth, texture.textureHeight);
		}
		if (rubyInputSize != -1) {
			GLES20.glUniform2f(rubyInputSize, texture.contentWidth, texture.contentHeight);
		}
		// set the texture data
		ShaderPass shaderPass = new ShaderPass();
		texture.tag = shaderPass;
		shaderPass.program = program;
		// -1 when the shader lacks the uniform; setVertexLayout checks for that.
		shaderPass.outputSizeLocation = GLES20.glGetUniformLocation(program, "rubyOutputSize");
		// parseScale turns "200%" with content width 240 into 480, "320" into 320, and an absent
		// attribute into 0.
		shaderPass.outputWidth = parseScale(fragmentElement.getAttribute("output_width"), texture.contentWidth);
		shaderPass.outputHeight = parseScale(fragmentElement.getAttribute("output_height"), texture.contentHeight);
		// If either size is 0, framebuffer stays 0 and setVertexLayout draws straight to the
		// screen.
		if (shaderPass.outputWidth != 0 && shaderPass.outputHeight != 0) {
			int[] buffers = new int[1];
			// create the fbo
			GLES20.glGenFramebuffers(1, buffers, 0);
			shaderPass.framebuffer = buffers[0];
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, shaderPass.framebuffer);
			// bind our new texture to the fbo
			GLES20.glGenTextures(1, buffers, 0);
			shaderPass.texture = buffers[0];
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shaderPass.texture);
			// Null data only allocates storage of the output size.
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, shaderPass.outputWidth, shaderPass.outputHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, shaderPass.texture, 0);
			// The framebuffer texture uses the emulator texture's filter, not the shader's filter
			// attribute.
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, texture.filter);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, texture.filter);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			// prepare a square two triangle buffer covering the entire framebuffer
			float[] data = new float[] {
					-1.0f, 1.0f, 0.0f, 1.0f,
					1.0f, 1.0f, 1.0f, 1.0f,
					-1.0f, -1.0f, 0.0f, 0.0f,
					1.0f, -1.0f, 1.0f, 0.0f,
			};
			// glBufferData needs a direct buffer in native byte order.
			FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			vertexBuffer.put(data).position(0);
			GLES20.glGenBuffers(1, buffers, 0);
			shaderPass.vertexBuffer = buffers[0];
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, shaderPass.vertexBuffer);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.length * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
		}
		// load history textures
		int history = 0;
		try {
			// An absent or non-numeric history attribute leaves history at 0.
			history = Integer.parseInt(fragmentElement.getAttribute("history"));
		} catch (NumberFormatException ex) {
			// no history
		}
		if (history > 0) { // we have history textures
			int location = GLES20.glGetUniformLocation(shaderPass.program, "historyTexture");
			if (location != -1) { // we can write to this uniform
				int[] textures = new int[history];
				for (int i = 0; i < textures.length; i++) {
					// historyTexture[i] samples unit i+1, matching bindInput, which puts the
					// newest previous frame on unit 1.
					textures[i] = i + 1; // binding 0 is the emulator texture (which gets programatically rebound)
				}
				GLES20.glUniform1iv(location, textures.length, textures, 0);
				// instead of putting the textures in an array, we put them on sequential locations
				shaderPass.historyTextures = new int[history + 1];
				shaderPass.historyTextures[0] = texture.textureId;
				// Fills slots 1 to history, leaving slot 0 as set above.
				GLES20.glGenTextures(history, shaderPass.historyTextures, 1);
				// allocate each with the shader's texture filter
				ShortBuffer pixels = null;
				// When the texture is padded beyond its content, a zero-filled buffer makes the
				// padding black; otherwise null leaves the contents unset until a frame arrives.
				if (texture.textureWidth != texture.contentWidth || texture.textureHeight != texture.contentHeight) {
					pixels = ShortBuffer.wrap(new short[texture.textureWidth * texture.textureHeight]);
				}
				for (int i = 1; i < shaderPass.historyTextures.length; i++) {
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shaderPass.historyTextures[i]);
					// Stored as RGB 565, matching the short-per-pixel buffer.
					GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, texture.textureWidth, texture.textureHeight, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, pixels);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, textureFilter);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, textureFilter);
					// History textures repeat at the edges, unlike the clamped framebuffer and
					// extra textures.
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
				}
			}
		}
		// load extra textures
		int textureIndex = 0;
		// Reads texture0, texture1 and so on until an attribute is missing, a bitmap fails to
		// decode or opening fails; with history 2, texture0 goes on unit 3.
		while (true) {
			String texturePath = fragmentElement.getAttribute("texture" + textureIndex);
			if (texturePath == null || texturePath.length() == 0) {
				break;
			}
			try {
				InputStream assetStream = assetManager.open(texturePath);
				boolean loaded = loadTexture(assetStream, history + 1 + textureIndex, textureFilter);
				assetStream.close();
				if (!loaded) {
					break;
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				break;
			}
			textureIndex++;
		}
		// The textures uniform array receives the same unit numbers used when loading.
		if (textureIndex > 0) {
			int location = GLES20.glGetUniformLocation(shaderPass.program, "textures");
			if (location != -1) { // we can write to this uniform
				int[] textures = new int[textureIndex];
				for (int i = 0; i < textures.length; i++) {
					textures[i] = history + 1 + i;
				}
				GLES20.glUniform1iv(location, textures.length, textures, 0);
			}
			// loadTexture left another unit active.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0); // restore texture unit 0
		}
		return true;
	}

	/**
	 * inScaled is false so density scaling does not resize the bitmap; on decode failure it
	 * returns false before creating any GL texture, and on success it leaves unit index active.
	 */
	private boolean loadTexture(InputStream inputStream, int index, int filter) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
		if (bitmap == null) {
			return false;
		}
		int[] textureNames = new int[1];
		GLES20.glGenTextures(1, textureNames, 0);
		// load the bitmap
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureNames[0]);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		return true;
	}

	/**
	 * Percentages must be whole numbers: "50.5%" throws and gives 0, as do null and an empty
	 * string.
	 */
	private static int parseScale(String widthOrHeight, float originalSize) {
		try {
			if (widthOrHeight != null) {
				if (widthOrHeight.endsWith("%")) {
					float parsedOutput = Integer.parseInt(widthOrHeight.substring(0, widthOrHeight.length() - 1));
					return (int) (parsedOutput / 100.0f * originalSize);
				} else {
					return Integer.parseInt(widthOrHeight);
				}
			}
		} catch (NumberFormatException ex) {
			// not a number
		}
		return 0;
	}

	/**
	 * Returns 0 if creation or compilation fails, logging the compiler message.
	 */
	private static int compileShader(int shaderType, String shaderSource) {
		int shaderId = GLES20.glCreateShader(shaderType);
		if (shaderId != 0) {
			GLES20.glShaderSource(shaderId, shaderSource);
			GLES20.glCompileShader(shaderId);
			int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
			// If the compilation failed, delete the shader.
			if (compileStatus[0] == 0) {
				Log.e("myboy", "Could not compile shader:\n" + GLES20.glGetShaderInfoLog(shaderId));
				GLES20.glDeleteShader(shaderId);
				shaderId = 0;
			}
		}

		return shaderId;
	}

	/**
	 * Attribute locations must be bound before linking to take effect; 0 and 1 match reset and
	 * setVertexLayout. Returns 0 on failure and leaves the shaders to the caller.
	 */
	private static int linkProgram(int vertexShader, int fragmentShader) {
		int programId = GLES20.glCreateProgram();
		if (programId != 0) {
			GLES20.glAttachShader(programId, vertexShader);
			GLES20.glAttachShader(programId, fragmentShader);

			GLES20.glBindAttribLocation(programId, 0, "aPosition");
			GLES20.glBindAttribLocation(programId, 1, "aTexCoord");

			GLES20.glLinkProgram(programId);

			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);

			if (linkStatus[0] != GLES20.GL_TRUE) {
				Log.e("myboy", "Could not link program:\n" + GLES20.glGetProgramInfoLog(programId));
				GLES20.glDeleteProgram(programId);
				programId = 0;
			}
		}
		return programId;
	}

	/**
	 * framebuffer 0 means no offscreen stage, historyTextures null means no history, and
	 * historyIndex is the slot used as the input for the next frame.
	 */
	private class ShaderPass {
		int framebuffer;
		int outputSizeLocation;
		int program;
		int vertexBuffer;
		int outputWidth;
		int outputHeight;
		int texture;
		int[] historyTextures;
		int historyIndex;
	}

	//endregion
}
