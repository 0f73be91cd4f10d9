/*
 * Uploads the content behind a Uri to the Parse server's files endpoint and resolves a bolts Task
 * with a Parse File JSON object. upload builds the POST from manifest meta-data on the caller's
 * thread, then sends the body on a new thread, reporting progress through
 * CountingInputStreamEntity. cancel relies on upload having run first, because it uses the task
 * source and request that upload stores in fields.
 */
package co.quanetia.quanetia.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import bolts.Task;

import com.parse.ProgressCallback;

import java.io.InputStream;
import java.text.ParseException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ParseUpload {

  private Context mContext;
  private String mFileName;
  private Uri mContentUri;
  private String mContentType;
  private HttpPost mPost;

  /**
   * Shared by the upload thread and cancel; the worker reports errors with trySetError because
   * cancel may already have completed the task.
   */
  Task<JSONObject>.TaskCompletionSource mTask;

  public ParseUpload(Context context, String fileName, Uri contentUri, String contentType) {
    mContext = context;
    mFileName = fileName;
    mContentUri = contentUri;
    mContentType = contentType;
  }

  public void cancel() {
    mTask.setCancelled();
    // abort runs on its own thread so that cancel returns at once.
    new Thread(new Runnable() {
      @Override
      public void run() {
        mPost.abort();
      }
    }).start();
  }

  public Task<JSONObject> upload(final ProgressCallback progressCallback) {

    mTask = Task.create();

    Bundle bundle = null;
    try {
      ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
      bundle = ai.metaData;
    }
    catch (PackageManager.NameNotFoundException e) {
      mTask.setError(e);
      return mTask.getTask();
    }

    final HttpClient client = new DefaultHttpClient();
    // The server value is joined directly to "files/", so it needs a trailing slash. For example,
    // a server ending in "/parse/" and a file name a.jpg give ".../parse/files/a.jpg".
    mPost = new HttpPost(bundle.getString("com.parse.server") + "files/" + mFileName);

    mPost.addHeader("X-Parse-Application-Id", bundle.getString("com.parse.applicationid"));
    mPost.addHeader("X-Parse-REST-API-Key", bundle.getString("com.parse.rest_key"));
    mPost.addHeader("Content-Type", mContentType);

    final ContentResolver resolver = mContext.getContentResolver();

    new Thread(new Runnable() {
      @Override
      public void run() {
        InputStream is = null;
        ParcelFileDescriptor pfd = null;
        try {
          is = resolver.openInputStream(mContentUri);
          // The descriptor is opened only to read the size for the entity's content length, and it
          // is closed before the request runs.
          pfd = resolver.openFileDescriptor(mContentUri, "r");
          mPost.setEntity(new CountingInputStreamEntity(is, pfd.getStatSize(), progressCallback));

          pfd.close();
          pfd = null;

          HttpResponse response = client.execute(mPost);
          // Only 201 Created counts as success. Any other status, or anything other than exactly
          // one Location header, fails the task through the catch below.
          if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
            throw new ParseException("File did not upload: " + response.getStatusLine().getReasonPhrase(), -1);
          }

          Header[] locationHeaders = response.getHeaders("Location");
          if (locationHeaders.length != 1) {
            throw new ParseException("No URL returned for file upload", -1);
          }

          String url = locationHeaders[0].getValue();
          JSONObject json = new JSONObject();
          json.put("__type", "File");
          // The file name is the last path segment of the returned URL, taken after the final
          // slash.
          json.put("name", url.substring(url.lastIndexOf("/") + 1));
          json.put("url", url);
          mTask.setResult(json);
        }
        catch (Exception ex) {
          mTask.trySetError(ex);
        }
        finally {
          try {
            if (is != null) { is.close(); }
            if (pfd != null) { pfd.close(); }
          }
          catch (Exception e) {  } // no-op if we fail to clean up streams
          // Shutting down the connection manager releases the connection whether the request
          // succeeded, failed or was aborted.
          client.getConnectionManager().shutdown();
        }
      }
    }).start();

    return mTask.getTask();
  }

}
