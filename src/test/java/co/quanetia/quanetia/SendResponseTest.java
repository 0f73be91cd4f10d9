/*
 * Tests the sending screen and the upload parts beneath it against a ParseServer whose Response
 * objects are cleared before each test. Setup writes a 10000-byte video, inserts it into the
 * MediaStore provider as row 1 and gives the metadata retriever a 4x4 frame at 2 s for that URI.
 * That lets SendResponseActivity upload the video and a thumbnail and then save a Response
 * pointing at the question. The cases cover the saved object and back navigation, a rotation while
 * sending, a short reply, a retry after a failure, ParseUpload's result and error, the progress
 * stream's percentages and Response's setters.
 */
package co.quanetia.quanetia;

import static co.quanetia.quanetia.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import bolts.Task;

import co.quanetia.quanetia.common.CountingInputStreamEntity;
import co.quanetia.quanetia.common.ParseUpload;
import co.quanetia.quanetia.question.Question;
import co.quanetia.quanetia.question.QuestionActivity;
import co.quanetia.quanetia.response.Response;
import co.quanetia.quanetia.response.SendResponseActivity;

import com.parse.ParseFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import parseserver.ParseServer;

@RunWith(RobolectricTestRunner.class)
public class SendResponseTest {

  private static final Question QUESTION =
      new Question("wKq3Tz81Lp", "What was the best part of your week?", "Maya", "Leo");

  private final Context context = RuntimeEnvironment.getApplication();
  private ParseServer server;
  private TestSupport.MediaStoreProvider mediaStore;
  private File video;
  /**
   * The bytes are filled with i cast to byte, so they run 0 to 255 over and over and a
   * byte-for-byte comparison catches truncation or reordering.
   */
  private final byte[] videoBytes = new byte[10000];

  /** A recorded video in the phone's MediaStore, with its frame at 2 s. */
  @Before
  public void giveRecordedVideo() throws Exception {
    // The server is kept so tests can read saved objects and stored files.
    server = ParseServer.start();
    // Clearing makes each test's Response count its own.
    server.objects("Response").clear();
    video = new File(Environment.getExternalStorageDirectory(), "VID_1.mp4");
    for (int i = 0; i < videoBytes.length; i++) videoBytes[i] = (byte) i;
    Files.write(video.toPath(), videoBytes);
    mediaStore = Robolectric.setupContentProvider(TestSupport.MediaStoreProvider.class, "media");
    ContentValues values = new ContentValues();
    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
    values.put(MediaStore.Video.Media.DATA, video.getPath());
    Uri uri = mediaStore.insert(Uri.parse("content://media/external/video/media"), values);
    // Frame times are in microseconds, so 2000000 is the 2 s frame.
    ShadowMediaMetadataRetriever.addFrame(context, uri, 2000000L, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
  }

  @After
  public void tearDown() {
    TestSupport.resetParse();
  }

  private static ActivityController<SendResponseActivity> send() {
    Intent intent = new Intent()
        .putExtra(SendResponseActivity.QUESTION, QUESTION)
        .putExtra(SendResponseActivity.URI_TO_UPLOAD, "content://media/external/video/media/1");
    // Only create runs, so the first test can read the title before the upload starts.
    return Robolectric.buildActivity(SendResponseActivity.class, intent).create();
  }

  private static String title(SendResponseActivity activity) {
    return ((TextView) activity.findViewById(R.id.title_lable)).getText().toString();
  }

  @Test
  public void sendUploadsBothFilesThenSavesResponse() throws Exception {
    ActivityController<SendResponseActivity> controller = send();
    SendResponseActivity activity = controller.get();
    assertEquals("Sending reply", title(activity));
    controller.start().resume();
    waitUntil(() -> title(activity).equals("Nice work Leo!"));
    // The progress bar is hidden once the send completes.
    assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());

    // Exactly one Response was saved, so the first value is it.
    JSONObject saved = server.objects("Response").values().iterator().next();
    // The question is stored as a pointer: its objectId plus the class name Question.
    assertEquals("wKq3Tz81Lp", saved.getJSONObject("question").getString("objectId"));
    assertEquals("Question", saved.getJSONObject("question").getString("className"));
    String videoName = saved.getJSONObject("video").getString("name");
    // Only the suffix is checked, because the saved name need not equal video.mp4.
    assertTrue(videoName, videoName.endsWith("video.mp4"));
    assertArrayEquals(videoBytes, server.file(videoName));
    assertNotNull(server.file(saved.getJSONObject("thumbnail").getString("name")));

    activity.onBackPressed();
    Intent back = shadowOf(activity).getNextStartedActivity();
    assertEquals(QuestionActivity.class.getName(), back.getComponent().getClassName());
    // Back from the done screen returns to the question screen with CLEAR_TOP set.
    assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
  }

  @Test
  public void rotatingWhileSendingSendsOnce() throws Exception {
    ActivityController<SendResponseActivity> controller = send().start().resume();
    SendResponseActivity activity = controller.get();
    Configuration landscape = new Configuration(activity.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    // assertSame below shows the activity handles the change itself and is not recreated, so the
    // upload runs once and a single Response is saved.
    controller.configurationChange(landscape);
    waitUntil(() -> title(controller.get()).equals("Nice work Leo!"));
    assertEquals(1, server.objects("Response").size());
    assertSame(activity, controller.get());
  }

  @Test
  public void replyShorterThanTwoSecondsSendsItsFirstFrame() throws Exception {
    // After the reset only a frame at 0 exists, as in a reply shorter than 2 s, and the send must
    // still complete.
    ShadowMediaMetadataRetriever.reset();
    ShadowMediaMetadataRetriever.addFrame(context, Uri.parse("content://media/external/video/media/1"), 0L,
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    SendResponseActivity activity = send().start().resume().get();
    waitUntil(() -> title(activity).equals("Nice work Leo!"));
    assertEquals(1, server.objects("Response").size());
  }

  @Test
  public void failedUploadOffersRetryWhichSendsAgain() throws Exception {
    // Without the file the upload fails: "Submit failed" appears and nothing is saved.
    Files.delete(video.toPath());
    SendResponseActivity activity = send().start().resume().get();
    waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Submit failed", shadowOf(alert).getTitle().toString());
    assertTrue(server.objects("Response").isEmpty());

    Files.write(video.toPath(), videoBytes);
    // With the file written back, the positive button retries the whole send, which now saves one
    // Response.
    alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitUntil(() -> title(activity).equals("Nice work Leo!"));
    assertEquals(1, server.objects("Response").size());
  }

  @Test
  public void parseUploadResolvesToFilePointer() throws Exception {
    List<Integer> progress = new ArrayList<>();
    Task<JSONObject> upload = new ParseUpload(context, "video.mp4", Uri.parse("content://media/external/video/media/1"),
        "video/mp4").upload(progress::add);
    waitUntil(upload::isCompleted);
    JSONObject file = upload.getResult();
    assertEquals("File", file.getString("__type"));
    assertTrue(file.getString("url").endsWith("/" + file.getString("name")));
    assertArrayEquals(videoBytes, server.file(file.getString("name")));
    assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
  }

  @Test
  public void parseUploadFailsOnStatusOtherThan201() throws Exception {
    // The name "no/route" gets a 404, and the task faults with the response's status text in its
    // message.
    Task<JSONObject> upload = new ParseUpload(context, "no/route", Uri.parse("content://media/external/video/media/1"),
        "video/mp4").upload(percent -> { });
    waitUntil(upload::isCompleted);
    assertTrue(upload.isFaulted());
    assertEquals("File did not upload: Not Found", upload.getError().getMessage());
  }

  @Test
  public void progressIsRoundedPercentAndStopsAfter100() throws Exception {
    List<Integer> progress = new ArrayList<>();
    CountingInputStreamEntity.CountingOutputStream out =
        new CountingInputStreamEntity.CountingOutputStream(new ByteArrayOutputStream(), progress::add, 2048);
    out.write(new byte[512], 0, 512);
    out.write(new byte[1535], 0, 1535);
    out.write(0);
    // Progress is posted to the main looper, so it must be idled before the list is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(25, 100), progress);
  }

  @Test
  public void responsePointsToQuestionByIdAndNullRemovesKeys() {
    ParseFile file = new ParseFile("preview.jpg", new byte[1]);
    // setQuestion with a plain id builds a pointer of class Question.
    Response response = new Response().setQuestion("wKq3Tz81Lp").setVideo(file).setThumbnail(file);
    assertEquals("Question", response.getQuestion().getClassName());
    assertEquals("wKq3Tz81Lp", response.getQuestion().getObjectId());
    assertEquals(file, response.getVideo());
    // The casts pick overloads; passing null removes each key rather than storing a null.
    response.setQuestion((String) null).setVideo((JSONObject) null).setThumbnail(null);
    assertFalse(response.containsKey(Response.QUESTION_KEY));
    assertFalse(response.containsKey(Response.VIDEO_KEY));
    assertFalse(response.containsKey(Response.THUMBNAIL_KEY));
  }
}
