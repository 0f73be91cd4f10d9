/*
 * Holds one question's id, text, sender and recipient, fetched from the getQuestionDetails cloud
 * function. It is Parcelable so it can travel in an Intent extra to the recording screen. The
 * setters are private, so fields are set only in the constructors. Writing to and reading from a
 * Parcel must keep the same field order.
 */
package co.quanetia.quanetia.question;

import android.os.Parcel;
import android.os.Parcelable;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseCloud;

import java.util.HashMap;
import java.util.Map;

public class Question implements Parcelable {

  private String id;
  private String questionText;
  private String senderName;
  private String recipientName;

  public String getId() {
    return id;
  }

  private Question setId(String value) {
    this.id = value;
    return this;
  }

  public String getQuestionText() {
    return questionText;
  }

  private Question setQuestionText(String value) {
    this.questionText = value;
    return this;
  }

  public String getSenderName() {
    return senderName;
  }

  private Question setSenderName(String value) {
    this.senderName = value;
    return this;
  }

  public String getRecipientName() {
    return recipientName;
  }

  private Question setRecipientName(String value) {
    this.recipientName = value;
    return this;
  }

  public Question(String id, String questionText, String senderName, String recipientName) {
    setId(id);
    setQuestionText(questionText);
    setSenderName(senderName);
    setRecipientName(recipientName);
  }

  /**
   * The id comes from the argument, not from the reply; the other three fields come from the
   * returned map. onSuccess passes errors and cancellation through without calling the
   * continuation.
   */
  static Task<Question> getQuestionDetailsAsync(final String questionId) {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("questionId", questionId);

    return ParseCloud.callFunctionInBackground("getQuestionDetails", params).onSuccess(new Continuation<Object, Question>() {
      @Override
      public Question then(Task<Object> task) throws Exception {
        // A missing key gives a null field rather than an error. A reply that is not a map throws
        // ClassCastException, which bolts turns into a faulted task.
        Map<String, Object> questionMap = (Map<String, Object>)task.getResult();
        return new Question(
                questionId,
                (String)questionMap.get("questionText"),
                (String)questionMap.get("senderName"),
                (String)questionMap.get("recipientName")
        );
      }
    });
  }

  /**
   * Reads the four strings in the same order writeToParcel writes them; changing one order without
   * the other shifts every field.
   */
  private Question(Parcel in) {
    setId(in.readString());
    setQuestionText(in.readString());
    setSenderName(in.readString());
    setRecipientName(in.readString());
  }

  @Override
  public int describeContents() {
    // Zero, because no file descriptors are written to the parcel.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(getId());
    parcel.writeString(getQuestionText());
    parcel.writeString(getSenderName());
    parcel.writeString(getRecipientName());
  }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    public Question createFromParcel(Parcel in) {
      return new Question(in);
    }

    public Question[] newArray(int size) {
      return new Question[size];
    }
  };
}
