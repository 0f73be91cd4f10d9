package co.quanetia.quanetia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import parseserver.ParseServer;

/**
 * The start command, with Robolectric as the phone: mvn test -Dtest=StartApp [-Dlink=LINK]. It
 * starts the Parse backend's stand-in, resolves the launcher intent (or a VIEW intent for the
 * link) through the manifest, starts the activity it names and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    ParseServer.start();
    Context context = RuntimeEnvironment.getApplication();
    String link = System.getProperty("link");
    Intent intent = link == null
        ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
    intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    Activity activity = Robolectric.buildActivity(
        Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
    View loading = activity.findViewById(R.id.loading_panel);
    try {
      TestSupport.waitUntil(() -> loading == null || loading.getVisibility() != View.VISIBLE);
    } catch (AssertionError stillLoading) {
      // The screen is printed as it stands.
    }
    System.out.println("Started " + target.activityInfo.name + (link == null ? "" : " for " + link));
    print(activity.findViewById(android.R.id.content), "");
  }

  /** Prints the visible views: panels by id, texts as they read. */
  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      System.out.println(indent + ((TextView) view).getText());
    } else if (view.getId() != View.NO_ID) {
      System.out.println(indent + "[" + view.getResources().getResourceEntryName(view.getId()) + "]");
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
