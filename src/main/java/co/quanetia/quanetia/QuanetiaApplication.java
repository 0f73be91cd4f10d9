/*
 * Sets up app-wide services at start-up and holds the QuestionActivity that is currently resumed,
 * so code without an activity reference can reach it. Crash reporting starts first, then Response
 * is registered, and only then is Parse initialized from the manifest meta-data.
 */
package co.quanetia.quanetia;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import co.quanetia.quanetia.question.QuestionActivity;
import co.quanetia.quanetia.response.Response;

import com.crashlytics.android.Crashlytics;
import com.parse.Parse;
import com.parse.ParseObject;

public class QuanetiaApplication extends Application {

  /**
   * Set in QuestionActivity.onResume and cleared on pause or destroy; null while no question
   * screen is resumed.
   */
  private QuestionActivity currentQuestionActivity = null;

  public QuestionActivity getCurrentQuestionActivity() {
    return currentQuestionActivity;
  }

  public void setCurrentQuestionActivity(QuestionActivity value) {
    currentQuestionActivity = value;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Crashlytics.start(this);
    // Must come before Parse.initialize so that Parse can build Response instances.
    ParseObject.registerSubclass(Response.class);

    try {
      ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = ai.metaData;
      Parse.initialize(new Parse.Configuration.Builder(this)
          .applicationId(bundle.getString("com.parse.applicationid"))
          .clientKey(bundle.getString("com.parse.client_key"))
          .server(bundle.getString("com.parse.server"))
          .build());
    }
    catch (PackageManager.NameNotFoundException e) {
      Crashlytics.logException(e); // Report the error if we can't initialize
    }
  }

}
