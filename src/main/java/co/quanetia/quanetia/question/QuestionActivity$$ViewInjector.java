/*
 * Binds QuestionActivity's layout views to its fields through ButterKnife and connects the go
 * button to goButtonTapped. inject looks up each view by id and fails, naming the quoted field or
 * method, if a required view is missing. reset sets the five view fields back to null.
 */
package co.quanetia.quanetia.question;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import co.quanetia.quanetia.R;

public class QuestionActivity$$ViewInjector<T extends QuestionActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.loading_panel, "field 'loadingPanel'");
    target.loadingPanel = finder.castView(view, R.id.loading_panel, "field 'loadingPanel'");
    view = finder.findRequiredView(source, R.id.question_panel, "field 'questionPanel'");
    target.questionPanel = finder.castView(view, R.id.question_panel, "field 'questionPanel'");
    view = finder.findRequiredView(source, R.id.title_lable, "field 'titleLabel'");
    target.titleLabel = finder.castView(view, R.id.title_lable, "field 'titleLabel'");
    view = finder.findRequiredView(source, R.id.main_label, "field 'mainLabel'");
    target.mainLabel = finder.castView(view, R.id.main_label, "field 'mainLabel'");
    view = finder.findRequiredView(source, R.id.no_question_panel, "field 'noQuestionPanel'");
    target.noQuestionPanel = finder.castView(view, R.id.no_question_panel, "field 'noQuestionPanel'");
    // DebouncingOnClickListener lets only the first of several near-simultaneous clicks reach
    // goButtonTapped.
    view = finder.findRequiredView(source, R.id.go_button, "method 'goButtonTapped'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.goButtonTapped(
            finder.<Button>castParam(p0, "doClick", 0, "goButtonTapped", 0)
          );
        }
      });
  }

  /**
   * Only the view fields are cleared here; the go button keeps its click listener.
   */
  @Override public void reset(T target) {
    target.loadingPanel = null;
    target.questionPanel = null;
    target.titleLabel = null;
    target.mainLabel = null;
    target.noQuestionPanel = null;
  }
}
