/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a stored playlist and checks
 * its age. EXPAND rebuilds the current playlist with tracks taken from four string-array
 * resources. SAVE writes the current playlist to a file. The LOAD and EXPAND results become a
 * static current playlist that the later actions read. Each status change is committed to a
 * private SharedPreferences file so that the static helpers can report progress to other
 * components. Outcomes go out as broadcasts whose actions carry this class's prefix, while extra
 * keys use a common PlaylistManager prefix. CANCEL is caught in onStartCommand, which flags the
 * running work and stops the service.
 */
package fr.NortaLia.Quran.Audio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio27295_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND replace it through
     * setCurrentPlaylist, and EXPAND and SAVE read it; it lives in memory only.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the store of the latest load or save; each one creates a new store, so a cancel
     * reaches the current operation. Volatile because onStartCommand and onDestroy read it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStore storage;
    /**
     * Holds the builder of the latest expansion, cancelled in the same way as storage.
     */
    private volatile PlaylistBuilder expander;

    /**
     * Holds the last status set on this instance. broadcastError and the NOT_LOADED broadcast copy
     * its name, so callers must set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared on this instance; LOAD and
     * EXPAND test it.
     */
    private volatile boolean cancelled;

    public Audio27295_PlaylistManager() {
        super("Audio27295_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and its age is
     * acceptable. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
     * the caller's status left in place after a failed or cancelled load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        storage = new PlaylistStore();
        if (storage != null) {
            try {
                // now is taken before loading, so the time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;
                    // A maxAgeMillis of zero or less turns the check off. Example: with 86,400,000
                    // and a timestamp one hour old, age is 3,600,000 and the result is FRESH. A
                    // timestamp in the future gives a negative age and is STALE.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        result = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is an IOException subclass, so its handler must come
                // first; a missing file becomes NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so any component holding a ContextWrapper can query it; returns
     * UNKNOWN until something has been stored. valueOf throws IllegalArgumentException unless the
     * stored text is a constant name, as setStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE, and this file name must match the one in setStatus.
        SharedPreferences settings = cw.getSharedPreferences("fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager", 0);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio27295_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves through a new store and broadcasts PLAYLIST_SAVED with the filename. A null playlist,
     * a null or empty filename, or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new PlaylistStore(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                // Returning here skips the error status and broadcast after the if block.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so the new status is stored before any broadcast that
        // follows.
        SharedPreferences settings = getSharedPreferences("fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast carries the current status name. It adds the filename and playlist id
     * only when they are non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other two helpers, this reads the persisted status rather than the instance field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is left untouched while the status is SAVING; a pending or running load is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((storage != null) && (storage.isPending() || storage.isRunning())) {
                storage.state = TaskState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            String action = workIntent.getAction();

            if ("fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                Playlist playlist = null;
                // Defaults to 86,400,000 ms (24 hours) when the extra is absent.
                long maxAgeMillis = workIntent.getLongExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Tested after loading returns, so a cancel that arrives during the load
                    // reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast, so receivers
                                // that call getCurrentPlaylist see it.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {    // playlist == null
                            Intent broadcast = new Intent();
                            broadcast.setAction("fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers the cause: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING if the store failed without throwing.
                            broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpandedPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String unexpandedPlaylistId = null;

                // With no current playlist, typically one not yet set by LOAD, expansion ends with
                // ERROR_EXPANDING and no filename or id.
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    unexpandedPlaylistId = unexpandedPlaylist.getId();
                    // Missing ids default to 0; getStringArray throws Resources.NotFoundException
                    // for any id that does not resolve to a string-array resource.
                    int filesRawArrayResId = workIntent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRawArrayResId = workIntent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionRawArrayResId = workIntent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeRawArrayResId = workIntent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = workIntent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Only an empty filename blocks reading the flag; a null one still reads it,
                    // and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = workIntent.getBooleanExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel seen before building returns at once, before any builder is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.getId());
                        expandedPlaylist = null;
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the id and name of the unexpanded one
                            // and copies its description, category, author and options before the
                            // resource tracks are added.
                            expander = new PlaylistBuilder(unexpandedPlaylist.getId(), unexpandedPlaylist.getName());
                            if (expander != null) {
                                String[] files = res.getStringArray(filesRawArrayResId);
                                String[] titles = res.getStringArray(titlesRawArrayResId);
                                String[] descriptions = res.getStringArray(descriptionRawArrayResId);
                                String[] trackTypes = res.getStringArray(trackTypeRawArrayResId);
                                expandedPlaylist = expander
                                        .setDescription(unexpandedPlaylist.getDescription())
                                        .setCategory(unexpandedPlaylist.getCategory())
                                        .setAuthor(unexpandedPlaylist.getAuthor())
                                        .setOptions(unexpandedPlaylist.getOptions())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Tested after build, so a cancel during the build drops the result without
                    // making it current.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                                sendBroadcast(broadcast);
                            }
                            // The save runs in this same intent, after the EXPANDED broadcast, and
                            // moves the status through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // Reached when getResources or build returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedPlaylistId);
                        }
                    }
                }
            } else if ("fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the current playlist; savePlaylist reports ERROR_SAVING when there is none
                // or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), workIntent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME"));

            } else if ("fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("fr.NortaLia.Quran.Audio.Audio27295.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
