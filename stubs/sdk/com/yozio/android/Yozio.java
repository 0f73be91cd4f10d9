package com.yozio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

/**
 * Stand-in for the Yozio deep-link SDK, which can't be had here. A link's meta data is the query
 * of the Uri that opened a screen, e.g. quanetia://question?q=abc gives {q=abc}, or the meta data
 * that startActivityWithMetaData carried.
 */
public class Yozio {

  static final String META_DATA_EXTRA = "com.yozio.android.META_DATA";

  public static void initialize(Activity activity) {
    // Nothing to set up: links arrive with the intents themselves.
  }

  @SuppressWarnings("unchecked")
  public static HashMap<String, Object> getMetaData(Intent intent) {
    if (intent.hasExtra(META_DATA_EXTRA)) {
      return (HashMap<String, Object>) intent.getSerializableExtra(META_DATA_EXTRA);
    }
    return intent.getData() == null ? null : metaData(intent.getData());
  }

  public static void startActivityWithMetaData(Context context, String className, HashMap<String, Object> metaData) {
    Intent intent = new Intent().setClassName(context, className);
    // The context may be the application's, which has no task of its own.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(META_DATA_EXTRA, metaData);
    context.startActivity(intent);
  }

  static HashMap<String, Object> metaData(Uri link) {
    HashMap<String, Object> metaData = new HashMap<>();
    for (String name : link.getQueryParameterNames()) {
      metaData.put(name, link.getQueryParameter(name));
    }
    return metaData;
  }
}
