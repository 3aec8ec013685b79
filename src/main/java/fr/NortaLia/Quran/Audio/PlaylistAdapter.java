/*
 * Adapts a Playlist to a list view. Positions are play positions, so a shuffled playlist shows in
 * play order, and the icon follows the current track. A null playlist shows an empty list.
 */
package fr.NortaLia.Quran.Audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist in a screen's list. The row layout holds
 * {@code @android:id/text1} (title), {@code @android:id/text2} (description) and
 * {@code @android:id/icon} (marks the current track).
 */
public class PlaylistAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/**
	 * Shows another playlist (or none) and refreshes the list.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	/**
	 * @return the {@link AudioItem} at this position
	 */
	@Override
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows keep their old content, so each field below is set on every call, to "" or
		// hidden when there is nothing to show.
		View row = convertView != null ? convertView : inflater.inflate(rowLayoutRes, parent, false);
		AudioItem item = getItem(position);
		TextView title = (TextView) row.findViewById(android.R.id.text1);
		TextView description = (TextView) row.findViewById(android.R.id.text2);
		ImageView icon = (ImageView) row.findViewById(android.R.id.icon);
		// Each view is optional; a layout without it is simply not filled.
		if (title != null) {
			// An untitled track shows its file name or URL.
			title.setText(item == null ? "" : item.getTitle().length() > 0 ? item.getTitle() : item.getUri());
		}
		if (description != null) {
			String text = item != null ? item.getLocation() : "";
			description.setText(text);
			// GONE rather than INVISIBLE, so an empty description takes no room.
			description.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
		}
		if (icon != null) {
			boolean current = playlist != null && playlist.isCurrentIndex(position);
			// A drawable already on the view is kept; the play icon is loaded only when the view
			// has none.
			if (current && icon.getDrawable() == null) {
				icon.setImageResource(android.R.drawable.ic_media_play);
			}
			// INVISIBLE keeps the icon's space, so titles line up whether or not a row is current.
			icon.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		}
		return row;
	}
}
