/*
 * Mutable group record tied to a PlaylistBuilder owner. Its text fields start as empty strings and
 * items as an empty list, so none of them is null after construction.
 */
package fr.NortaLia.Quran.Audio;

import java.util.ArrayList;
import java.util.List;

final class TrackGroup {
	final PlaylistBuilder owner;
	String title;
	String subtitle;
	String summary;
	String note;
	List items;

	private TrackGroup(PlaylistBuilder owner) {
		this.owner = owner;
		this.title = "";
		this.subtitle = "";
		this.summary = "";
		this.note = "";
		this.items = new ArrayList();
	}

	// Lets the owner reach the private constructor
	TrackGroup(PlaylistBuilder owner, byte unused) {
		this(owner);
	}
}
