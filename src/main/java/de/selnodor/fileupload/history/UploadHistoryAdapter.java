package de.selnodor.fileupload.history;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;

import de.selnodor.fileupload.R;
import de.selnodor.fileupload.model.UploadRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the upload history list with multi-selection support.
 */
public class UploadHistoryAdapter extends RecyclerView.Adapter<UploadHistoryAdapter.HistoryViewHolder> {

	public interface OnItemActionListener {
		void onItemClick(UploadRecord data, int position);
		void onItemLongClick(UploadRecord data, int position);
	}

	static class HistoryViewHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.history_container)
		View container;
		@BindView(R.id.item_name)
		TextView title;
		@BindView(R.id.item_comment)
		TextView comment;
		@BindView(R.id.item_date)
		TextView date;
		@BindView(R.id.item_thumbnail)
		ImageView img;

        @SuppressWarnings("WeakerAccess")
        @BindColor(R.color.bg_selected_item)
        int colorSel;
        @SuppressWarnings("WeakerAccess")
        @BindColor(android.R.color.white)
        int colorWhite;

		HistoryViewHolder(View itemView) {
			super(itemView);
            ButterKnife.bind(this, itemView);
		}
    }

	private List<UploadRecord> items;
	/**
	 * The selection is parallel to items by index. It is reallocated to items.size() in setItems,
	 * and every read is bounds-checked.
	 */
	private boolean[] selection;
	private OnItemActionListener listener;
	private SimpleDateFormat dateFormat;

	UploadHistoryAdapter(Context context, OnItemActionListener listener) {
		this.listener = listener;

		items = new ArrayList<>();
		// The pattern comes from a string resource and is formatted in the device's default
		// locale.
		dateFormat = new SimpleDateFormat(context.getString(R.string.date_format_detail), Locale.getDefault());

		// a boolean array in java is created filled with false as default value
		selection = new boolean[items.size()];
	}

	/**
	 * Returns "" for sizes of 0 or less. Below 10 MiB the size is rounded KB, otherwise rounded
	 * MB. Examples: 100 B gives "0 KB - ", 5,000,000 B gives "4883 KB - ", 10,485,760 B gives "10
	 * MB - ".
	 */
	private String formatSize(UploadRecord data) {
		String fSize = "";
		if(data.getFilesize() > 0) {
			if (data.getFilesize() >= 10 * 1024 * 1024) {
				double size = data.getFilesize();
				size = size / (1024 * 1024);

				fSize = Math.round(size) + " MB - ";
			} else {
				double size = data.getFilesize();
				size = size / 1024;

				fSize = Math.round(size) + " KB - ";
			}
		}
		return fSize;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(final HistoryViewHolder holder, final int position) {
		final UploadRecord data = items.get(position);
		final String fSize = formatSize(data);
		
		holder.title.setText(data.getFilename());
		// The size prefix already ends with " - ", so an unknown size shows just the date.
		holder.date.setText(fSize + dateFormat.format(data.getTimestamp()));
		// A null or empty comment hides the comment row.
		if(data.getComment() != null && data.getComment().length() > 0) {
			holder.comment.setText(data.getComment());
            holder.comment.setVisibility(View.VISIBLE);
		} else {
            holder.comment.setVisibility(View.GONE);
        }

		holder.img.setImageResource(FileTypeIcons.getFileIcon(data.getFilename()));

		// check if the selection contains an item at this position
		if( position < selection.length && selection[position] ) {
			holder.container.setBackgroundColor(holder.colorSel);
		} else {
			holder.container.setBackgroundColor(holder.colorWhite);
		}

		// Listeners are set anew on every bind, so they always refer to the record bound here.
		holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onItemClick(data, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(data, holder.getAdapterPosition());
                return true;
            }
        });
	}

	/**
	 * Sets the items to show in the list.
	 * selection is re-set too.
	 * @param data The new items.
	 */
	public void setItems(List<UploadRecord> data) {
		// The list is stored by reference, and any previous selection is discarded.
		items = data;
		selection = new boolean[items.size()];
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so they change whenever the list changes.
		return position;
	}

    /** Create new views (invoked by the layout manager) */
	@Override
	public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_item_row, parent, false);
		return new HistoryViewHolder(itemView);
	}

	/**
	 * Toggle the state of the item at the given position.
	 * Updates the view when done to set the background color.
	 */
	public void toggleSelection(int position) {
		// Out-of-range positions are ignored, but the view is still refreshed.
		if( position >= 0 && position < selection.length) {
			selection[position] = !selection[position];
		}
		notifyDataSetChanged();
	}

	/**
	 * Clear selection array and update the view.
	 */
	public void clearSelection() {
		for (int i = 0; i < selection.length; i++) {
			selection[i] = false;
		}
		notifyDataSetChanged();
	}

	/**
	 * Get the number of selected items.
	 */
	public int getSelectedCount() {
		int count = 0;
		for (boolean isSel : selection) {
			if(isSel) count++;
		}
		return count;
	}

	/**
	 * Iterates over selection array and gathers items for each value = true.
	 * @return A list of selected items.
	 */
	public List<UploadRecord> getSelectedItems() {
		List<UploadRecord> selectedEntries = new ArrayList<>();
		// Selected items are returned in list order.
		for(int idx = 0; idx < items.size(); idx++) {
			if( idx < selection.length && selection[idx] ) {
				selectedEntries.add(items.get(idx));
			}
		}
		return selectedEntries;
	}
}
