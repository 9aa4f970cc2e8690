/*
 * Ties a TextureView's surface lifecycle to VideoPlayer: a new surface texture is wrapped in a
 * Surface before prepare() is called, destruction releases the player, and size changes update the
 * transform.
 */
package app.chat;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

public final class TextureListener implements TextureView.SurfaceTextureListener {
    public final VideoPlayer owner;

    public TextureListener(VideoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Surface displaySurface = new Surface(surface);
        VideoPlayer videoPlayer = owner;
        videoPlayer.surface = displaySurface;
        videoPlayer.prepare();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        owner.releasePlayer();
        // Returning true tells the TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        owner.updateTransform();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
