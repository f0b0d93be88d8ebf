package com.zalvevik.gba.render;

import android.content.res.AssetManager;

/**
 * Implemented by renderers that support texture loading; obtained through
 * {@link Renderer#asTextureLoader()}.
 */
public interface TextureLoader {

    /**
     * Loads the asset `name` from `assets` for `texture`.
     */
    public abstract boolean loadShaderFile(Renderer.TextureHandle texture,
            String name, AssetManager assets);
}
