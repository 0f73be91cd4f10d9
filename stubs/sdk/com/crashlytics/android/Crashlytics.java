package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting SDK, which can't be had here. It reports to
 * android.util.Log instead of a crash-reporting service.
 */
public class Crashlytics {

  private static final String TAG = "Crashlytics";

  public static void start(Context context) {
    Log.i(TAG, "Crash reporting started for " + context.getPackageName());
  }

  public static void log(String message) {
    Log.w(TAG, message);
  }

  public static void logException(Throwable throwable) {
    Log.e(TAG, "Reported exception", throwable);
  }
}
