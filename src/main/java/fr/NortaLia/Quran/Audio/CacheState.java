/*
 * Lists a track's cache and player states; BackgroundLoadTask tests QUEUED, PLAYING and STREAMING,
 * and sets STOPPED, PAUSED, PLAYING and STREAMING.
 */
package fr.NortaLia.Quran.Audio;

/**
 * State of one track in the audio cache. The first five follow the player (the screens' cache
 * refresh tasks set them), the others follow the file: NONE when the cache has no item, READY when
 * it has one without a download going on, then QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
 */
public enum CacheState {
	STOPPED,
	QUEUED,
	PLAYING,
	PAUSED,
	STREAMING,
	NONE,
	READY,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR
}
