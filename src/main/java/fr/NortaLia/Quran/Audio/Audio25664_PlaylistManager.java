/*
 * Runs playlist loading, track expansion and saving on the IntentService worker thread, one queued
 * intent at a time, while a CANCEL action is intercepted earlier in onStartCommand so it can
 * interrupt the job in progress. LOAD reads a file into the static current playlist, EXPAND
 * rebuilds that playlist with tracks from four string-array resources and may save it, and SAVE
 * writes the current playlist to a file, so LOAD or setCurrentPlaylist must come before EXPAND or
 * SAVE. Each step records its status in a volatile field and in shared preferences, which the
 * static query helpers read, and reports its outcome by broadcast.
 */
package fr.NortaLia.Quran.Audio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio25664_PlaylistManager extends IntentService {
    /**
     * Store for the latest load or save, kept in a field so onStartCommand and onDestroy, running
     * on the main thread, can mark it cancelled while the worker thread still uses it.
     */
    private volatile PlaylistStore playlistFile;
    /**
     * Builder for the latest expansion, kept for the same reason; it outlives the EXPAND job, so a
     * later LOAD in this instance is dropped if this builder reports cancelled.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Only ever set to true, by a CANCEL intent; a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; broadcasts read this, while the static helpers read
     * the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Shared by every instance in the process: LOAD and EXPAND replace it on success, EXPAND and
     * SAVE read it, and it stays null until one of them or setCurrentPlaylist fills it.
     */
    private static Playlist currentPlaylist;
    
    public Audio25664_PlaylistManager() {
        super("Audio25664_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf needs the stored text to be an
     * exact constant name, which holds for values written by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences("fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager", 0);
        if ((sp != null) && sp.contains("STATUS")) {
            s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * True when the persisted status is LOADING or EXPANDING, the values set at the start of those
     * two actions.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        return (s == PlaylistStatus.EXPANDING);
    }
    
    /**
     * An EXPAND that saves goes EXPANDING, EXPANDED, then SAVING, so this check is briefly false
     * between the two.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Updates the field first, then persists it; commit writes synchronously, so a getStatus call
     * made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences sp = getSharedPreferences("fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager", 0);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", s.name());
                e.commit();
            }
        }
    }
    
    /**
     * The status name tells receivers which step failed, for example ERROR_SAVING or
     * CANCELLED_LOADING; filename and playlist ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        // Error broadcast
        Intent broadcast = new Intent();
        broadcast.setAction("fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Returns the playlist only when the file loads without cancel or failure and is fresh;
     * otherwise null, with the reason left in status (STALE, NOT_FOUND, ERROR_LOADING), or LOADING
     * unchanged after a cancel or failure.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist p = null;
        
        // Assigned before loading starts so a concurrent CANCEL can mark this store cancelled
        // mid-load.
        playlistFile = new PlaylistStore();
        if (playlistFile != null) {
            try {
                // Taken before load so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, playlistFilename);

                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Loading cancelled or failed: nothing to return
                } else {
                    long fileAge = now - playlistFile.timestamp;
                    // A maxAge of zero or less turns the check off, and a timestamp later than now
                    // counts as stale. With the default 86,400,000 ms, a file 90,000,000 ms old is
                    // STALE and null is returned.
                    if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) {
                        // File is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // File is fresh
                        p = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one because FileNotFoundException is its
                // subclass; a missing file is thus NOT_FOUND, not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return p;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an ERROR broadcast; success sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist p, String playlistFilename) {
        // Save playlist to file
        if ((p != null) && (playlistFilename != null) && (!"".equals(playlistFilename))) {
            // Set here too because the EXPAND path arrives with status EXPANDED; while SAVING,
            // onDestroy leaves the store alone so the write can finish.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistStore(p);
            if (playlistFile == null) {
                // Should not happen
                return;
            } else {
                try {
                    playlistFile.save(this, playlistFilename);
                    
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Save is complete broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction("fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", playlistFilename);
                    sendBroadcast(broadcast);
                    
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Save failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        
        broadcastError(playlistFilename, null);
    }
    
    /**
     * Called when the service is being created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * Called when the service is being destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancel loading or expansion of this playlist when destroying, but let saving finish
        if (status != PlaylistStatus.SAVING) {
            // Only a store still pending or running is marked cancelled, and not during a save;
            // the expander below is cancelled whatever the status.
            if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one intent at a time; a CANCEL intent also reaches here, after
     * onStartCommand has already acted on it, so it does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // We expect a fully constructed, ready to run intent
        if (intent != null) {
            // Get the action to work out which method to call
            String action = intent.getAction();
            // The filename extra is required; MAX_AGE_MILLISECS defaults to 24*60*60*1000 =
            // 86,400,000 ms, one day.
            if ("fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                // Get filename from Intent
                String filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                // Get max age for playlist file (milliseconds)
                long maxAge = intent.getLongExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                // Perform loading
                Playlist p = null;
                if ((filename != null) && (!"".equals(filename))) {
                    p = loadPlaylist(filename, maxAge);
                    // A cancel seen by the flag, the store, or an expander left from an earlier
                    // EXPAND turns any outcome into CANCELLED_LOADING.
                    if (!cancelled && (playlistFile==null || !playlistFile.isCancelled()) && (expander==null || !expander.isCancelled())) {
                        if (p != null) {
                            // Load is complete: broadcast playlist loaded
                            if (p != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers can read the playlist
                                // through getCurrentPlaylist.
                                Audio25664_PlaylistManager.setCurrentPlaylist(p);
                                broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // Broadcast not loaded
                            Intent broadcast = new Intent();
                            // The status extra separates STALE, NOT_FOUND and ERROR_LOADING; after
                            // a failure the store reported without throwing, it is still LOADING.
                            broadcast.setAction("fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Loading cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                } else {
                    // Filename is null or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(filename, null);
                }
            } else if ("fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.action.EXPAND".equals(action)) {
                // Works on the current playlist, so an earlier LOAD or setCurrentPlaylist in this
                // process is needed; otherwise ERROR_EXPANDING is broadcast with no extras.
                setStatus(PlaylistStatus.EXPANDING);
                
                // Playlist to expand
                Playlist p = Audio25664_PlaylistManager.getCurrentPlaylist();
                
                if (p != null) {
                    // Identifier used for error messages
                    String playlistID = p.getId();
                    
                    // Resource IDs from which to expand names and files
                    int filesResID = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID", 0);
                    // All four resource IDs are required: a missing extra leaves 0, which names no
                    // resource, and getStringArray then throws Resources.NotFoundException.
                    int titlesResID = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    // Indicates if the expanded playlist should be saved
                    // to a file, and if so, what filename to use
                    String filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty test, so the flag alone can turn saving on;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING after
                    // EXPANDED.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    Playlist pExp = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.getId());
                        return;
                    } else if (p != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field before tracks are added so a CANCEL can reach it
                            // while the arrays are processed.
                            expander = new PlaylistBuilder(p.getId(), p.getName());
                            if (expander != null) {
                                // Load streaming filenames and names
                                String[] streamingFiles = r.getStringArray(filesResID);
                                String[] streamingNames = r.getStringArray(titlesResID);
                                String[] streamingDescriptions = r.getStringArray(descriptionsResID);
                                String[] streamingTrackTypes = r.getStringArray(trackTypesResID);
                                
                                // Recreate playlist with all streamable files
                                pExp = expander.setDescription(p.getDescription()).setCategory(p.getCategory()).setAuthor(p.getAuthor()).setOptions(p.getOptions()).addTracks(streamingFiles, streamingNames, streamingDescriptions, streamingTrackTypes).build();
                            }
                        } else {
                            // Couldn't get device resources
                        }
                    }
                    
                    // Cancellation is checked before the result, so a playlist built after
                    // cancel() is discarded; pExp stays null when getResources returns null,
                    // giving ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (pExp != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (pExp != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means a later SAVE writes the
                            // expanded version.
                            Audio25664_PlaylistManager.setCurrentPlaylist(pExp);
                            broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID", pExp.getId());
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(pExp, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.action.SAVE".equals(action)) {
                // Set before savePlaylist checks its inputs, so onDestroy spares the store from
                // the start; with no current playlist the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                // Extract arguments
                Playlist p = Audio25664_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                
                savePlaylist(p, filename);
            } else if ("fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Overriding this to stop the service immediately for long-running jobs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We expect a fully constructed, ready to run intent
        if (intent != null) {
            // Get the action to work out what to cancel
            String action = intent.getAction();
            // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL
            // acts while an earlier job is still on the worker thread.
            if ("fr.NortaLia.Quran.Audio.Audio25664.PlaylistManager.action.CANCEL".equals(action)) {
                
                // Cancel downloading, expanding, and/or saving a playlist
                cancelled = true;
                // The flag covers the moment before any store or builder exists; marking these
                // signals work already under way.
                if (playlistFile != null) {
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                
                // Stop service immediately
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
