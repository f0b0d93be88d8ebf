package com.zalvevik.gba.render;

import android.opengl.GLES11;

class FixedFunctionPass implements GlRenderer.RenderStrategy {

	@Override
	public void reset() {
		GLES11.glEnable(GLES11.GL_TEXTURE_2D); // enable textures
		GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY); // enable vertex writing
		GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY); // enable the texture buffer
	}

	@Override
	public void bindInput(GlRenderer.Texture texture) {
		// no op
	}

	@Override
	public void setVertexLayout(GlRenderer.VertexBuffer vertexBuffer) {
		// Vertices are interleaved x, y, u, v floats: 16 bytes per vertex, position at offset 0.
		GLES11.glVertexPointer(2, GLES11.GL_FLOAT, 4 * 4, 0);
		GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 4 * 4, 2 * 4); // two components at 4 bytes, 2 float offset
	}
}
