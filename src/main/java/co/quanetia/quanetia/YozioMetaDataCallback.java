/*
 * Receives deep-link meta data from Yozio and opens the named activity, or the question screen
 * when none is named. It also passes the data to a question screen that is already resumed, so
 * that screen can load the linked question.
 */
package co.quanetia.quanetia;

import android.content.Context;
import android.util.Log;

import co.quanetia.quanetia.question.QuestionActivity;

import com.yozio.android.Yozio;
import com.yozio.android.interfaces.YozioMetaDataCallbackable;

import java.util.HashMap;

public class YozioMetaDataCallback implements YozioMetaDataCallbackable {

  @Override
  public void onCallback(Context context, String targetActivityClassName, HashMap<String, Object> metaData) {
    Log.e("YozioMetaDataCallback", "Got meta data: " + metaData.toString());

    // Start the target activity with the meta data, falling back to the question screen
    if (targetActivityClassName != null) {
      Yozio.startActivityWithMetaData(context, targetActivityClassName, metaData);
    }
    else {
      Yozio.startActivityWithMetaData(context, "co.quanetia.quanetia.question.QuestionActivity", metaData);
    }

    // Null while no QuestionActivity is resumed; a newly started one reads the same meta data from
    // its own intent in onCreate.
    QuestionActivity activity = ((QuanetiaApplication) context.getApplicationContext()).getCurrentQuestionActivity();
    if (activity != null) {
      activity.loadMetadata(metaData);
    }

  }
}
