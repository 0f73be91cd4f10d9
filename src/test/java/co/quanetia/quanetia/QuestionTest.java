/*
 * Tests the question screen under Robolectric against a ParseServer started before each test, with
 * Parse's statics reset after each. Helpers build a QuestionActivity from a link, read a label and
 * check whether a view shows. The cases are: app start registering the Response subclass, a link
 * loading its question, links that fall back to the no-question panel, an install referrer
 * reaching both a new and an already showing screen, the reply button handing the question to the
 * recorder, and Question's Parcel round trip.
 */
package co.quanetia.quanetia;

import static co.quanetia.quanetia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import co.quanetia.quanetia.question.Question;
import co.quanetia.quanetia.question.QuestionActivity;
import co.quanetia.quanetia.response.RecordResponseActivity;
import co.quanetia.quanetia.response.Response;

import com.parse.Parse;
import com.parse.ParseObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import parseserver.ParseServer;

@RunWith(RobolectricTestRunner.class)
public class QuestionTest {

  @Before
  public void startBackend() throws Exception {
    ParseServer.start();
  }

  /**
   * Each test starts the app, and so Parse, anew, so Parse's static setup must be cleared or the
   * next initialization would meet the old one.
   */
  @After
  public void tearDown() {
    TestSupport.resetParse();
  }

  /**
   * Only create runs here, so a caller can look at the screen before start and resume, as the
   * loading-panel check below does.
   */
  private static ActivityController<QuestionActivity> open(String link) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    return Robolectric.buildActivity(QuestionActivity.class, intent).create();
  }

  private static String text(QuestionActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * INVISIBLE and GONE both count as not showing.
   */
  private static boolean showing(QuestionActivity activity, int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  @Test
  public void appStartInitializesParseWithTheResponseSubclass() {
    assertTrue(RuntimeEnvironment.getApplication() instanceof QuanetiaApplication);
    assertTrue((Boolean) ReflectionHelpers.callStaticMethod(Parse.class, "isInitialized"));
    // ParseObject.create can only return a Response if app start registered that subclass with
    // Parse before any test code ran.
    assertTrue(ParseObject.create("Response") instanceof Response);
  }

  @Test
  public void linkShowsItsQuestion() throws Exception {
    ActivityController<QuestionActivity> controller = open("quanetia://question?q=wKq3Tz81Lp");
    QuestionActivity activity = controller.get();
    // Right after create the question is still loading, so only the loading panel shows.
    assertTrue(showing(activity, R.id.loading_panel));
    controller.start().resume();
    // waitUntil pumps the main looper for up to ten seconds, which lets the background fetch
    // deliver its result to the screen.
    waitUntil(() -> showing(activity, R.id.question_panel));
    assertEquals("Maya asked you:", text(activity, R.id.title_lable));
    assertEquals("What was the best part of your week?", text(activity, R.id.main_label));
    assertEquals("Leo", activity.getQuestion().getRecipientName());
  }

  @Test
  public void linkWithoutQuestionShowsNoQuestionPanel() {
    // With no q parameter the no-question panel shows without any wait, and no question id is
    // kept.
    QuestionActivity activity = open("quanetia://question?x=1").start().resume().get();
    assertTrue(showing(activity, R.id.no_question_panel));
    assertEquals(View.GONE, activity.findViewById(R.id.loading_panel).getVisibility());
    assertNull(activity.getQuestionId());
  }

  @Test
  public void questionThatFailsToLoadShowsNoQuestionPanel() throws Exception {
    // An id the backend can't find also hides the loading panel, so a failed load doesn't leave
    // the screen stuck on loading.
    QuestionActivity activity = open("quanetia://question?q=nope").start().resume().get();
    waitUntil(() -> showing(activity, R.id.no_question_panel));
    assertEquals(View.GONE, activity.findViewById(R.id.loading_panel).getVisibility());
  }

  @Test
  public void deferredLinkStartsQuestionScreenAndReachesTheOneShowing() {
    QuestionActivity showing = Robolectric.buildActivity(QuestionActivity.class).setup().get();
    QuanetiaApplication app = (QuanetiaApplication) RuntimeEnvironment.getApplication();
    // The referrer carries q=id, the same query form a link uses; setPackage keeps the broadcast
    // to the app's own receivers, and idle runs the receiver on the main looper.
    Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "q=Hn5cR2vY0d");
    referrer.setPackage(app.getPackageName());
    app.sendBroadcast(referrer);
    shadowOf(Looper.getMainLooper()).idle();

    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(QuestionActivity.class.getName(), started.getComponent().getClassName());
    QuestionActivity opened = Robolectric.buildActivity(QuestionActivity.class, started).setup().get();
    assertEquals("Hn5cR2vY0d", opened.getQuestionId());
    // The screen built before the broadcast also reports the new id, so the referrer reaches the
    // screen already showing as well as the one it starts.
    assertEquals("Hn5cR2vY0d", showing.getQuestionId());
  }

  @Test
  public void replyOpensRecorderWithTheQuestion() {
    QuestionActivity activity = Robolectric.buildActivity(QuestionActivity.class).setup().get();
    // Setting the question directly skips the backend load, so the reply button can be tested
    // alone.
    activity.setQuestion(new Question("q1", "Why?", "Maya", "Leo"));
    TestSupport.click(activity.findViewById(R.id.go_button));

    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(RecordResponseActivity.class.getName(), started.getComponent().getClassName());
    RecordResponseActivity record = Robolectric.buildActivity(RecordResponseActivity.class, started).setup().get();
    assertEquals("Why?", ((TextView) record.findViewById(R.id.header_label)).getText().toString());
  }

  @Test
  public void questionTravelsAsParcelable() {
    Parcel parcel = Parcel.obtain();
    new Question("q1", "Why?", "Maya", "Leo").writeToParcel(parcel, 0);
    // The write leaves the position at the end of the data, so the parcel must be rewound before
    // createFromParcel can read the four fields back.
    parcel.setDataPosition(0);
    Question copy = (Question) Question.CREATOR.createFromParcel(parcel);
    assertEquals("q1", copy.getId());
    assertEquals("Why?", copy.getQuestionText());
    assertEquals("Maya", copy.getSenderName());
    assertEquals("Leo", copy.getRecipientName());
  }
}
