/*
 * Wires RecordResponseActivity's four views: header_label, record_button, flip_camera_button and
 * preview_panel are looked up as required views, cast to their field types and stored on the
 * activity. Clicks on the record toggle go to onRecordOrStop, and clicks on the flip button go to
 * onFlip, each getting the clicked view uncast. reset sets all four fields to null.
 */
package co.quanetia.quanetia.response;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import co.quanetia.quanetia.R;

public class RecordResponseActivity$$ViewInjector<T extends RecordResponseActivity>
    implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails if an id is absent from the layout set before injection, so all four
    // ids must exist there.
    view = finder.findRequiredView(source, R.id.header_label, "field 'headerLabel'");
    target.headerLabel = finder.<TextView>castView(view, R.id.header_label, "field 'headerLabel'");
    view = finder.findRequiredView(source, R.id.record_button, "field 'recordButton' and method 'onRecordOrStop'");
    target.recordButton = finder.<ToggleButton>castView(view, R.id.record_button, "field 'recordButton'");
    // By the time this listener runs, the ToggleButton has already flipped its checked state, and
    // onRecordOrStop reads that state to choose between start and stop.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onRecordOrStop(p0
          );
        }
      });
    view = finder.findRequiredView(source, R.id.flip_camera_button, "field 'flipCameraButton' and method 'onFlip'");
    target.flipCameraButton = finder.<Button>castView(view, R.id.flip_camera_button, "field 'flipCameraButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onFlip(p0
          );
        }
      });
    view = finder.findRequiredView(source, R.id.preview_panel, "field 'previewPanel'");
    target.previewPanel = finder.<RelativeLayout>castView(view, R.id.preview_panel, "field 'previewPanel'");
  }

  @Override public void reset(T target) {
    target.headerLabel = null;
    target.recordButton = null;
    target.flipCameraButton = null;
    target.previewPanel = null;
  }
}
