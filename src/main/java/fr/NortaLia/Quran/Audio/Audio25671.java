/*
 * Lists one playlist's tracks, drives the bound AudioService with play, pause, stop, previous and
 * next intents, and offers ringtone, share, track-info and cache actions per row. The playlist is
 * built at once from resource arrays or, when expandable, loaded and expanded by
 * Audio25671_PlaylistManager, passed back through its static current-playlist slot and announced
 * by broadcast. onStart binds the audio and cache services and registers three receivers; onStop
 * saves, unbinds and unregisters. Shuffle and repeat modes live in the shared AudioActivity
 * preferences and are copied to local and service playlists; list scroll lives in the activity's
 * own preferences.
 */
package fr.NortaLia.Quran.Audio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

public class Audio25671 extends SherlockListActivity
        implements View.OnClickListener {
    
    /**
     * Static, so every instance shares one value; read by isContinuousPlay and getContinuousPlay.
     */
    private static boolean continuousPlay = true;
    
    /**
     * Shared by all instances; onCreate asks it whether the action bar's home button acts as up
     * for the classic style.
     */
    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
    
    //
    // Preferences
    //
    
    // Whether the playlist is expanded and saved by the playlist manager
    // service instead of being built directly.
    private boolean playlistExpandable;

    // Features shown in the menus.
    private boolean ringtoneEnabled = true;
    /**
     * Each of these flags is checked twice, when the context menu is built and again when an item
     * is chosen, so clearing one both hides and disables that action; shareActionEnabled governs
     * the action-bar share provider instead.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    //
    // Settings
    //
    
    int themeStyle = -1;

    //
    // Members
    //
    
    // View of the track info dialog box.
    private View trackInfoView;
    
    // Showing track info (show the track info panel when restoring the activity if this
    // is true).
    boolean showingTrackInfo;
    
    // Track whose info is being retrieved.
    AudioItem pendingTrack;
    
    // Task retrieving the track info.
    TrackInfoTask trackInfoTask;
    
    // Track info dialog information.
    String trackInfoTitle;
    /**
     * Saved under matching TrackInfo keys and restored in onCreate; onPrepareDialog hides the
     * heading, line and text of any value that is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description pane, captured in onSaveInstanceState only while the
     * dialog is showing and re-applied through a posted ScrollToPositionRunnable2.
     */
    int trackInfoScrollY;
    
    // Set to start the first track once the list of tracks is bound.
    boolean pendingSync;
    
    // The current playlist. Contains a list of AudioItem objects and
    // indexing and shuffle/repeat state. This is applied to the bound
    // AudioService to control playback.
    Playlist playlist;
    
    PlaylistLoadTask pendingRequest;
    
    /**
     * Created with the activity on the main thread, so runnables posted from onPrepareDialog run
     * after the dialog preparation returns.
     */
    private final Handler handler = new Handler();
    
    // Background image behind the list.
    private ImageView backgroundImage;
    
    // Seek bar controls. Make this visible to the inner listener class that
    // updates the seek bar.
    SeekBar seekBar;
    /**
     * Package-visible so the receivers can show it while toggling the blink; looked up lazily by
     * setCurrentTime.
     */
    TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved in
     * instance state and compared with the no_track string by the receiver.
     */
    String statusText;
    
    // Toast reused for status messages.
    private Toast toast = null;
    
    /**
     * Cached lookup; playTrack and onStop null it so the next use finds the view again.
     */
    private TextView trackTitleView;
    
    // The play and pause buttons.
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Written by onSaveInstanceState and onRestoreInstanceState, applied once in onResume and then
     * cleared.
     */
    private Parcelable listState;
    
    /**
     * Present only when needRefreshAction held while the options menu was built; showProgress
     * swaps its action view for a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showProgress call made before the menu item existed, so onCreateOptionsMenu can
     * start the spinner later; saved in instance state.
     */
    private boolean progressWhenReady;
    /**
     * True for expandable playlists; without it the refresh item is removed from the menu.
     */
    private boolean needRefreshAction;
    
    /**
     * Added to each list position to get a playlist index; no code in this class assigns it, so it
     * keeps its default 0 and positions equal indices.
     */
    private int listOffset;
    
    /**
     * Builds the "listening to" text for one item. Example: title "T", year "Y", album "A"
     * and no artist give "T (Y, A)"; a remote item then gets a space and its URI appended. With a
     * null or empty title only the URI is used, or an empty string when that is empty too.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.getTitle();
            // Details are added only after a non-empty title: year leads, then album, then artist,
            // joined by commas; e.g. title T with year Y and artist R gives T (Y, R).
            if (description != null && description.length() > 0) {
                String year = item.getYear();
                String album = item.getAlbum();
                String artist = item.getArtist();
                boolean haveYear = year != null && year.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                if (haveYear || haveAlbum || haveArtist) {
                    description += " (";
                    if (haveYear) {
                        description += year;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveArtist) {
                            description += ", " + artist;
                        }
                    } else if (haveAlbum) {
                        description += album;
                        if (haveArtist) {
                            description += ", " + artist;
                        }
                    } else if (haveArtist) {
                        description += artist;
                    }
                    description += ")";
                }
                // The URI is appended only for items that show it, after the title and any
                // parenthesised details.
                if (item.isUriShown()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getUri();
                }
            } else {
                description = item.getUri();
                if (description != null && description.length() > 0) {
                    description = item.getUri();
                } else {
                    description = "";
                }
            }
        }
        // The result is always wrapped in the listening_to format, even when the description stays
        // empty.
        return getString(R.string.listening_to, description);
    }
    
    /**
     * Checks in turn for mounted external storage, a playlist, a valid index, a non-live item and,
     * for TYPE_RINGTONE only, a telephony-capable device, showing a long toast at the first
     * failure. Otherwise SetRingtoneService receives the item, the playlist folder and the type;
     * its outcome arrives as a broadcast for SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } else {
                // An out-of-range position yields null here rather than reaching getItem.
                AudioItem audioItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else if (audioItem.getSource().isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                            getRingtoneLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the ring tone needs it.
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Audio25671.this, SetRingtoneService.class);
                    intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.getFolder());
                    intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Asks the playlist manager to load the saved JSON file, accepting a copy no older than
     * cacheTimeoutMillis; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     * Example: onCreate passes 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, or 0 when track info
     * was being shown or fetched.
     */
    private void loadPlaylist(long cacheTimeoutMillis) {
        Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio25671.PlaylistManager.action.LOAD", null,
                       Audio25671.this, Audio25671_PlaylistManager.class);
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME",
                "Audio25671_playlist.json");
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                cacheTimeoutMillis);
        startService(intent);
    }
    
    /**
     * Creates the PlaylistAdapter on first use and afterwards only swaps its playlist, then
     * restores the scroll position written by saveListPosition. The listView parameter is only
     * null-checked; the scroll is applied through getListView.
     */
    void bindPlaylistAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio25671));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // pendingSync is consumed only when both a playlist and the service are present;
            // otherwise it stays set for a later call. Track 0 starts when the service asks for
            // auto play, or when it is stopped and holding a different playlist; a stopped service
            // already holding this playlist is left alone.
            if (pendingSync && playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.shouldAutoPlay()) {
                    playTrack(0);
                } else if (audioService.isStopped()) {
                    if (!playlistsMatch) {
                        playTrack(0);
                    }
                }
                pendingSync = false;
            }
        }
    }
    
    /**
     * Set the correct indicator for shuffle mode.
     */
    void updateShuffleIndicator(PlaylistMode mode) {
        ImageView shuffleIndicator =
                (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Any mode other than SHUFFLE shows the off icon.
            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                shuffleIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }
    
    /**
     * Set the playlist mode (shuffle or sequential).
     * @param mode The shuffle mode to set.
     */
    private void setPlaylistMode(PlaylistMode mode,
            String showMessage) {
        // The local playlist is changed first so that the service playlist can be compared with
        // its new order below.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                // The service list is reshuffled only when there is no local playlist or its order
                // differs from the local one, so a list already in the local order is not shuffled
                // a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(mode);
        
        // Save the new setting.
        SharedPreferences preferences =
                getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                // Stored as the enum name under PLAYLIST_MODE in the shared AudioActivity file,
                // where getPlaylistMode reads it back with valueOf; commit writes synchronously.
                ed.putString("PLAYLIST_MODE",
                        mode.name());
                ed.commit();
            }
        }
        
        // A null or empty message, as the options menu passes, shows no toast.
        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }
    
    /**
     * Set the correct indicator for repeat mode.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }
    
    /**
     * Show a Toast message.
     */
    private void showToast(String text) {
        // Null or empty text is ignored; the single Toast is created on first use and reused for
        // every later message through setText.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio25671.this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * Set the repeat mode (repeat all, repeat one, or no repeat).
     * @param mode The repeat mode to set.
     */
    private void setRepeatMode(RepeatMode mode, String showMessage) {
        // Applied to the service before the local playlist, then persisted under REPEAT_MODE in
        // the same preferences file as the playlist mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        
        // Save the new setting.
        SharedPreferences preferences =
                getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE",
                        mode.name());
                ed.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }
    
    /**
     * Update the play/pause buttons.
     * 
     * @param isPlaying
     *            True to show the pause button when the service is
     *            playing this playlist; otherwise the play button is shown.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible. isPlaying false always shows play. Both
        // views are looked up lazily and then cached.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Play the specified track.
     * @param position
     *            The index of the track to play.
     */
    void playTrack(int position) {
        // Select the track in the local playlist.
        if (playlist != null) {
            // The local index is set before the service gets the playlist, so the service receives
            // the chosen track as current.
            playlist.setCurrentIndex(position);
        }
        // The item is read from the list adapter, so an adapter must already be bound; with a null
        // item or no service nothing happens beyond the index change.
        AudioItem media = (AudioItem)
                getListAdapter().getItem(position);
        if (media != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            
            // The play action and target class come from the service object itself, and
            // TRACK_INDEX carries the chosen position.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio25671.this, audioService.getClass());
            
            // Request play.
            intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes updatePlaybackUi take the now-playing text from the
            // service and look the title view up again.
            trackTitleView = null;
            
            // When not yet bound, the same play intent is used to bind, and serviceStartRequested
            // keeps onStart from binding a second time.
            if (!serviceConnected) {
                serviceStartRequested = true;
                bindService(intent, audioConnection,
                        BIND_AUTO_CREATE);
            } else {
                // Update the UI.
                updatePlaybackUi();
            }
        }
    }
    /**
     * Set the total time.
     */
    private void setTotalTime(String value) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(value);
        }
    }
    
    /**
     * Gets the ringtone type label.
     */
    private String getRingtoneLabel(int ringtoneType) {
        // Only the three RingtoneManager types used by the context menu are accepted; any other
        // value throws IllegalArgumentException.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new
                IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }
    
    /**
     * Set the current time.
     */
    void setCurrentTime(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }
    
    /**
     * Set the track title.
     */
    final void setTrackTitle(String value) {
        // statusText is stored first so the text survives in instance state and in the receivers'
        // comparisons even when the view has not been inflated.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        // Update the UI.
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }
    
    /**
     * Starts an EXPAND request: a playlist with this screen's id, modes and owner, built without
     * setTracks, is placed in the manager's static slot, and the intent names the four track
     * resource arrays and asks for a save after expanding. The refresh spinner stays up until the
     * receiver hides it. If build returns null, a toast is shown and the current playlist is bound
     * instead.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio25671.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio25671_PlaylistManager.class);
        Playlist expandedPlaylist = new PlaylistBuilder(Audio25671.this)
                .setId("Audio25671/playlist_247539_62321_25671")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(this.getClass().getName())
                .build();
        if (expandedPlaylist != null) {
            Audio25671_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio25671_track_files);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio25671_track_titles);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio25671_track_descriptions);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio25671_track_types);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME",
                    "Audio25671_playlist.json");
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgress();
        } else {
            Toast.makeText(Audio25671.this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            bindPlaylistAdapter(getListView());
        }
    }
    
    /**
     * Get the current repeat mode from preferences.
     * @return The current repeat mode.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences =
                getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", 0);
        if (preferences != null) {
            // Preferences win: a missing REPEAT_MODE yields the OFF name, and a stored name that
            // is not a RepeatMode makes valueOf throw. The playlist, service and OFF fallbacks are
            // reached only when getSharedPreferences returns null.
            String repeatModeStr = preferences.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeStr);
        }
        
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    /**
     * Get the current playlist mode from preferences.
     * @return The current playlist mode.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences preferences =
                getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", 0);
        if (preferences != null) {
            // Same order as getRepeatMode: the stored PLAYLIST_MODE name, defaulting to
            // SEQUENTIAL, then the playlist, service and SEQUENTIAL fallbacks only without
            // preferences.
            String playlistModeStr = preferences.getString(
                    "PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name());
            playlistMode = PlaylistMode.valueOf(playlistModeStr);
        }
        
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        
        return playlistMode;
    }
    
    /**
     * Stores the first visible row and its top pixel offset in the activity's own preferences,
     * plus the player state and current index. Example: row 12 scrolled 30 px under the top gives
     * listIndex 12 and listTop -30, and setSelectionFromTop(12, -30) brings the same view back.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                ed.putInt("listIndex", index);
                ed.putInt("listTop", top);
                if (playlist != null) {
                    ed.putString("playerState", playlist.getPlayerState().name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }
    
    /**
     * Gate for the service-driven UI: false before the service connects, without a playlist, or
     * while the service holds a different playlist.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Check if we can set the ringtone, which needs a device with
     * telephony.
     * 
     * @return True if we can set the ringtone.
     */
    private boolean canSetRingtone() {
        // A device without a TelephonyManager is treated as capable; only PHONE_TYPE_NONE rules it
        // out.
        boolean doable = true;
        TelephonyManager tm =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                doable = false;
            }
         }
         return doable;
    }
    
    /**
     * Creates the default fallback share intent.
     */
    private Intent createShareIntent() {
        String messageText = "";
        if (audioService != null && audioService.hasTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(
                    getString(R.string.no_track))) {
                messageText = getString(R.string.listening_to, trackTitle);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                if (audioItem.isUriShown()) {
                    if (messageText.length() > 0) {
                        messageText += " ";
                    }
                    messageText += audioItem.getUri();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            messageText = describeItem(playlist.getCurrentItem());
        }
        if (messageText.length() == 0) {
            messageText =
                    getString(R.string.listening_to,
                    ActionBarHelper.getAppName(Audio25671.this,
                    themeStyle));
        }
        
        // Share this item.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, messageText);
        
        return intent;
    }

    /**
     * Without the refresh menu item yet, the request is remembered in progressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a later menu build shows no spinner.
     */
    final void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }
    
    /**
     * The seek bar is looked up on every call because onStop clears the field. It is enabled only
     * while the service plays this playlist; otherwise it is just disabled and the other views are
     * left as they are.
     */
    final void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's max is the service's duration, so seek positions and
                    // POSITION_CHANGED values share its units.
                    seekBar.setMax(audioService.getDuration());
                    
                    // Only a title view that is not cached, as after playTrack or onStop, is
                    // refreshed from the service's now-playing text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int position = audioService.getPosition();
                    // A position or duration of -1 shows 0:00 instead of being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
    
                    int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTime(TimeFormatter.format(length));
                    } else {
                        setTotalTime("0:00");
                    }
                    
                    // positionUpdater is posted one second later only while the service plays;
                    // each call posts it again and installs a new seek listener.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new ProgressSeekBarListener(this));
                // The buttons follow the service's actual playing flag rather than a value passed
                // in by the caller.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Hands the playlist to the manager through its static slot, set before the SAVE request,
     * which names the same JSON file loadPlaylist reads.
     */
    final void savePlaylist() {
        Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio25671.PlaylistManager.action.SAVE", null,
                Audio25671.this, Audio25671_PlaylistManager.class);
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME",
                "Audio25671_playlist.json");
        
        // Hand the current playlist to the playlist manager.
        Audio25671_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }
    
    /**
     * Give a new playlist to the audio service. When the service already
     * plays an equivalent playlist, its current track and state are carried
     * over; a non-matching playlist is never assigned.
     */
    void reassignServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                
                // Compared with the activity's playlist field; the receivers assign the new
                // playlist to that field first, so for them this asks whether the service already
                // holds an identical list, in which case index repair is skipped.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // Never assign a non-matching playlist to the service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The track index may be wrong so reassign.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.isSameItem(
                            servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(
                                        audioItem.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's state is copied onto the new list whenever the service had a
                // playlist; a service with none gets the new list as it is.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }
    
    /**
     * Check whether the given track has been downloaded to the cache.
     */
    boolean isCached(String uri) {
        // True only with a bound cache service and a non-empty URI whose cache path exists as a
        // file.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /** The screen's option flag, handed to the playback service on connect. */
    static boolean isContinuousPlay() {
        return continuousPlay;
    }

    /**
     * Same value as isContinuousPlay.
     */
    static boolean getContinuousPlay() {
        return continuousPlay;
    }

    /** On connect to a paused service, the time label blinks as it does after a pause. */
    static void showPausedState(Audio25671 activity) {
        if (activity.progressTicker != null && activity.timeCurrentView != null) {
            activity.progressTicker.startBlinking();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebinds the list so a pendingSync left set while the service was missing is handled once
     * audioService is available.
     */
    static void startPendingSync(Audio25671 activity) {
        activity.bindPlaylistAdapter(activity.getListView());
    }

    /** Puts the list back at the first row and offset that saveListPosition stored. */
    static void restoreListScroll(Audio25671 activity) {
        // Reads the same keys as bindPlaylistAdapter but, unlike it, assumes the preferences
        // object is non-null.
        SharedPreferences preferences = activity.getPreferences(MODE_PRIVATE);
        activity.getListView().setSelectionFromTop(preferences.getInt("listIndex", 0), preferences.getInt("listTop", 0));
    }

    /**
     * After every connect: the indicators and buttons show the stored modes and the player state,
     * and a cache pass brings the rows' cache states up to date.
     */
    static void onServiceReady(Audio25671 activity) {
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
        // Requires audioService to be set, since isPlaying is called on it.
        activity.updatePlayPauseButtons(activity.audioService.isPlaying());
        // A running cache pass is cancelled so only the newest one updates the rows; the activity
        // is wired into the new task before execute.
        if (activity.loadTask != null) {
            activity.loadTask.cancel(true);
        }
        activity.loadTask = new CacheRefreshTask2();
        activity.loadTask.audio = activity;
        activity.loadTask.execute();
    }

    static void onCacheDisconnected(Audio25671 activity) {
        // With the field null, isCached returns false and the cache actions fall back to intents
        // for AudioCacheService.
        activity.audioCacheService = null;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(Audio25671.this);
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View v) {
        // A null view is ignored, and ids not listed below do nothing.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first pushes this playlist to the service, then requests its current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio25671.this, audioService.getClass());
                    // Request play.
                    intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause and stop send the service's own action to the service class; with no
                // service bound the tap does nothing.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio25671.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio25671.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // just the local index moves and the rows are redrawn without starting playback,
                // and with no playlist a toast is shown.
                boolean servicePlaying = isPlayingPlaylist();
                if (servicePlaying) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Audio25671.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean servicePlaying = isPlayingPlaylist();
                if (servicePlaying) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio25671.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
                // confirming toast.
                PlaylistMode mode = getPlaylistMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; e.g. two taps from OFF
                // leave ALL_TRACKS.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        // onCreateContextMenu uses the row position as the item id and the group id as the action
        // code, so the position is read back here and the group picks the action.
        int position = item.getItemId();
        // A recognised group counts as handled even when its feature flag or guard stops it;
        // unknown groups return super's answer directly.
        if (position != -1) {
            final int index = position + listOffset;
            switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4:
                // The share text is describeItem of the row's item, with the app name as a
                // fallback for an empty text.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String messageText = describeItem(audioItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to,
                                        ActionBarHelper.getAppName(this, themeStyle));
                            }
                            
                            // Share this item.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.getSource().isLiveStream();
                        
                        // Store the selected media.
                        pendingTrack = audioItem;
                        // Dialog 3 is the progress dialog; onPrepareDialog starts fetching
                        // pendingTrack's info when it is shown.
                        showDialog(3);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
                playTrack(index);
                break;
            case 15:
                playTrack(index);
                break;
            case 16:
                // Pause and stop act only on the row that is the current track of the playlist the
                // service holds, with auto resume switched off first.
                if (audioService != null
                        && playlist != null) {
                    boolean isCurrentTrack =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                Audio25671.this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null
                        && playlist != null) {
                    boolean isCurrentTrack =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                Audio25671.this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                if (audioService != null
                        && playlist != null) {
                    // Resets the saved position to 0: for the current track both the service and
                    // the cache record, otherwise the cache record only; rows are redrawn only if
                    // something was reset.
                    boolean doRefresh = false;
                    
                    boolean isCurrentTrack =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    
                    // Clear the position in the currently-playing service.
                    if (isCurrentTrack) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        
                        // Set the position to zero to clear the bookmark.
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(
                                    playlist.getItemUri(index), 0);
                        }
                        doRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(
                                playlist.getItemUri(index), 0);
                        doRefresh = true;
                    }
                    
                    if (doRefresh) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.getSource().isLiveStream()) {
                        // Downloads skip live streams and non-downloadable items. With the cache
                        // service bound it is called directly, otherwise a DOWNLOAD intent starts
                        // it; group 11 passes true as the third argument and the AUTOPLAY extra,
                        // group 12 false.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.getUri(),
                                false, true);
                        } else {
                            final Intent intent =
                                new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null,
                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI",
                                    audioItem.getUri());
                            intent.putExtra(
                                    "fr.NortaLia.Quran.Audio.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.getSource().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.getUri(),
                                false, false);
                        } else {
                            final Intent intent =
                                new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null,
                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI",
                                    audioItem.getUri());
                            intent.putExtra(
                                    "fr.NortaLia.Quran.Audio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting likewise calls the bound cache service, or sends a DELETE
                        // intent when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.getUri());
                        } else {
                            final Intent intent =
                                new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DELETE", null,
                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI",
                                    audioItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views and listeners, restores saved state, then gets a playlist; the layout must
        // be set before any of the findViewById calls below.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        
        // Set up buttons.
        ViewStub musicControlsStub =
                (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // -1 is View.NO_ID, so the inflated controls keep the ids from their layout, which the
            // lookups below rely on.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            } else {
                TextView trackTitleValue =
                    (TextView)inflatedView.findViewById(R.id.track_title);
                if (trackTitleValue != null) {
                    // A colour the parser rejects leaves the title with its default colour.
                    try {
                        trackTitleValue.setTextColor(
                                ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException ex) {
                    }
                }
            }
        }
        // Click handlers are attached only to views that exist in the inflated layout.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }
        
        if (themeStyle == -1) {
            themeStyle = ActionBarHelper.getThemeId(Audio25671.this);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setup(actionBar, false,
                    themeHelper.shouldUseHomeAsUp(Audio25671.this,
                    "classic"));
            ActionBarHelper.applyTheme(Audio25671.this, actionBar, themeStyle);
        }
        
        // Populate the view with the list of songs.
        ListView listView;
        listView = getListView();
        // Registering the list is what makes long presses reach onCreateContextMenu with row
        // positions.
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(),
                    R.drawable.audio25671_background_image);
        }
        
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; gettingTrackInfo marks a track info lookup or
        // dialog that was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        
        pendingSync = false;
        
        // When the manager is not busy, the playlist source is decided now; when it is, no new
        // request is sent and only the spinner is restored.
        if (!Audio25671_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are fetched through the manager and bound when its broadcast
            // arrives; fixed ones are built from the resource arrays and bound at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio25671_track_types,
                    R.array.Audio25671_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                
                // Load the saved playlist; a saved playlist up to a day old
                // is used unless track info is being shown or retrieved.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    loadPlaylist((long)1000 * 60 * 60 * 24);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // The fixed playlist uses the same id as expandPlaylist, with tracks from the four
                // resource arrays and the stored modes.
                playlist = new PlaylistBuilder(Audio25671.this)
                        .setId("Audio25671/playlist_247539_62321_25671")
                        .setTracks(Audio25671.this,
                                R.array.Audio25671_track_files,
                                R.array.Audio25671_track_titles,
                                R.array.Audio25671_track_descriptions,
                                R.array.Audio25671_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(this.getClass().getName())
                        .build();
                
                // Initialize right away for fixed playlist.
                bindPlaylistAdapter(listView);
            }
        } else {
            // On a restore, playlistExpandable and needRefreshAction keep the values read from the
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio25671_track_types,
                        R.array.Audio25671_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio25671_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityTracker.onCreate(Audio25671.this);
        
        ActivityHelper.setup(Audio25671.this);
        
        // Record the rotation of the display.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // lastRotation stays -1 when no display is returned.
            lastRotation = display.getRotation();
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Item ids are row positions and group ids are the action codes handled by
        // onContextItemSelected: 1 to 3 the sound actions, 4 share, 6 track info.
        final int index = info.position + listOffset;
        
        // An invalid index or missing playlist produces no header and no items.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6,
                        info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry also needs a telephony-capable device, unlike the
                // notification and alarm entries.
                if (canSetRingtone()) {
                    menu.add(1,
                            info.position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2,
                        info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,
                        info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4,
                        info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        // 0 is the About dialog, 2 the track info view with an OK button, 3 an indeterminate
        // progress dialog; other ids go to super.
        switch (id) {
            case 0:
                dialog = AboutDialogs.createAboutDialog(Audio25671.this);
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(Audio25671.this);
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio25671.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new OnClickResetListener(Audio25671.this))
                    .setOnCancelListener(new OnCancelResetListener(Audio25671.this))
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio25671.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTrackInfoTaskListener(Audio25671.this));
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater infl = getSupportMenuInflater();
        infl.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built once here, so it carries the track text from the
                    // time the menu was created.
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The default menu is inflated after the audio menu, so its items follow.
        infl.inflate(R.menu.default_options_menu, menu);
        
        // Only expandable playlists keep the refresh item; a spinner requested earlier is shown
        // now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        
        super.onDestroy();

        // The blinking time label stops with the screen.
        if (progressTicker != null) {
            progressTicker.stopBlinking();
        }
        
        AudioService service = audioService;
        
        // Cancel pending metadata retrieval so it doesn't try to run later.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        
        // The service reference is dropped here; unbinding happens in onStop.
        audioService = null;

        if (backgroundImage != null) {
            // Clearing both drawables drops the view's references to the background picture.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Tapping a row plays it; with listOffset at 0 the index equals the position.
        final int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        Audio25671.this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved first, so rebinding after the expansion restores the
            // list where it was.
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            // Repeat choices apply only when a playlist exists; otherwise the item goes on to
            // ActionBarHelper and super.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                AudioService service = audioService;
            }
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        if (!handled) {
            // Unhandled items go to ActionBarHelper first, then to super.
            handled = ActionBarHelper.handleMenuItem(this, item);
            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }
    
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // Saving on every pause keeps the scroll position for bindPlaylistAdapter and
        // restoreListScroll.
        saveListPosition();
        
        retainingConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Let superclass dismiss or cancel known dialogs.
        super.onPrepareDialog(id, dialog);
        
        // Dialog 2 is filled from the trackInfo fields each time it is shown; each optional field
        // hides its heading, line and text when null or empty, and a missing title shows
        // track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleValue = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleValue != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleValue.setText(trackInfoTitle);
                    } else {
                        titleValue.setText(getString(R.string.track_has_no_title));
                    }
                }
                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoArtistHeading != null) trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    if (trackInfoArtistLine != null) trackInfoArtistLine.setVisibility(View.VISIBLE);
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setText(trackInfoArtist);
                        trackInfoArtistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoArtistHeading != null) trackInfoArtistHeading.setVisibility(View.GONE);
                    if (trackInfoArtistLine != null) trackInfoArtistLine.setVisibility(View.GONE);
                    if (trackInfoArtistText != null) trackInfoArtistText.setVisibility(View.GONE);
                }
                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoAlbumHeading != null) trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    if (trackInfoAlbumLine != null) trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setText(trackInfoAlbum);
                        trackInfoAlbumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoAlbumHeading != null) trackInfoAlbumHeading.setVisibility(View.GONE);
                    if (trackInfoAlbumLine != null) trackInfoAlbumLine.setVisibility(View.GONE);
                    if (trackInfoAlbumText != null) trackInfoAlbumText.setVisibility(View.GONE);
                }
                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoYearHeading != null) trackInfoYearHeading.setVisibility(View.VISIBLE);
                    if (trackInfoYearLine != null) trackInfoYearLine.setVisibility(View.VISIBLE);
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setText(trackInfoYear);
                        trackInfoYearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoYearHeading != null) trackInfoYearHeading.setVisibility(View.GONE);
                    if (trackInfoYearLine != null) trackInfoYearLine.setVisibility(View.GONE);
                    if (trackInfoYearText != null) trackInfoYearText.setVisibility(View.GONE);
                }
                View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoShoutcastHeading != null) trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    if (trackInfoShoutcastLine != null) trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                    if (trackInfoShoutcastText != null) {
                        trackInfoShoutcastText.setText(trackInfoShoutcast);
                        trackInfoShoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoShoutcastHeading != null) trackInfoShoutcastHeading.setVisibility(View.GONE);
                    if (trackInfoShoutcastLine != null) trackInfoShoutcastLine.setVisibility(View.GONE);
                    if (trackInfoShoutcastText != null) trackInfoShoutcastText.setVisibility(View.GONE);
                }
                View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoDescriptionHeading != null) trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    if (trackInfoDescriptionLine != null) trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                    if (trackInfoDescriptionText != null) {
                        trackInfoDescriptionText.setText(trackInfoDescription);
                        trackInfoDescriptionText.setVisibility(View.VISIBLE);
                        
                        // Restore the saved scroll position.
                        ScrollView trackInfoScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (trackInfoScrollView != null) {
                            // Posting delays the scroll until the view has been laid out with the
                            // new text.
                            trackInfoScrollView.post(new ScrollToPositionRunnable2(this, trackInfoScrollView));
                        }
                    }
                } else {
                    if (trackInfoDescriptionHeading != null) trackInfoDescriptionHeading.setVisibility(View.GONE);
                    if (trackInfoDescriptionLine != null) trackInfoDescriptionLine.setVisibility(View.GONE);
                    if (trackInfoDescriptionText != null) trackInfoDescriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3)  {
            // Start the process to retrieve the data.
            AudioItem audioItem = pendingTrack;
            // Three lookups: a live stream by RemoteInfoTask on its URI, an asset by
            // MetadataLoadTask on an opened file descriptor, anything else by MetadataLoader on
            // its URI; the running task is kept in trackInfoTask so it can be cancelled.
            if (audioItem != null) {
                if (audioItem.getSource().isLiveStream()) {
                    pendingTrack = audioItem;
                    Audio25671MetadataCallback callback =
                        new Audio25671MetadataCallback(this, audioItem);
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(audioItem.getUri());
                } else {
                    pendingTrack = audioItem;
                    TrackInfoLoadedCallback callback =
                        new TrackInfoLoadedCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
                        trackInfoTask = metadataTask;
                        try {
                            String path = audioItem.getUri();
                            // Asset paths are relative to the playlist folder when one is set;
                            // e.g. folder audio and URI track.mp3 open audio/track.mp3.
                            String rootPath = playlist != null ? playlist.getFolder() : null;
                            if (rootPath != null && !"".equals(rootPath)) {
                                path = rootPath + '/' + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            metadataTask.execute(fd);
                        } catch (IOException ex) {
                            // A missing asset clears the pending state and posts
                            // ResetTrackInfoRunnable for this item, which runs after
                            // onPrepareDialog returns.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new ResetTrackInfoRunnable(
                                        Audio25671.this, audioItem));
                            }
                        }
                    } else {
                        MetadataLoader loader = new MetadataLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(audioItem.getUri());
                    }
                }
            } else if (handler != null) {
                // Without a pending track the error runnable is posted instead of starting a task.
                handler.post(new ShowTrackInfoErrorRunnable(Audio25671.this));
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is prepared.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                PlaylistMode mode = getPlaylistMode();
                int id = mode == PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem choice = submenu.findItem(id);
                if (choice != null) {
                    choice.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem choice = submenu.findItem(id);
                if (choice != null) {
                    choice.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // For expandable playlists, an EXPANDED manager status triggers a fresh expansion and a
        // SAVED status a reload accepting a copy up to 86,400,000 ms (one day) old; other statuses
        // do nothing.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Audio25671_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist.
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, when the list view applies it.
        listState = savedInstanceState.getParcelable("listState");
    }

    
    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            // The saved list state is applied once and then dropped, so a later resume without a
            // restore keeps the current scroll.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        ActivityTracker.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The keys written here must match the ones onCreate and onRestoreInstanceState read.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is read from the live view only while the dialog is
        // showing; otherwise no scroll key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        ActivityTracker.onStart(this);

        ActionBarHelper.updateTheme(getSupportActionBar(), themeStyle);
        
        streamType = PodcastPreferences.getPlayerType(this);
        
        // serviceStartRequested stays set between bindService and the connection, so a second
        // onStart or playTrack does not bind again; onStop resets both flags.
        if (!serviceConnected && !serviceStartRequested) {
            // Bind to the audio service if not already bound.
            serviceStartRequested = true;

            Intent intent = new Intent("fr.NortaLia.Quran.Audio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound whenever its connected flag is false; onStop clears that flag
        // after unbinding.
        if (!audioCacheServiceConnected) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver field is null exactly while that receiver is unregistered, so this check
        // prevents registering it twice.
        if (audioServiceReceiver == null) {
            // Receive view updates.
            IntentFilter filter = new IntentFilter(
                    "fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
            filter.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new Audio25671$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            // Receive view updates.
            IntentFilter filter = new IntentFilter(
                    "fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new Audio25671$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            // Receive view updates.
            IntentFilter filter = new IntentFilter(
                    "fr.NortaLia.Quran.Audio.Audio25671.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio25671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio25671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio25671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.NortaLia.Quran.Audio.Audio25671.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new Audio25671$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Update the service UI. This is necessary in particular when
        // this activity is called from a notification.
        updatePlaybackUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        
        // The playlist is saved only for expandable playlists and only while the manager is
        // neither saving nor expanding.
        if (playlistExpandable && !Audio25671_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        // The cache pass is cancelled so it stops updating the rows once the screen is stopped.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        
        // Both flags are reset so the next onStart binds again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceStartRequested = false;
        }

        if (audioCacheServiceConnected) {
            unbindService(cacheConnection);
            audioCacheServiceConnected = false;
        }
        
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Clear references.
        trackTitleView = null;
        // Cleared views are looked up again by the setters and updatePlaybackUi; hideProgress also
        // drops any remembered spinner request.
        seekBar = null;
        hideProgress();
        
        ActivityTracker.onStop(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }
    
    /**
     * Null until a cache connection provides it and again after onCacheDisconnected; while null,
     * the cache actions use intents.
     */
    AudioCacheService audioCacheService;
    boolean audioCacheServiceConnected;
    /**
     * Bound playback service; the methods above check it for null, and onDestroy clears it.
     */
    AudioService audioService;
    /**
     * Cleared in onStop after unbinding; onStart and playTrack bind only while it is false.
     */
    boolean serviceConnected = false;
    private boolean serviceStartRequested = false;
    boolean blinkVisible = false;
    /**
     * Connection objects are created with this activity and passed to every bind and unbind call.
     */
    private ServiceConnection audioConnection =
                new Audio25671ServiceConnection(this);
    private ServiceConnection cacheConnection =
            new Audio25671CacheServiceConnection(this);

    private Audio25671$SetRingtoneReceiver setRingtoneReceiver;
    private Audio25671$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio25671$AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache pass started by onServiceReady; cancelled and replaced on each connect and cancelled
     * in onStop.
     */
    private CacheRefreshTask2 loadTask;
    private boolean retainingConfig;
    
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;
    
    /**
     * Blinks the time label while paused: started on Paused and by showPausedState, stopped on the
     * other states and in onDestroy.
     */
    ProgressTicker progressTicker = new ProgressTicker(
            new Audio25671BlinkTask(this));
    
    /**
     * Posted from updatePlaybackUi one second ahead while the service is playing.
     */
    Runnable positionUpdater = new Audio25671ProgressUpdater(this);
}
