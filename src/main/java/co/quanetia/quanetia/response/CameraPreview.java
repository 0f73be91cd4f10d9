package co.quanetia.quanetia.response;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

/**
 * Shows the camera's live preview while its surface exists. The camera may be null when it could
 * not be opened; the view then stays empty.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview is restarted on the changed surface.
        if (camera != null) {
            camera.stopPreview();
            startPreview(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // RecordResponseActivity stops the preview and releases the camera.
    }

    private void startPreview(SurfaceHolder holder) {
        if (camera == null)
            return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
    }
}
