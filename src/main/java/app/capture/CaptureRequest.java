/*
 * Builds the state for one capture request, copying the session's output file, size, crop
 * rectangle and transform when it is constructed, so later changes to the session do not reach it.
 * It also holds the callback holder, the request's future and one integer state per item in the
 * bundle.
 */
package app.capture;

import android.graphics.Matrix;
import android.graphics.Rect;

import camerabase.CaptureItem;

import cameracore.CaptureBundle;
import cameracore.CaptureFile;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class CaptureRequest {

    public final int requestCode;

    public final CaptureSession session;

    public final CaptureFile captureFile;

    public final int height;

    public final int width;

    public final Rect cropRect;

    public final Matrix transform;

    public final HolderState callback;

    public final String tagKey;

    public final ArrayList itemStates;

    public final ListenableFuture future;

    /**
     * Starts at -1, one before the first item index.
     */
    public int currentIndex = -1;

    public CaptureRequest(CaptureBundle captureBundle, CaptureSession session, HolderState callback, ListenableFuture future, int requestCode) {
        this.requestCode = requestCode;
        this.session = session;
        this.captureFile = session.captureFile;
        this.height = session.height;
        this.width = session.width;
        this.cropRect = session.cropRect;
        this.transform = session.transform;
        this.callback = callback;
        // Taken from the bundle's hashCode, so requests built from equal bundles share this tag.
        this.tagKey = String.valueOf(captureBundle.hashCode());
        this.itemStates = new ArrayList();
        List items = captureBundle.items;
        // A null item list throws NullPointerException here.
        Objects.requireNonNull(items);
        Iterator it = items.iterator();
        // Each item is null-checked by getClass() and gets a starting state of 0, so itemStates
        // matches the item count.
        while (it.hasNext()) {
            ((CaptureItem) it.next()).getClass();
            this.itemStates.add(0);
        }
        this.future = future;
    }
}
