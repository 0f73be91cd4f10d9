package co.quanetia.quanetia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import com.parse.Parse;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/** What the tests share: waiting on the app's background work, and the phone's MediaStore. */
public final class TestSupport {

  private TestSupport() {}

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
    long end = System.nanoTime() + 10_000_000_000L;
    while (!condition.getAsBoolean() && System.nanoTime() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("timed out", condition.getAsBoolean());
  }

  /**
   * Clicks, then lets Butter Knife's debounce, which is shared by all views, let go, as a
   * person's taps would.
   */
  public static void click(View view) {
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Parse keeps its setup in statics, and each test starts the app, and so Parse, anew. This is
   * what Parse.destroy does, less shutting down the offline command queue, which Parse may still
   * be building in the background: the queue is forgotten with the rest.
   */
  public static void resetParse() {
    ClassLoader loader = Parse.class.getClassLoader();
    ReflectionHelpers.setStaticField(Parse.class, "eventuallyQueue", null);
    ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(
        ReflectionHelpers.loadClass(loader, "com.parse.ParseCorePlugins"), "getInstance"), "reset");
    ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(loader, "com.parse.ParsePlugins"), "reset");
  }

  /** The phone's MediaStore: keeps inserted videos and opens their files. */
  public static class MediaStoreProvider extends ContentProvider {
    public final List<ContentValues> videos = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues values) {
      videos.add(values);
      return Uri.withAppendedPath(uri, String.valueOf(videos.size()));
    }

    private ContentValues video(Uri uri) {
      return videos.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
    }

    @Override public String getType(Uri uri) {
      return video(uri).getAsString(MediaStore.Video.Media.MIME_TYPE);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      File file = new File(video(uri).getAsString(MediaStore.Video.Media.DATA));
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
  }
}
