/*
 * Binds PreviewResponseActivity's views after its layout is set. preview_view and send_button are
 * looked up as required views, cast and stored in the activity's fields. Clicks on send_button go
 * through a debouncing listener to sendClicked, with the clicked view cast to Button. reset clears
 * both fields.
 */
package co.quanetia.quanetia.response;

import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import co.quanetia.quanetia.R;

public class PreviewResponseActivity$$ViewInjector<T extends PreviewResponseActivity>
    implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description strings only label the error raised when a required id is not in the layout.
    view = finder.findRequiredView(source, R.id.preview_view, "field 'videoView'");
    target.videoView = finder.castView(view, R.id.preview_view, "field 'videoView'");
    view = finder.findRequiredView(source, R.id.send_button, "field 'sendButton' and method 'sendClicked'");
    target.sendButton = finder.castView(view, R.id.send_button, "field 'sendButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.sendClicked(
            finder.<Button>castParam(p0, "doClick", 0, "sendClicked", 0)
          );
        }
      });
  }

  @Override public void reset(T target) {
    target.videoView = null;
    target.sendButton = null;
  }
}
