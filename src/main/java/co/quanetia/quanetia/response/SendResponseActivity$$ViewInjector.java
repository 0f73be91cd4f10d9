/*
 * Binds three views of the SendResponseActivity layout into its fields and clears them again:
 * inject looks each id up through the Finder, which requires the view to be present, then casts it
 * to the field's type, and reset sets the same three fields back to null.
 */
package co.quanetia.quanetia.response;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.quanetia.quanetia.R;

public class SendResponseActivity$$ViewInjector<T extends SendResponseActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the target field, so the Finder's error for a missing view
    // points at it.
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.title_lable, "field 'titleLabel'");
    target.titleLabel = finder.castView(view, R.id.title_lable, "field 'titleLabel'");
    view = finder.findRequiredView(source, R.id.main_label, "field 'mainLabel'");
    target.mainLabel = finder.castView(view, R.id.main_label, "field 'mainLabel'");
  }

  @Override public void reset(T target) {
    target.progressBar = null;
    target.titleLabel = null;
    target.mainLabel = null;
  }
}
