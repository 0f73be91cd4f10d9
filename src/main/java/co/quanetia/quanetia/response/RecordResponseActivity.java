/*
 * Records a video answer to a question with the Camera and MediaRecorder APIs, then hands the file
 * to PreviewResponseActivity. onCreate opens the front camera if there is one, else a back one,
 * and adds a preview view. The record toggle prepares a recorder on that camera and starts it with
 * a 60-second cap and a 100 ms countdown in the header label. Stopping by toggle or by time limit
 * registers the file in the MediaStore and launches the preview. Pausing discards any recording
 * and releases the camera, which onResume reopens.
 */
package co.quanetia.quanetia.response;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.quanetia.quanetia.R;
import co.quanetia.quanetia.question.Question;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RecordResponseActivity extends Activity {

    /**
     * Type codes for getOutputMediaFile: image gives an IMG_ .jpg name and video gives a VID_ .mp4
     * name; this class only passes the video code.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Intent extra key under which the launcher must supply the question as a Parcelable.
     */
    public static final String QUESTION = "question";

    @InjectView(R.id.header_label) TextView headerLabel;
    @InjectView(R.id.record_button) ToggleButton recordButton;
    @InjectView(R.id.flip_camera_button) Button flipCameraButton;
    @InjectView(R.id.preview_panel) RelativeLayout previewPanel;

    /**
     * The open camera, or null once released or if opening failed; onResume takes null together
     * with a non-null cameraPreview as the signal to reopen.
     */
    private Camera camera;
    private CameraPreview cameraPreview;
    /**
     * Non-null only between prepareVideoRecorder and releaseMediaRecorder; while it is set, the
     * camera is unlocked for the recorder.
     */
    private MediaRecorder mediaRecorder;
    /**
     * MediaStore metadata for the current output file, rebuilt by getOutputMediaFile and inserted
     * by stopVideo after a successful recording.
     */
    private ContentValues contentValues;
    private File outputFile;

    private Question question;

    /**
     * Recording limit in seconds, set to 60 in onCreate; it is multiplied by 1000 for
     * setMaxDuration and also drives the countdown.
     */
    private int maxDuration;
    /**
     * Sensor orientation in degrees of the last camera opened, given to the recorder as its
     * orientation hint.
     */
    private int orientation;

    // The facing of the camera in use: CameraInfo.CAMERA_FACING_FRONT or CAMERA_FACING_BACK
    private int cameraType;
    /**
     * Id of the last camera getCameraInstance resolved; resetCamera reopens this id.
     */
    private int cameraId;

    /**
     * Wall-clock time in milliseconds when recording started, the base for the countdown.
     */
    private long startTime;

    /**
     * True whenever no recording is running; stopVideo and cancelVideo act only when it is false,
     * so repeat calls do nothing.
     */
    private boolean isStopped = true;

    /**
     * A no-arg Handler binds to the looper of the thread that constructs the activity, so the
     * countdown runnable runs there and may touch views.
     */
    private Handler timeHandler = new Handler();

    public RecordResponseActivity(){}

    /**
     * Get question
     * @return question
     */
    public Question getQuestion(){
        return question;
    }

    /**
     * Set question
     * @param question new question
     */
    public void setQuestion(Question question){
        this.question = question;
        // This refreshes the header at once, so headerLabel must already be injected.
        updateUI();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_response);
        // Views must be bound before updateUI and setQuestion touch headerLabel.
        ButterKnife.inject(this);
        updateUI();

        maxDuration = 60;

        setQuestion(getIntent().getParcelableExtra(
                RecordResponseActivity.QUESTION));
        // The camera is opened before the preview view is built because CameraPreview is given
        // this camera.
        createCamera();
        createPreviewView();
    }

    private void updateUI(){
        // With no question, the label keeps its current text.
        if(getQuestion() != null)
            headerLabel.setText(getQuestion().getQuestionText());
    }

    private void createCamera(){
        // Check if device has front camera
        int frontCameraId = getFrontCameraId();
        // -1 means there is no front camera; getCameraInstance below turns -1 into the first
        // back-facing id.
        if (frontCameraId == -1) {
            // Device only has back camera
            cameraType = CameraInfo.CAMERA_FACING_BACK;
            // GONE marks the no-front-camera case for good, because later code switches between
            // VISIBLE and INVISIBLE only when the button is not GONE.
            flipCameraButton.setVisibility(View.GONE);
        } else {
            cameraType = CameraInfo.CAMERA_FACING_FRONT;
        }

        camera = getCameraInstance(frontCameraId);

        // The alert's Ok button finishes the activity; createPreviewView still runs after this
        // with a null camera.
        if (camera == null) {
            Crashlytics.log("Failed to start camera");
            showFailedCameraAlert();
        }
    }

    private void createPreviewView(){
        cameraPreview = new CameraPreview(this, camera);
        previewPanel.addView(cameraPreview);
    }

    /**
     * Modal notice whose only button dismisses the dialog and finishes the activity.
     */
    private void showFailedCameraAlert(){
        new AlertDialog.Builder(RecordResponseActivity.this)
                .setMessage(
                        "Oops - we couldn't start your camera." +
                        " You might want to restart your device and" +
                        " try again.")
                .setNegativeButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                int id) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        RecordResponseActivity.this.finish();
                                    }
                                });
                            }
                        }
                ).show();
    }

    /**
     * Returns the index of the first front-facing camera in enumeration order, or -1 if there is
     * none; one CameraInfo is reused on each pass.
     */
    private static int getFrontCameraId() {
        CameraInfo ci = new CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, ci);
            if (ci.facing == CameraInfo.CAMERA_FACING_FRONT)
                return i;
        }
        return -1;
    }

    /**
     * Returns the first camera that is not front-facing, so any other facing counts as back;
     * returns -1 if there are no cameras or all of them face front.
     */
    private static int getBackCameraId() {
        CameraInfo ci = new CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, ci);
            if (ci.facing != CameraInfo.CAMERA_FACING_FRONT)
                return i;
        }
        return -1; // No back-facing camera found
    }

    /**
     * Picks the supported size whose width/height ratio is closest to the display's height/width,
     * skipping sizes 800 or more wide; returns null for a null list or when none qualify. For a
     * display 1080 wide and 1920 high, fullRatio is about 1.778: 640x480 (1.333) is off by 0.444,
     * 720x480 (1.5) by 0.278, and 1280x720 is skipped for width, so 720x480 wins.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        double fullRatio = (double) size.y / size.x;
        Camera.Size result = null;

        if (sizes == null)
            return result;

        double minDifference = Double.MAX_VALUE;

        for (Camera.Size csize : sizes) {
            double ratio = (double) csize.width / csize.height;
            // Strict less-than keeps the first of several equally close sizes.
            if (Math.abs(ratio - fullRatio) < minDifference
                    && csize.width < 800) {
                result = csize;
                minDifference = Math.abs(ratio - fullRatio);
            }
        }
        return result;
    }

    /**
     * Chooses the range with the highest maximum, breaking ties by the higher minimum; from
     * {15000,30000}, {30000,30000} and {7000,24000} it returns {30000,30000}. An empty list gives
     * {0,0}.
     */
    private int[] getOptimalPreviewFps(List<int[]> fps) {
        int[] result = new int[] {0,0};
        for(int[] f : fps) {
            if(f[1] > result[1] || (f[1] == result[1] && f[0] > result[0])) {
                result = f;
            }
        }
        return result;
    }

    /**
     * Opens the camera with this id, reading -1 as the first back-facing camera, and records
     * cameraId and orientation before opening. Any exception from the lookup or the open is
     * reported to Crashlytics and gives null. On success the preview fps range and size chosen
     * below are applied.
     */
    public Camera getCameraInstance(int id){
        Camera cam;
        try {
            if(id == -1){
                id = getBackCameraId();
            }
            cameraId = id;
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(id, info);
            orientation = info.orientation;

            cam = Camera.open(id);
        }catch (Exception e){
            Crashlytics.logException(e);
            return null;
        }
        // Display orientation and JPEG rotation are fixed at 90 degrees, no matter what sensor
        // orientation was stored above.
        int degrees = 90;

        cam.setDisplayOrientation(degrees);
        Camera.Parameters parameters = cam.getParameters();

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size optimalSize = getOptimalPreviewSize(sizes);

        // set surface orientation
        parameters.set("orientation", "portrait");
        parameters.setRotation(90);

        List<int[]> fps = parameters.getSupportedPreviewFpsRange();
        int[] optimalFps = getOptimalPreviewFps(fps);

        // set preview fps
        parameters.setPreviewFpsRange(optimalFps[0], optimalFps[1]);
        parameters.setPreviewSize(optimalSize.width, optimalSize.height);
        // Changed parameters take effect only when written back here.
        cam.setParameters(parameters);
        return cam;
    }

    /**
     * Builds a timestamped file path in a Quanetia folder under the public Pictures directory and
     * creates the folder if it is missing, but not the file itself. Returns null if mkdirs fails
     * or the type is unknown.
     */
    private File getOutputMediaFile(int type){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Quanetia");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs() ) {
                Crashlytics.log("Failed to create directory");
                Log.d("Quanetia", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Epoch milliseconds for DATE_TAKEN; the file name uses the timeStamp, which only goes
        // down to the second.
        long currentTimeStamp = System.currentTimeMillis();
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_" + timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }
        // Replaces contentValues as a side effect; stopVideo inserts these values into the
        // MediaStore, with DATA pointing at this file path.
        contentValues = new ContentValues(7);
        contentValues.put(MediaStore.Video.Media.TITLE, "Quanetia " + timeStamp);
        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, "Quanetia " + timeStamp);
        contentValues.put(MediaStore.Video.Media.DATE_TAKEN, currentTimeStamp);
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        contentValues.put(MediaStore.Video.Media.DATA, mediaFile.toString());
        return mediaFile;
    }

    /**
     * MediaRecorder requires this order: camera, then sources, then profile, then output, then
     * prepare. Reordering the calls makes it throw IllegalStateException. If there is no output
     * file or prepare fails, the recorder is released, which relocks the camera, and false is
     * returned.
     */
    private boolean prepareVideoRecorder(){
        // Read while the camera is still locked to this app; the preview size here becomes the
        // recorded size below.
        Camera.Parameters params = camera.getParameters();

        mediaRecorder = new MediaRecorder();

        // Step 1: Unlock and set camera to MediaRecorder
        camera.unlock();
        // unlock must come before setCamera so the recorder can use the camera;
        // releaseMediaRecorder locks it again.
        mediaRecorder.setCamera(camera);

        // Step 2: Set sources
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set a CamcorderProfile
        CamcorderProfile p = CamcorderProfile.get(cameraType, CamcorderProfile.QUALITY_480P);
        // Overrides the 480p profile: 100000 bit/s audio and 600000 bit/s H.264 video in an MPEG-4
        // container.
        p.videoFrameHeight = 640;
        p.videoFrameWidth = 480;
        p.audioBitRate = 100000;
        p.videoBitRate = 600000;
        p.videoCodec = MediaRecorder.VideoEncoder.H264;
        p.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
        mediaRecorder.setProfile(p);

        // Because this comes after setProfile, the preview size chosen in getCameraInstance
        // replaces the profile's 480x640 frame size.
        mediaRecorder.setVideoSize(params.getPreviewSize().width, params.getPreviewSize().height);

        // Step 4: Set output file
        outputFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
        // Releasing here also locks the camera again, so it stays usable for preview.
        if (outputFile == null) {
            releaseMediaRecorder();
            return false;
        }
        mediaRecorder.setOutputFile(outputFile.toString());

        // Step 5: Set the preview output
        mediaRecorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());

        // Step 6: Set maximum duration
        mediaRecorder.setMaxDuration(maxDuration * 1000);
        // maxDuration * 1000 above turns 60 s into 60000 ms, and this listener calls stopVideo
        // when that limit is reached.
        mediaRecorder.setOnInfoListener(m_InfoListener);
        // The sensor orientation from getCameraInstance is stored in the file as a playback
        // rotation hint.
        mediaRecorder.setOrientationHint(orientation);


        // Step 7: Prepare configured MediaRecorder
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
            Log.d("Camera", "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            Crashlytics.logException(e);
            Log.d("Camera", "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    /**
     * The toggle has already flipped when this runs: checked means the user asked to start,
     * unchecked means stop.
     */
    @OnClick(R.id.record_button)
    public void onRecordOrStop(View v){
        ToggleButton t = (ToggleButton)v;
        boolean checked = t.isChecked();
        if(checked) {
            if (!prepareVideoRecorder()) {
                // Turning the toggle back off keeps it in line with no recording running.
                t.setChecked(false);
                new AlertDialog.Builder(this)
                        .setMessage("Sorry - we couldn't start your recording at this time!")
                        .setNegativeButton("Ok",
                                null
                        ).show();
            } else {
                // Cleared before start so that stopVideo and cancelVideo will act on this
                // recording.
                isStopped = false;
                startVideo();
            }
        }else{
            stopVideo();
        }
    }

    /**
     * Starts recording and the countdown, whose first tick comes after 100 ms. The flip button
     * becomes INVISIBLE rather than GONE, so it keeps its layout space and can be shown again.
     */
    private void startVideo(){
        mediaRecorder.start();
        startTime = new Date().getTime();
        timeHandler.postDelayed(mUpdateTimeTask, 100);

        if(flipCameraButton.getVisibility() != View.GONE){
            flipCameraButton.setVisibility(View.INVISIBLE);
            flipCameraButton.setEnabled(false);
        }
    }

    /**
     * Reopens the last camera id and builds a fresh preview view. updateUI puts the question text
     * back in the header that the countdown overwrote. If opening fails, it shows the alert that
     * finishes the activity.
     */
    private void resetCamera(){
        // Camera should be stopped previously
        previewPanel.removeView(cameraPreview);
        cameraPreview = null;
        camera = getCameraInstance(cameraId);
        if (camera == null) {
            showFailedCameraAlert();
        }else {
            cameraPreview = new CameraPreview(this, camera);
            previewPanel.addView(cameraPreview);
            updateUI();

            if(flipCameraButton.getVisibility() != View.GONE){
                flipCameraButton.setVisibility(View.VISIBLE);
                flipCameraButton.setEnabled(true);
            }
        }
    }

    /**
     * Stops a running recording without publishing it: no MediaStore insert and no preview launch.
     * stop() can throw RuntimeException when no valid data was captured; that is logged, and the
     * recorder is released anyway.
     */
    private void cancelVideo(){
        if(!isStopped) {
            isStopped = true;
            timeHandler.removeCallbacks(mUpdateTimeTask);

            // Unchecking here keeps the toggle in line when the stop does not come from a tap.
            recordButton.setChecked(false);
            try {
                mediaRecorder.stop();
            } catch (RuntimeException ex) {
                Crashlytics.logException(ex);
            }
            releaseMediaRecorder();
        }
    }

    /**
     * Ends a running recording. On success, the recorder and camera are released, the file is
     * registered in the MediaStore, and PreviewResponseActivity is launched with the path, content
     * URI and question. If stop() throws, the camera stays open and the flip button comes back so
     * the user can try again.
     */
    private void stopVideo(){
        if(!isStopped) {
            isStopped = true;
            timeHandler.removeCallbacks(mUpdateTimeTask);
            // The time limit stops through here too, with the toggle still checked.
            recordButton.setChecked(false);
            try {
                mediaRecorder.stop();
            } catch (RuntimeException ex) {
                Crashlytics.logException(ex);
                releaseMediaRecorder();

                if(flipCameraButton.getVisibility() != View.GONE){
                    flipCameraButton.setVisibility(View.VISIBLE);
                    flipCameraButton.setEnabled(true);
                }

                new AlertDialog.Builder(RecordResponseActivity.this)
                        .setMessage(
                                "Oops - there was a problem" +
                                " recording your video -" +
                                " please try again!")
                        .setNegativeButton("Ok",
                                null
                        ).show();
                return;
            }
            // releaseMediaRecorder calls camera.lock(), so it must run before releaseCamera sets
            // camera to null.
            releaseMediaRecorder();
            camera.stopPreview();
            // Leaves camera null while cameraPreview stays set, so onResume reopens the camera
            // when the user returns here.
            releaseCamera();

            // contentValues were filled by getOutputMediaFile for this same outputFile.
            Uri movieUri = getContentResolver().insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            // Start preview activity
            Intent previewIntent = new Intent(RecordResponseActivity.this,
                    PreviewResponseActivity.class);

            previewIntent.putExtra(PreviewResponseActivity.RECORDED_VIDEO_URL,outputFile.getPath());
            previewIntent.putExtra(PreviewResponseActivity.URI_TO_UPLOAD, movieUri.toString());
            previewIntent.putExtra(PreviewResponseActivity.QUESTION,getQuestion());
            startActivity(previewIntent);
        }
    }

    /**
     * Countdown that writes the remaining seconds to the header every 100 ms, clamped at zero,
     * until removeCallbacks stops it. With maxDuration 60 and 12,500 ms elapsed, it shows 47.50.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            long elapsedMillis = new Date().getTime() - startTime;
            double seconds = Math.max(maxDuration - elapsedMillis/1000.0, 0);
            headerLabel.setText(String.format("%.2f", (float)seconds));
            timeHandler.postDelayed(mUpdateTimeTask, 100);
        }
    };

    /**
     * Only the max-duration event is acted on, and stopVideo then saves and previews just as it
     * does for a tap.
     */
    private MediaRecorder.OnInfoListener m_InfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
                stopVideo();
            }
        }
    };

    /**
     * Switches between the front and the back camera. The current camera is released before
     * the other one is opened.
     */
    @OnClick(R.id.flip_camera_button)
    public void onFlip(View v){
        // The flip button shows only when a front camera exists and is disabled during recording,
        // so no recorder is active here.
        previewPanel.removeView(cameraPreview);
        cameraPreview = null;

        camera.stopPreview();
        releaseCamera();
        // cameraType is switched first; going to the back camera passes -1, which
        // getCameraInstance turns into the first back-facing id.
        if(cameraType == CameraInfo.CAMERA_FACING_FRONT){
            cameraType = CameraInfo.CAMERA_FACING_BACK;
            camera = getCameraInstance(-1);
        }else{
            cameraType = CameraInfo.CAMERA_FACING_FRONT;
            camera = getCameraInstance(getFrontCameraId());
        }

        if (camera == null) {
            showFailedCameraAlert();
        }else {
            cameraPreview = new CameraPreview(this, camera);
            previewPanel.addView(cameraPreview);
        }

    }

    /**
     * Does nothing when there is no recorder; otherwise it resets and releases the recorder and
     * locks the camera back to this app.
     */
    private void releaseMediaRecorder(){
        if (mediaRecorder != null) {
            mediaRecorder.reset();   // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
            camera.lock();           // lock camera for later use
        }
    }

    /**
     * Does nothing when the camera is already null.
     */
    private void releaseCamera(){
        if (camera != null){
            camera.release();        // release the camera for other applications
            camera = null;
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Any recording in progress is discarded; cameraPreview is left in place so onResume knows
        // to reopen the camera.
        cancelVideo();
        releaseCamera();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Right after onCreate the camera is open, so nothing happens here. After onPause, or
        // after a successful stop, camera is null while a preview is still set, and resetCamera
        // reopens it. The same check also retries a first open that failed.
        if(camera == null && cameraPreview != null){
            resetCamera();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Final release of any recorder or camera still held when the activity is destroyed.
        releaseMediaRecorder();
        if(camera != null){
            camera.stopPreview();
            releaseCamera();
        }
    }
}
