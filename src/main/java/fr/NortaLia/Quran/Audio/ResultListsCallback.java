/*
 * Callback that delivers a suras list and a recitations list together.
 */
package fr.NortaLia.Quran.Audio;

import java.util.List;

public interface ResultListsCallback {
	void onListsReady(List suras, List recitations);
}
