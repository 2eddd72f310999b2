/*
 * Empty implementation of TextureView.SurfaceTextureListener, so a subclass overrides only the
 * surface callbacks it needs.
 */
package com.melmemex;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * ========================================
 * 名称: SurfaceTextureListener适配器
 * ========================================
 */

public class SurfaceTextureListenerAdapter implements TextureView.SurfaceTextureListener {

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself, so whoever
        // overrides this owns its release.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
