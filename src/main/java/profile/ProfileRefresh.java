package profile;

/**
 * The hook MediaUploader.upload takes as its last argument; ImageUploadTask passes
 * androidx.camera.lifecycle.f_2 kind 11, whose d() does nothing.
 */
public interface ProfileRefresh {
    void d();
}
