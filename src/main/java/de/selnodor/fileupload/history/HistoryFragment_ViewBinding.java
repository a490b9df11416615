/*
 * Binds the history fragment's view fields. The constructor finds the recycler view and the
 * empty-history message in the inflated layout and assigns them to the fragment. unbind clears
 * both fields and the target, so calling it a second time throws IllegalStateException.
 */
package de.selnodor.fileupload.history;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.selnodor.fileupload.R;

public class HistoryFragment_ViewBinding implements Unbinder {
  private HistoryFragment target;

  public HistoryFragment_ViewBinding(HistoryFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.history_recycler, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmptyHistoryMsg = Utils.findRequiredView(source, R.id.history_empty_msg, "field 'mEmptyHistoryMsg'");
  }

  @Override
  public void unbind() {
    HistoryFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mEmptyHistoryMsg = null;
  }
}
