package com.yozio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.yozio.android.interfaces.YozioMetaDataCallbackable;

/**
 * Stand-in for the Yozio deep-link SDK's install-referrer receiver, which can't be had here. A link
 * followed before the app was installed reaches it as the referrer of the install, e.g. q=abc,
 * and its meta data is handed to the callback class that the manifest names.
 */
public class YozioReferrerReceiver extends BroadcastReceiver {

  static final String CALLBACK_META_DATA = "com.yozio.android.meta_data_callback";

  @Override
  public void onReceive(Context context, Intent intent) {
    String referrer = intent.getStringExtra("referrer");
    try {
      String callbackName = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
          .metaData.getString(CALLBACK_META_DATA);
      YozioMetaDataCallbackable callback =
          (YozioMetaDataCallbackable) Class.forName(callbackName).getDeclaredConstructor().newInstance();
      callback.onCallback(context, null, Yozio.metaData(Uri.parse("?" + referrer)));
    } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
      throw new IllegalStateException("No deep-link callback can be started", e);
    }
  }
}
