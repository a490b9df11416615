/*
 * Binds the list row holder's fields. The constructor finds the container, title, comment, date
 * and thumbnail views in the row layout. It also resolves two colors from the row's context: the
 * selected-item background and white. unbind clears the five view fields and the target, so
 * calling it twice throws IllegalStateException. The two color ints are plain values and are left
 * unchanged.
 */
package de.selnodor.fileupload.history;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.selnodor.fileupload.R;

public class UploadHistoryAdapter$HistoryViewHolder_ViewBinding implements Unbinder {
  private UploadHistoryAdapter.HistoryViewHolder target;

  public UploadHistoryAdapter$HistoryViewHolder_ViewBinding(UploadHistoryAdapter.HistoryViewHolder target, View source) {
    this.target = target;

    target.container = Utils.findRequiredView(source, R.id.history_container, "field 'container'");
    target.title = Utils.findRequiredViewAsType(source, R.id.item_name, "field 'title'", TextView.class);
    target.comment = Utils.findRequiredViewAsType(source, R.id.item_comment, "field 'comment'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.item_date, "field 'date'", TextView.class);
    target.img = Utils.findRequiredViewAsType(source, R.id.item_thumbnail, "field 'img'", ImageView.class);
    Context context = source.getContext();
    // The adapter sets the row background to one of these two ints, depending on whether the row's
    // position is selected.
    target.colorSel = ContextCompat.getColor(context, R.color.bg_selected_item);
    target.colorWhite = ContextCompat.getColor(context, android.R.color.white);
  }

  @Override
  public void unbind() {
    UploadHistoryAdapter.HistoryViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
    target.title = null;
    target.comment = null;
    target.date = null;
    target.img = null;
  }
}
