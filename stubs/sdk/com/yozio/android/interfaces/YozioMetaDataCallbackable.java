package com.yozio.android.interfaces;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for the Yozio deep-link SDK's callback type, which can't be had here. The app names its
 * implementation in the manifest; the service calls it with a deferred link's meta data.
 */
public interface YozioMetaDataCallbackable {
  void onCallback(Context context, String targetActivityClassName, HashMap<String, Object> metaData);
}
