/*
 * Shows the question that a deep link points to and lets the user go on to record a response. The
 * question id comes from Yozio meta data, either from the launching intent in onCreate or, while
 * this screen is resumed, from YozioMetaDataCallback through the application. Setting the id
 * starts an async fetch, and the loaded Question decides which of three panels is shown. The go
 * button passes the Question to RecordResponseActivity as a Parcelable extra.
 */
package co.quanetia.quanetia.question;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.quanetia.quanetia.QuanetiaApplication;
import co.quanetia.quanetia.R;
import co.quanetia.quanetia.response.RecordResponseActivity;

import com.crashlytics.android.Crashlytics;
import com.yozio.android.Yozio;

import java.util.HashMap;

public class QuestionActivity extends Activity {

  @InjectView(R.id.loading_panel) RelativeLayout loadingPanel;
  @InjectView(R.id.question_panel) RelativeLayout questionPanel;
  @InjectView(R.id.title_lable) TextView titleLabel;
  @InjectView(R.id.main_label) TextView mainLabel;
  @InjectView(R.id.no_question_panel) RelativeLayout noQuestionPanel;

  private String questionId;

  public String getQuestionId() {
    return questionId;
  }

  /**
   * didSetQuestionId reads the new id through getQuestionId, so it has to run after the field is
   * assigned.
   */
  public void setQuestionId(String value) {
    willSetQuestionId(value);
    this.questionId = value;
    didSetQuestionId(value);
  }

  private Question question;

  public Question getQuestion() {
    return question;
  }

  /**
   * Each call redraws the screen, so a fetched question appears as soon as it is set.
   */
  public void setQuestion(Question value) {
    this.question = value;
    updateUI();
  }

  /**
   * True while a fetch is running; updateUI uses it to show the loading panel instead of the
   * question or empty panel.
   */
  private Boolean loadingQuestion = false;

  protected QuanetiaApplication app;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Crashlytics.start(this);
    setContentView(R.layout.activity_question);
    ButterKnife.inject(this);

    // onResume, onPause and onDestroy use this to keep the application's current-activity link up
    // to date.
    app = (QuanetiaApplication)getApplicationContext();

    Yozio.initialize(this);
    Intent data = this.getIntent();
    HashMap<String, Object> metaData = Yozio.getMetaData(data);
    loadMetadata(metaData);

    // Needed for an intent with no question id: loadMetadata then sets nothing, and the empty
    // panel must still be shown.
    updateUI();
  }

  @Override
  protected void onResume() {
    super.onResume();
    app.setCurrentQuestionActivity(this);
  }

  @Override
  protected void onPause() {
    clearReferences();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    clearReferences();
    super.onDestroy();
  }

  /**
   * Clears the link only if it still points at this instance, so a newer screen that resumed first
   * stays linked.
   */
  private void clearReferences() {
    QuestionActivity currActivity = app.getCurrentQuestionActivity();
    if (currActivity != null && currActivity.equals(this)) {
      app.setCurrentQuestionActivity(null);
    }
  }

  @OnClick(R.id.go_button)
  public void goButtonTapped(Button goButton) {
    Intent i = new Intent(this, RecordResponseActivity.class);
    // Question is Parcelable, which lets it be put into the extra directly.
    i.putExtra("question", this.getQuestion());
    startActivity(i);
  }

  private void willSetQuestionId(String value) {
    // Nothing
  }

  private void didSetQuestionId(String value) {
    if (getQuestionId() != null) {
      loadingQuestion = true;
      // The continuation may run off the main thread. setQuestion touches views, so it is posted
      // to the UI thread, and the flag is cleared there after it, whether or not the load worked.
      Question.getQuestionDetailsAsync(getQuestionId()).onSuccessTask(new Continuation<Question, Task<Question>>() {
        @Override
        public Task<Question> then(final Task<Question> task) throws Exception {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              setQuestion(task.getResult());
            }
          });
          return task;
        }
      }).continueWith(new Continuation<Question, Void>() {
        @Override
        public Void then(Task<Question> task) throws Exception {
          // Runs on the UI thread on success, failure or cancellation, so the loading panel always
          // goes away. On failure, question keeps its earlier value and updateUI shows that or the
          // empty panel.
          loadingQuestion = false;
          updateUI();
          return null;
        }
      }, Task.UI_THREAD_EXECUTOR);
    }
    // Shows the loading panel as soon as a fetch starts; with a null id it just redraws.
    updateUI();
  }

  private void updateUI() {
    // Loading, loaded question and no question each leave exactly one of the three panels visible.
    if (loadingQuestion) {
      questionPanel.setVisibility(View.GONE);
      noQuestionPanel.setVisibility(View.GONE);
      loadingPanel.setVisibility(View.VISIBLE);
      
    } else {
      loadingPanel.setVisibility(View.GONE);
      if (getQuestion() != null) {
        noQuestionPanel.setVisibility(View.GONE);
        questionPanel.setVisibility(View.VISIBLE);
        // The title reads as the sender's name followed by " asked you:".
        titleLabel.setText(getQuestion().getSenderName() + " asked you:");
        mainLabel.setText(getQuestion().getQuestionText());
        
      } else {
        questionPanel.setVisibility(View.GONE);
        noQuestionPanel.setVisibility(View.VISIBLE);
      }
    }
  }

  public void loadMetadata(HashMap<String, Object> metaData) {
    if (metaData != null) {
      // The id is read from key "q"; meta data without that key leaves the current question and id
      // unchanged.
      String questionId = (String)metaData.get("q");
      if (questionId != null) {
        setQuestionId(questionId);
      }
    }
  }
}
