/*
 * Tests the video-reply screens under Robolectric. RecordResponseActivity is opened with a
 * Question extra, and before each test camcorder profiles and a MediaStore content provider are
 * set up; cameras are added per test. The private fields mediaRecorder and camera are read by
 * reflection to see the recorder's state and which camera is held. The cases cover recording to a
 * manual stop and to the time limit, flipping cameras, pausing while recording, a phone with only
 * a back camera or with none, and failures to prepare, to make storage and to stop, each of which
 * must end in an alert. The last test checks PreviewResponseActivity, which loops the video and
 * passes it on to sending.
 */
package co.quanetia.quanetia;

import static co.quanetia.quanetia.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import co.quanetia.quanetia.question.Question;
import co.quanetia.quanetia.response.CameraPreview;
import co.quanetia.quanetia.response.PreviewResponseActivity;
import co.quanetia.quanetia.response.RecordResponseActivity;
import co.quanetia.quanetia.response.SendResponseActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordResponseTest {

  /** A phone whose recorder can't be prepared. */
  @Implements(MediaRecorder.class)
  public static class UnpreparedRecorder extends ShadowMediaRecorder {
    @Implementation protected void prepare() {
      throw new IllegalStateException("no encoder");
    }
  }

  /** A phone whose recorder fails to stop. */
  @Implements(MediaRecorder.class)
  public static class UnstoppableRecorder extends ShadowMediaRecorder {
    /**
     * A stop that throws lets a test check that the screen stays put instead of moving on to the
     * preview.
     */
    @Implementation protected void stop() {
      throw new RuntimeException("stop failed");
    }
  }

  /**
   * The header and the extras of the started screens are checked against this question's text
   * "Why?" and id "q1".
   */
  private static final Question QUESTION = new Question("q1", "Why?", "Maya", "Leo");

  private TestSupport.MediaStoreProvider mediaStore;
  private ActivityController<RecordResponseActivity> controller;
  private RecordResponseActivity activity;

  @Before
  public void givePhone() {
    // A 480p profile is added for both camera ids, so either camera can record: 60 is the
    // duration, then 2000000 bits per second at 30 frames per second and 720 by 480, by
    // createProfile's argument order.
    for (int id = 0; id < 2; id++) {
      ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
          60, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 720, 480, 3, 96000, 48000, 1));
    }
    mediaStore = Robolectric.setupContentProvider(TestSupport.MediaStoreProvider.class, "media");
  }

  @After
  public void tearDown() {
    TestSupport.resetParse();
  }

  /**
   * Only cameras added here exist; a test that adds none gets a phone with no camera to open.
   */
  private static void addCamera(int id, int facing) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    info.orientation = 90;
    ShadowCamera.addCameraInfo(id, info);
  }

  private void open() {
    Intent intent = new Intent().putExtra(RecordResponseActivity.QUESTION, QUESTION);
    // setup runs the whole start of the lifecycle through resume; the controller is kept so tests
    // can pause and resume later.
    controller = Robolectric.buildActivity(RecordResponseActivity.class, intent).setup();
    activity = controller.get();
  }

  private void openWithBothCameras() {
    // The back camera is id 0 and the front one id 1; the ids are what getLastOpenedCameraId
    // reports.
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    open();
  }

  private ToggleButton recordButton() {
    return activity.findViewById(R.id.record_button);
  }

  private MediaRecorder recorder() {
    // This is null while no recorder is held, as after the storage failure below.
    return ReflectionHelpers.getField(activity, "mediaRecorder");
  }

  private Camera camera() {
    return ReflectionHelpers.getField(activity, "camera");
  }

  private String alertMessage() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  @Test
  public void recordingThenStopAddsVideoAndOpensPreview() {
    openWithBothCameras();
    // With both cameras present the screen opens id 1, the front one.
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    click(recordButton());
    ShadowMediaRecorder recorder = shadowOf(recorder());
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
    // The recorder is capped at 60000 ms, that is 60 s.
    assertEquals(60000, recorder.getMaxDuration());
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.flip_camera_button).getVisibility());
    // Moving the clock 150 ms lets the countdown tick; it shows the seconds left with two
    // decimals, so just after starting it reads 60.xx or 59.xx.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    String countdown = ((TextView) activity.findViewById(R.id.header_label)).getText().toString();
    assertTrue(countdown, countdown.matches("(60|59)\\.\\d\\d"));

    // The second click stops recording. The preview intent carries the recorder's output path,
    // which is also the DATA of the first inserted video, and that row's URI ends in /1 because
    // insert appends the list's size.
    click(recordButton());
    Intent preview = shadowOf(activity).getNextStartedActivity();
    assertEquals(PreviewResponseActivity.class.getName(), preview.getComponent().getClassName());
    String path = preview.getStringExtra(PreviewResponseActivity.RECORDED_VIDEO_URL);
    assertEquals(recorder.getOutputPath(), path);
    assertEquals(path, mediaStore.videos.get(0).getAsString(MediaStore.Video.Media.DATA));
    assertEquals("content://media/external/video/media/1", preview.getStringExtra(PreviewResponseActivity.URI_TO_UPLOAD));
    assertEquals("Why?", preview.<Question>getParcelableExtra(PreviewResponseActivity.QUESTION).getQuestionText());
    assertNull(camera());
  }

  @Test
  public void timeLimitStopsTheRecording() {
    openWithBothCameras();
    click(recordButton());
    MediaRecorder recorder = recorder();
    // Calling the info listener with MAX_DURATION_REACHED stands for the recorder reaching 60 s.
    // The screen must then release the recorder, add exactly one video and open the preview, as a
    // manual stop does.
    shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    assertEquals(1, mediaStore.videos.size());
    assertEquals(PreviewResponseActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void flipSwitchesCameraWithANewPreview() {
    openWithBothCameras();
    Camera front = camera();
    ViewGroup panel = activity.findViewById(R.id.preview_panel);
    CameraPreview frontPreview = (CameraPreview) panel.getChildAt(0);

    // Flipping opens id 0, releases the front camera and swaps the panel's only child for a new
    // CameraPreview.
    click(activity.findViewById(R.id.flip_camera_button));
    assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    assertTrue(shadowOf(front).isReleased());
    assertEquals(1, panel.getChildCount());
    CameraPreview backPreview = (CameraPreview) panel.getChildAt(0);
    assertNotSame(frontPreview, backPreview);
    SurfaceHolder holder = backPreview.getHolder();
    // No surface gets created on its own here, so each registered callback's surfaceCreated is
    // called by hand; CameraPreview then starts the preview on the newly opened camera.
    for (SurfaceHolder.Callback callback : shadowOf(backPreview).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(holder);
    }
    assertTrue(shadowOf(camera()).isPreviewing());

    click(activity.findViewById(R.id.flip_camera_button));
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
  }

  @Test
  public void leavingCancelsRecordingAndComingBackReopensCamera() {
    openWithBothCameras();
    click(recordButton());
    MediaRecorder recorder = recorder();
    Camera camera = camera();

    // Pausing while recording must release the recorder, uncheck the button, release the camera
    // and add nothing to MediaStore.
    controller.pause();
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    assertFalse(recordButton().isChecked());
    assertTrue(shadowOf(camera).isReleased());
    assertTrue(mediaStore.videos.isEmpty());

    // Resume opens a new camera rather than reusing the released one, and cancelling never started
    // the preview screen.
    controller.resume();
    assertNotSame(camera, camera());
    assertFalse(shadowOf(camera()).isReleased());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void withoutFrontCameraBackCameraIsUsedAndFlipHidden() {
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    open();
    assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    // With one camera the flip button is GONE; during recording it is only INVISIBLE.
    assertEquals(View.GONE, activity.findViewById(R.id.flip_camera_button).getVisibility());
  }

  @Test
  public void cameraThatWontOpenAlertsAndClosesScreen() {
    // No cameras were added, so opening fails; the alert's negative button closes the screen.
    open();
    assertTrue(alertMessage().startsWith("Oops - we couldn't start your camera."));
    click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
    assertTrue(activity.isFinishing());
  }

  @Test
  @Config(shadows = UnpreparedRecorder.class)
  public void recorderThatWontPrepareAlertsAndUnchecks() {
    // When prepare throws, the button must be unchecked again and the start-failure alert shown.
    openWithBothCameras();
    click(recordButton());
    assertFalse(recordButton().isChecked());
    assertEquals("Sorry - we couldn't start your recording at this time!", alertMessage());
  }

  @Test
  public void storageThatCantBeMadeAlertsAndUnchecks() throws Exception {
    // A link to nowhere where the app's folder would be: it can't be made, even by root.
    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    Files.createSymbolicLink(new File(pictures, "Quanetia").toPath(), Paths.get("missing"));
    openWithBothCameras();
    click(recordButton());
    assertFalse(recordButton().isChecked());
    assertEquals("Sorry - we couldn't start your recording at this time!", alertMessage());
    // No recorder was ever created, so the storage failure is caught before any recorder setup.
    assertNull(recorder());
  }

  @Test
  @Config(shadows = UnstoppableRecorder.class)
  public void failedStopAlertsAndStays() {
    openWithBothCameras();
    click(recordButton());
    // The second click reaches the throwing stop: an alert shows, the flip button comes back, and
    // the screen neither finishes nor starts the preview.
    click(recordButton());
    assertEquals("Oops - there was a problem recording your video - please try again!", alertMessage());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.flip_camera_button).getVisibility());
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void previewLoopsTheVideoAndSendPassesItOn() {
    Intent intent = new Intent()
        .putExtra(PreviewResponseActivity.QUESTION, QUESTION)
        .putExtra(PreviewResponseActivity.RECORDED_VIDEO_URL, "/sdcard/VID_1.mp4")
        .putExtra(PreviewResponseActivity.URI_TO_UPLOAD, "content://media/external/video/media/1");
    // The preview screen is built straight from the extras the recorder passes on.
    PreviewResponseActivity preview = Robolectric.buildActivity(PreviewResponseActivity.class, intent).setup().get();
    ShadowVideoView video = shadowOf((VideoView) preview.findViewById(R.id.preview_view));
    assertEquals("/sdcard/VID_1.mp4", video.getVideoPath());
    assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    // The screen receives this player through its prepared listener and must set looping on it.
    MediaPlayer player = new MediaPlayer();
    video.getOnPreparedListener().onPrepared(player);
    assertTrue(player.isLooping());

    click(preview.findViewById(R.id.send_button));
    Intent send = shadowOf(preview).getNextStartedActivity();
    assertEquals(SendResponseActivity.class.getName(), send.getComponent().getClassName());
    // Only the upload URI and the question are passed on to sending, not the file path.
    assertEquals("content://media/external/video/media/1", send.getStringExtra(SendResponseActivity.URI_TO_UPLOAD));
    assertEquals("q1", send.<Question>getParcelableExtra(SendResponseActivity.QUESTION).getId());
  }
}
