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
import android.widget.ListAdapter;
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

/**
 * Activity listing the audio tracks, with playback controls.
 */
public class Audio26665 extends SherlockListActivity
    implements View.OnClickListener {

    private static boolean continuousPlay = true;

    /** Supplies the home button setting for the ActionBar. */
    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

	/** Broadcast receiver for events broadcast from the audio service. */
    private Audio26665$AudioServiceReceiver audioServiceReceiver;

    /** Broadcast receiver for events broadcast from the ringtone service. */
    private Audio26665$SetRingtoneReceiver setRingtoneReceiver;

    /** Broadcast receiver for events broadcast from the playlist manager service. */
    private Audio26665$PlaylistManagerReceiver playlistManagerReceiver;

    /** The string to display in the top of the screen. */
    String statusText;

    /** Handle to the bound audio playback service. */
    AudioService audioService;

    /** True if the <code>AudioService</code> has been connected. */
    boolean serviceConnected = false;

    /** True if binding to the <code>AudioService</code> was requested. */
    private boolean bindRequested = false;

    /** Connection to the audio playback service. */
    private ServiceConnection audioServiceConnection = new PlaybackServiceConnection(this);

    /** Connection to the audio cache service. */
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection7(this);

    /** The playlist of tracks this activity is displaying. */
    Playlist playlist;

    private View trackInfoView;

    /** The background image view. */
    private ImageView backgroundImage;

    /** The theme identifier used for the ActionBar. */
    int themeId = -1;

    /** True if the activity is stopping due to a display rotation. */
    private boolean retainingConfiguration;

    /** Playing track progress bar. */
    SeekBar seekBar;

    /** Current time label. */
    TextView timeCurrent;

    /** Total time label. */
    private TextView timeTotal;

    /** Track title label. */
    private TextView trackTitleView;

    /** Play button. */
    private ImageButton playButton;

    /** Pause button. */
    private ImageButton pauseButton;

    /** The desired playback type. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Simple way to display toast message. */
    private Toast toast = null;

    /** Access to audio caching services. */
	AudioCacheService audioCacheService;

	/** True if there is a connection to the audio cache service. */
	boolean cacheServiceConnected = false;

    /** Context menu option to control ringtone functions. */
    private boolean ringtoneAllowed = true;

    /** Context menu option to control notification sound functions. */
    private boolean notificationAllowed = true;

    /** Context menu option to control alarm sound functions. */
    private boolean alarmAllowed = true;

	/** Context menu option to control sharing functions. */
    private boolean shareAllowed = true;

    /** Overflow menu option to control sharing functions. */
    private boolean shareMenuEnabled = true;

    boolean blinkVisible = false;

    /** Used to post runnables to the UI thread. */
    private final Handler handler = new Handler();

    /** The screen rotation of the device. */
    private int displayRotationValue = -1;

    /** The saved ListView state. */
    private Parcelable listState;

    /** The first visible item in the ListView. */
    private int listOffset;

    /** Ticker that refreshes the playback progress. */
    ProgressTicker progressTicker = new ProgressTicker(new ToggleVisibilityRunnable(this));

    /** True if currently showing the track information dialog. */
	boolean showingTrackInfo;

	/** Metadata for the "track info" display. */
    String trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoTitle, trackInfoDescription;

    /** The current scroll position of the track description field when showing the track information dialog. */
    int trackInfoScrollY;

    /** Menu item used to show a progress indicator in the action bar. */
    private MenuItem refreshMenuItem;

    /** True if the progress indicator should be displayed as soon as it's available. */
    private boolean startProgressWhenReady;

    /** True if the refresh menu option should be enabled. */
    private boolean needRefreshAction;

    /** The pending playlist load task. */
	PlaylistLoadTask playlistLoadTask;

	/** True if the currently displayed list can be expanded dynamically. */
    private boolean playlistIsExpandable;

	/** Pending task to load track information. */
	TrackInfoTask trackInfoTask;

	/** Pending background task, cancelled when the activity stops. */
	private CacheStateRefreshTaskAlt cacheRefreshTask;

	/** True if a position in the List needs to be selected after loading a new Playlist. */
	boolean pendingSelectionRestore;

	/** Periodic playback progress update. */
	Runnable progressRunnable = new ProgressUpdateRunnable6(this);

	/** The TrackInfo currently scheduled for display. */
	AudioItem trackInfoItem;

	/**
	 * Create a text string describing the specified <code>AudioItem</code>.
	 *
	 * @param audioItem The <code>AudioItem</code>.
	 * @return The text string.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
	    // A null item, or one with neither title nor URI, leaves this empty; the result still
	    // passes through the listening_to format at the end.
	    String nowPlayingText = "";

	    if (audioItem != null) {
	        final String trackTitle = audioItem.getTitle();
	        // The title decides the layout: with a title, artist, album and year go in brackets
	        // after it; without one, only the URI is shown.
	        if ((trackTitle != null) && (trackTitle.length() > 0)) {
	            nowPlayingText = trackTitle;

	            // Append information about the current playing track.
                final String artist = audioItem.getArtist();
                final String album = audioItem.getAlbum();
                final String year = audioItem.getYear();
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);

                // Example: title "T", artist "A", album "B" and no year give "T (A, B)". Album "B"
                // alone gives "T (B)". With none of the three, no brackets are added.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // Append the track's URI when it is shown.
                if (audioItem.isUriShown()) {
                    // Here the text always holds the non-empty title, so a space always separates
                    // it from the URI.
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += audioItem.getUri();
                }
	        } else {
	            // Without a title the URI is shown on its own, even when showsUri() is false.
	            final String path = audioItem.getUri();
	            if (path != null && path.length() > 0) {
	                nowPlayingText = audioItem.getUri();
	            }
	        }
	    }

        // The text is wrapped by the listening_to resource, so the caller never gets the bare
        // nowPlayingText.
        return getString(R.string.listening_to, nowPlayingText);
	}


	/**
	 * Set the ringtone/alarm/notification sound for the selected track.
	 *
	 * @param position The position of the track within the list.
	 * @param type The <code>RingtoneManager</code> type constant.
	 * @see <code>RingtoneManager</code>
	 */
	private void setRingtone(final int position, final int type)
	{
	    // Ensure that the external storage device is available.
	    final String state = Environment.getExternalStorageState();
	    // Checks run in a fixed order: mounted storage, a playlist, a valid index, a non-live
	    // stream, then phone support for TYPE_RINGTONE. The first failure shows its own toast and
	    // nothing is sent to the service.
	    if (Environment.MEDIA_MOUNTED.equals(state))
	    {
            AudioItem audioItem = null;

            if (playlist != null)
            {
                // Get the selected track.
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null)
                {
                    // Don't try to set live streams as the ringtone/alarm/etc.
                    if (audioItem.getSource().isLiveStream())
                    {
                        Toast.makeText(Audio26665.this,
                                       this.getString(R.string.unable_to_set_live_stream,
                                                      this.getRingtoneTypeLabel(type)),
                                       Toast.LENGTH_LONG).show();
                    }

                    // Warn if attempting to set a ringtone on a non-phone device.
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Only TYPE_RINGTONE needs telephony; notification and alarm sounds still
                        // go to the service on devices without phone service.
                        Toast.makeText(Audio26665.this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }

                    // Attempt to set the sound.
                    else
                    {
                        // Start the intent service for setting the sound.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist's audio folder and the RingtoneManager type
                        // travel as extras, so the service needs no access to this activity's
                        // playlist.
                        intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio26665.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio26665.this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
	    }
	    else
	    {
	        // getRingtoneTypeLabel throws for any type other than alarm, notification or ringtone,
	        // so callers must pass one of those three constants.
	        Toast.makeText(Audio26665.this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                                   this.getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
	    }
	}

    /**
     * Ask the playlist manager service to load the saved playlist.
     *
     * @param maxAgeMillisecs The maximum age of the saved playlist.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        // savePlaylist and expandPlaylist use the same file name, so all three requests refer to
        // one saved file.
        final Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.action.LOAD",
                                         null,
                                         this,
                                         Audio26665_PlaylistManager.class);
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", "Audio26665_playlist.json");
        // Callers pass either 86400000 ms (24 hours) or 0; the manager service applies the limit.
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Notify the activity tracker.
        ActivityTracker.onBackPressed(this);

        super.onBackPressed();
    }

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View view) {
	    if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is handed this activity's list before Play, so Play always
                    // starts this list even if the service held another one.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    final Intent intent = new Intent(audioService.getPlayAction(), null, Audio26665.this, audioService.getClass());
                    // Without a playlist the service is asked for track 0.
                    intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }

            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio26665.this, audioService.getClass()));
                }
            }

            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio26665.this, audioService.getClass()));
                }
            }

            else if (viewId == R.id.prev) {
                // isPlaylistActive() is true only with a bound service, so audioService is
                // non-null here. When the service plays this list it moves the track itself;
                // otherwise only the local cursor moves and the rows are redrawn to show the new
                // current one.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio26665.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio26665.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio26665.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio26665.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (viewId == R.id.indicator_shuffle_box) {
                final PlaylistMode shuffleMode = this.getPlaylistMode();
                // Toggles between the two modes; any mode other than SEQUENTIAL switches to
                // SEQUENTIAL.
                if (shuffleMode == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }

                else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (viewId == R.id.indicator_repeat_box) {
                final RepeatMode repeatMode = this.getRepeatMode();
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
	    }
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
	    boolean result;

        final int itemId = item.getItemId();
        // An id of -1 carries no row and is left to the framework.
        if (itemId != -1)
        {
            // Compensate for lists with more entries than can be displayed on screen at one time.
            final int trueIndex = itemId + listOffset;

            // The group id selects the action. The item id is the row position stored by
            // onCreateContextMenu, and adding listOffset turns it into the playlist index.
            switch (item.getGroupId())
            {
                case 1:
                    // Set ringtone.
                    if (ringtoneAllowed)
                    {
                        setRingtone(trueIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    // Set notification sound.
                    if (notificationAllowed)
                    {
                        setRingtone(trueIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    // Set alarm sound.
                    if (alarmAllowed)
                    {
                        setRingtone(trueIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4: {
                    // Share.
                    if (shareAllowed) {
                        AudioItem audioItem = null;
                        Intent shareIntent = null;

                        // Build the text to send to the sharing activity.
                        if (playlist != null) {
                            // Get the selected track.
                            audioItem = playlist.getItem(trueIndex);
                            if (audioItem != null) {
                                // Build the string describing the selected track.
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                nowPlayingText = (nowPlayingText.length() == 0 ?
                                                this.getString(R.string.listening_to,
                                                ActionBarHelper.getAppName(this, themeId)) :
                                                nowPlayingText);

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(Audio26665.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio26665.this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }

                        // Fire the sharing Intent activity.
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }

				case 6: {
					if (playlist != null) {
	                    // Get the selected track.
	                    final AudioItem audioItem = playlist.getItem(trueIndex);
	                    if (audioItem != null) {
	                        audioItem.getSource().isLiveStream();
	                        trackInfoItem = audioItem;
	                        // The item is kept in trackInfoItem because the dialog callbacks read
	                        // it from there; onPrepareDialog for id 3 starts loading its metadata.
	                        showDialog(3);
	                    }
					}
					break;
				}

                case 11: {
                    // Download the track and play it once cached.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trueIndex);
                        if (audioItem != null) {
                            // Only downloadable items that are not live streams are cached; other
                            // items are ignored without a message.
                            if (audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
                                // A bound cache service is called directly. Otherwise the same
                                // request is sent as a DOWNLOAD intent, and startService starts
                                // the service to handle it.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.getUri(), false, true);
                                } else {
                                    final String fromUri = audioItem.getUri();

                                    // Build the intent.
                                    final Intent intent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null,
                                        Audio26665.this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", fromUri);
                                    // AUTOPLAY true here and false in group 12 is the only
                                    // difference between the two download options.
                                    intent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", true);

                                    // Get the service to start downloading the file.
                                    Audio26665.this.startService(intent);
                                }
                            }
                        }
                    }

                    break;
                }

                case 12: {

                    // Download the track without playing it.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trueIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.getUri(), false, false);
                                } else {
                                    final String fromUri = audioItem.getUri();

                                    // Build the intent.
                                    final Intent intent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD", null,
                                        Audio26665.this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", fromUri);
                                    intent.putExtra("fr.NortaLia.Quran.Audio.extra.AUTOPLAY", false);

                                    // Get the service to start downloading the file.
                                    Audio26665.this.startService(intent);
                                }
                            }
                        }
                    }

                    break;
                }

                case 13: {
                    // Stop caching the audio track.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(trueIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                }

                case 14: {
                    // Play the track.
                    playTrack(trueIndex);
                    break;
                }

                case 15: {
                    // Play the track.
                    playTrack(trueIndex);
                    break;
                }

                case 16: {
                    // Pause the selected track if it is currently playing.
                    if (audioService != null) {
                        if (playlist != null) {
                            // Acts only on the row that is current in the list the service is
                            // playing; other rows are ignored.
                            final boolean activeTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trueIndex));
                            if (activeTrackSelected) {
                                audioService.refresh();

                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getPauseAction(), null, Audio26665.this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                }

                case 17: {
                    // Stop the selected track if it is currently active.
                    if (audioService != null) {
                        if (playlist != null) {
                            final boolean activeTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trueIndex));
                            if (activeTrackSelected) {
                                audioService.refresh();

                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getStopAction(), null, Audio26665.this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                }

                case 18: {

                    // Delete the cached file, resetting playback first if the track is active.
                    if (audioService != null && playlist != null) {
                        boolean refreshContextMenuList;
                        // For the track the service is playing, playback is first taken back to
                        // position 0, and only then is the cache command sent.
                        final boolean activeTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trueIndex));
                        if (activeTrackSelected) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUri(trueIndex), 0);
                            }
                            refreshContextMenuList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(trueIndex), 0);
                            refreshContextMenuList = true;
                        } else {
                            refreshContextMenuList = false;
                        }

                        // The rows are redrawn only when a cache command was sent.
                        if (refreshContextMenuList) {
                            final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {

                    // Delete the cached file.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trueIndex);
                        if (audioItem != null) {

                            if (audioCacheService != null) {

                                // Post the delete command directly to the cache service.
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                // The cache service is not available, start it to process the delete.
                                final String fromUri = audioItem.getUri();

                                // Build the intent.
                                final Intent intent = new Intent("fr.NortaLia.Quran.Audio.AudioCache.action.DELETE", null,
                                    Audio26665.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.NortaLia.Quran.Audio.extra.FROM_URI", fromUri);

                                // Get the service to start deleting the file.
                                Audio26665.this.startService(intent);
                            }
                        }
                    }
                    break;
                }

				default:
				    // Unknown groups return the framework's result at once and skip the result =
				    // true below.
				    return super.onContextItemSelected(item);
			}

            result = true;
		} else {
		    result = super.onContextItemSelected(item);
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);        //  Set the layout.

        // Show the playback controls (which contain the track title).
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);

            // -1 is View.NO_ID, so the inflated root keeps the id from the music_controls layout
            // instead of taking a new one.
            stub.setInflatedId(-1);
            final View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
            else
            {
                final TextView descriptionField = (TextView)inflated.findViewById(R.id.track_title);
                if (descriptionField != null)
                {
                    try {
                        descriptionField.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Keep the default text color.
                    }
                }
            }
        }

        // Obtain control handles.
        if (playButton == null)
        {
            // Buttons are looked up only when not already held; updatePlayPauseButtons uses the
            // same lazy lookup.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        // Hook up indicator listeners.
        final View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicatorBox != null) {
            shuffleIndicatorBox.setOnClickListener(this);
        }
        final View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicatorBox != null) {
            repeatIndicatorBox.setOnClickListener(this);
        }

        // Select the correct ActionBar theme.
        if (themeId == -1) {
            // The theme is resolved once per instance; later calls keep the id already chosen.
            themeId = ActionBarHelper.getThemeId(this);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // Set up the "home" button.
            ActionBarHelper.setup(actionBar,
                            false,
                            themeHelper.shouldUseHomeAsUp(this, "classic"));

            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }


        final ListView listView = getListView();

        // Create the context menu(s).
        registerForContextMenu(listView);

        // Load the background image.
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio26665_background_image);
        }


        // Restore settings.
        boolean showTrackInfo = false;
        // These keys must match those written in onSaveInstanceState; a missing key yields false,
        // null or 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a track info request was in progress. This makes the
            // saved-playlist load below pass 0 instead of the one-day age limit.
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title shown before recreation until the service reports a new one.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingSelectionRestore = false;

        // Display the menu option to expand the playlist?
        if (!Audio26665_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is not already running, an expandable list is requested from the
            // manager. Any other list is built at once from the resource arrays.
            this.playlistIsExpandable = Playlist.isExpandable(this,
                                      R.array.Audio26665_track_types,
                                      R.array.Audio26665_track_files);

            // Load the playlist from the manifest.
            if (playlistIsExpandable) {

                // Show the refresh menu option.
                needRefreshAction = true;

                // Load the saved playlist, accepting any age while track information is shown.
                final long maxAgeMillisecs = (showingTrackInfo || showTrackInfo) ?
                    0 : 86400000L;

                // 86400000 ms is 24 hours.
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A fixed list is built synchronously with the stored shuffle and repeat modes, so
                // the adapter can be attached right away.
                playlist = (new PlaylistBuilder(this))
                                .setId("Audio26665/playlist_247539_62321_26665")
                                .setTracks(this,
                                    R.array.Audio26665_track_files,
                                    R.array.Audio26665_track_titles,
                                    R.array.Audio26665_track_descriptions,
                                    R.array.Audio26665_track_types)
                                    .setSource(PlaylistSource.AUTOMATIC)
                                    .setPlaylistMode(this.getPlaylistMode())
                                    .setRepeatMode(this.getRepeatMode())
                                .setOwner(this.getClass().getName())
                                .build();

                refreshListAdapter(listView);
            }
        } else {
            // While the manager is running, its receiver delivers the list, so only the flags are
            // set here. They are set only on a fresh start, because after recreation they were
            // restored from the saved state.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                                    R.array.Audio26665_track_types,
                                    R.array.Audio26665_track_files);

                this.needRefreshAction = this.playlistIsExpandable;
            }

            // Service is busy expanding or saving a playlist.
            if (Audio26665_PlaylistManager.isExpanding(this)) {
                // Called before the options menu exists, this only records the request; see
                // showProgress.
                showProgress();
            }
        }

        // Route incoming volume change requests to the "music" stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Notify the activity tracker.
        ActivityTracker.onCreate(this);

        ActivityHelper.setup(this);

        // Get current display rotation.
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, view, menuInfo);

        // Set the context menu header.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The row position becomes the item id, and onContextItemSelected adds listOffset again,
        // so both sides must use the same offset.
        final int index = info.position + listOffset;
        // Without a playlist, or for a row outside it, no items are added beyond what the
        // superclass added.
        if (playlist != null) {

            // Ensure that the current track is within bounds.
            if (playlist.isValidIndex(index)) {

                // Get the selected track.
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.getTitle());

                    // Set the "track info" context menu option.
                    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Set context menu.
                if (ringtoneAllowed && hasPhoneService()) {
                    // These are separate if statements, not an else chain, so every allowed option
                    // is added. The ringtone option is offered only on devices with phone service.
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                } if (notificationAllowed) {
                    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
                } if (alarmAllowed) {
                    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
                } if (shareAllowed) {
                    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

	/* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // Dialog ids used here: 0 is the about dialog, 2 the track information, and 3 the progress
        // shown while information loads. onPrepareDialog fills ids 2 and 3.
        Dialog dialog = null;
        switch (id) {

            case 0:
                // Create the about dialog.
                dialog = AboutDialogs.createAboutDialog(this);
                break;

            case 2:
                // Create dialog to show track information.
                final LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder trackInfoDialog = new AlertDialog.Builder(this);
                trackInfoDialog.setTitle(R.string.track_info_dialog_title);
                trackInfoDialog.setView(trackInfoView);

                trackInfoDialog.setPositiveButton(android.R.string.ok,
                                                new ClearFlagOnClickListenerAlt(this));
                trackInfoDialog.setOnCancelListener(new PlaybackCancelListenerAlt(this));

                dialog = trackInfoDialog.create();
                break;

            case 3: {
                final ProgressDialog progressDialogPreparing = new ProgressDialog(this);
                progressDialogPreparing.setMessage(getString(R.string.getting_track_info));
                progressDialogPreparing.setIndeterminate(true);

                // Cancel the async task if the back button is pressed.
                progressDialogPreparing.setOnCancelListener(new CancelTaskOnCancelListenerAlt(this));

                // Save new dialog.
                dialog = progressDialogPreparing;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                final ShareActionProvider actionProvider = (ShareActionProvider)actionItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built when the menu is created, so it describes the
                    // track playing at that moment.
                    actionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // Show the refresh menu option?
        if (needRefreshAction) {
            // Held so showProgress and hideProgress can swap the item's action view.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Show progress indicator?
            if (startProgressWhenReady) {
                // A progress request made before the menu existed is applied now.
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            // With no refresh item, later showProgress calls only record the request.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		// Notify the activity tracker.
	    ActivityTracker.onDestroy(this);

		super.onDestroy();

		// The blinking time label stops with the screen.
		if (progressTicker != null) {
			progressTicker.stopBlinking();
		}

		final AudioService audioService = this.audioService;

        // Clean up tasks.
        if (trackInfoTask != null) {
            // The pending metadata task is cancelled and dropped together with the item it was
            // loading.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        // Clean up.
		this.audioService = null;

		if (backgroundImage != null) {
		    backgroundImage.setImageDrawable(null);
		    backgroundImage.setBackgroundDrawable(null);
		    backgroundImage = null;
		}
	}

    /* (non-Javadoc)
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {

        // Set the playlist to play the selected track and start playing it.
        final int itemIndex = position + listOffset;
        // position is relative to the view; adding listOffset gives the playlist index, and a
        // negative result is ignored.
        if (itemIndex >= 0) {
            playTrack(itemIndex);
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean consumed = false;

        final int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.goto_current_track:
                if (playlist != null) {
                    final AudioService audioService = this.audioService;
                }

                Toast.makeText(Audio26665.this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();

                consumed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists; otherwise the item
                // falls through to ActionBarHelper and the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.share:
                startActivity(buildShareIntent());

                consumed = true;
                break;

            case R.id.refresh:
                    // The scroll position is saved first so refreshListAdapter can restore it when
                    // the expanded list arrives.
                    saveListPosition();

                    expandPlaylist();

                    consumed = true;
                    break;

            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, Audio26665.this, this.audioService.getClass()));
                }
                consumed = true;
                break;

        }

        // If not consumed then try the options menu.
        return (consumed || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item));
    }

    /* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {

		// Notify the activity tracker.
	    ActivityTracker.onPause(this);

		super.onPause();

        // Saved on every pause so refreshListAdapter can restore the scroll position after the
        // list is rebuilt.
        saveListPosition();

        // Cleared on every pause; onRetainNonConfigurationInstance sets it again when the activity
        // is recreated for a configuration change.
        retainingConfiguration = false;
	}


    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Fill in the track information dialog.
        if (id == 2) {
            // The fields come from the trackInfo* strings, which survive recreation through the
            // saved state. A null or empty value hides its heading, separator and text.
            if ((showingTrackInfo) && (trackInfoView != null)) {

                // Set the title field.
                final TextView nameText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (nameText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        nameText.setText(trackInfoTitle);
                    } else {
                        nameText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set the artist name.
                final View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                final View artistSeparator = (View) trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistSeparator != null) artistSeparator.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // Set the album.
                final View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                final View albumSeparator = (View) trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumSeparator != null) albumSeparator.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumSeparator != null) albumSeparator.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }


                // Set the year.
                final View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                final View yearSeparator = (View) trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearSeparator != null) yearSeparator.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearSeparator != null) yearSeparator.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                // Set the shoutcast description.
                final View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastSeparator = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                // Set the description.
                final View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                final View descriptionSeparator = (View) trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll to the last scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after this method returns, once the text is set,
                            // and restores trackInfoScrollY from the saved state.
                            scrollView.post(new ScrollToPositionRunnableAlt(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {

            // Start loading track information.
            final AudioItem audioItem = trackInfoItem;
            // Id 3 starts a background load for trackInfoItem; without an item, an error runnable
            // is posted instead.
            if (audioItem != null) {

                // Live streams are queried by their URI.
                if (audioItem.getSource().isLiveStream()) {
                    trackInfoItem = audioItem;
                    final StreamMetadataCallback2 callback = new StreamMetadataCallback2(this, audioItem);

                    final RemoteInfoTask task = new RemoteInfoTask(callback);
                    // The task is stored before execute so onDestroy can cancel it.
                    this.trackInfoTask = task;
                    task.execute(new String[] { audioItem.getUri() });
                } else {
                    trackInfoItem = audioItem;
                    final TrackInfoCallbackAlt callback = new TrackInfoCallbackAlt(this, audioItem);

                    // Read the metadata from the asset file, or from the track's URI otherwise.
                    if (audioItem.isAsset()) {
                        final MetadataLoadTask task = new MetadataLoadTask(callback);
                        this.trackInfoTask = task;

                        // Build the asset path of the track.
                        String trackPathId = audioItem.getUri();
                        // Needs a non-null playlist. Example: folder "audio" and URI "track1.mp3"
                        // open the asset "audio/track1.mp3"; with no folder, the URI alone is the
                        // asset path.
                        final String audioFolder = playlist != null ? playlist.getFolder() : null;
                        if ((audioFolder != null) && (!"".equals(audioFolder))) {
                            trackPathId = audioFolder + "/" + trackPathId;
                        }

                        // Attempt to open the asset file.
                        try {
                            final AssetFileDescriptor audioFile = this.getAssets().openFd(trackPathId);

                            task.execute(new AssetFileDescriptor[] { audioFile });
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Both fields are cleared so nothing treats the failed load as
                            // pending. The empty result is posted so it runs after this method
                            // returns.
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;

                            final Handler handler = this.handler;
                            if (handler != null) {
                                handler.post(new EmptyTrackInfoUpdateAlt(this, audioItem));
                            }
                        }
                    } else {
                        final MetadataLoader task = new MetadataLoader(callback);
                        this.trackInfoTask = task;

                        task.execute(new String[] { audioItem.getUri() });
                    }
                }
            } else {
                final Handler handler = this.handler;
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnableAlt(this));
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            final SubMenu optionsMenu = shuffleModeMenu.getSubMenu();
            if (optionsMenu != null) {
                int optionMenuId = 0;
                final PlaylistMode shuffleMode = this.getPlaylistMode();
                // The checked item reflects the mode stored in preferences, which getPlaylistMode
                // reads before the playlist's own field.
                if (shuffleMode == PlaylistMode.SEQUENTIAL) {
                    optionMenuId = R.id.shuffle_mode_off;
                } else {
                    optionMenuId = R.id.shuffle_mode_on;
                }

                final MenuItem optionMenu = optionsMenu.findItem(optionMenuId);
                if (optionMenu != null) {
                    optionMenu.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            final SubMenu optionsMenu = repeatModeMenu.getSubMenu();
            if (optionsMenu != null) {
                int optionMenuId = 0;
                final RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        optionMenuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        optionMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        optionMenuId = R.id.repeat_mode_all;
                        break;

                    default:
                        optionMenuId = R.id.repeat_mode_off;
                    break;
                }

                final MenuItem optionMenu = optionsMenu.findItem(optionMenuId);
                if (optionMenu != null) {
                    optionMenu.setChecked(true);
                }
            }
        }

        // Now actually prepare the options menu.
        return super.onPrepareOptionsMenu(menu);
    }


	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists depend on the manager; fixed lists built in onCreate need no
        // reload.
        if (playlistIsExpandable) {
            // Notify the activity tracker.
            ActivityTracker.onRestart();

            // Expand or reload the playlist depending on the manager's status.
            final PlaylistStatus status = Audio26665_PlaylistManager.readStatus(this);

            // An expanded list is expanded again, and a saved one is reloaded with a one-day age
            // limit. Other statuses leave the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Kept until onResume, where it is applied to the list once and cleared.
        this.listState = savedInstanceState.getParcelable("listState");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            // Cleared so later resumes do not jump back to this position.
            listState = null;
        }

        // Notify the activity tracker.
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detect if this activity is being stopped due to the display going
        // into horizontal or vertical alignment.
        retainingConfiguration = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Also kept in the field, so onResume applies it if the activity resumes without being
        // recreated.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Written only while an item is pending; onCreate treats its presence as a track info
        // request to resume.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position of track information view.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Read only while the dialog view exists; otherwise no scroll key is written and
                // onCreate falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save information displayed in the options menu.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save whether the playlist is expandable or not.
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // Save the status text.
        outState.putString("StatusText", statusText);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
	@Override
	protected void onStart() {

		super.onStart();

		// Notify the activity tracker.
	    ActivityTracker.onStart(this);

        // Set the ActionBar background.
        ActionBarHelper.updateTheme(getSupportActionBar(), themeId);

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!serviceConnected && !bindRequested) {
			// Set before bindService so a second onStart does not bind again before
			// serviceConnected is set.
			bindRequested = true;

            // Start up the local service if it isn't currently running.
            final Intent intent = new Intent("fr.NortaLia.Quran.Audio.audio.action.START", null, Audio26665.this, AudioService.class);
            // PLAYER_TYPE 0 matches the value sent with Play in onClick.
            intent.putExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceConnected) {
			bindService(new Intent(Audio26665.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is registered only when its field is null. onStop unregisters it and
        // clears the field, keeping registrations paired.
        if (audioServiceReceiver == null) {
			// Register receiver for state changes from Audio Service.
			final IntentFilter serviceFilter = new IntentFilter("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED");
			serviceFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("fr.NortaLia.Quran.Audio.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new Audio26665$AudioServiceReceiver(this);
        	if (audioServiceReceiver != null) {
        		registerReceiver(audioServiceReceiver, serviceFilter);
        	}
        }

        if (setRingtoneReceiver == null) {
            // Register receiver for ringtone manager.
            final IntentFilter ringtoneFilter = new IntentFilter(
                "fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio26665$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register receiver for playlist manager.
            final IntentFilter playlistFilter = new IntentFilter(
                "fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio26665$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Update the play/pause button depending on the state of the service.
        updatePlaybackUi();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {

        super.onStop();

        if (playlistIsExpandable) {
            // No second save request is sent while the manager is still saving.
            if (!Audio26665_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // bindRequested is reset together with serviceConnected so the next onStart binds again.
        if (serviceConnected) {
        	unbindService(audioServiceConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        if (cacheServiceConnected) {
            unbindService(cacheServiceConnection);
            cacheServiceConnected = false;
        }

        // Unregister any receivers.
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

        // Clean up.
        trackTitleView = null;
        // Cleared so the views are looked up again after a restart. The receivers check seekBar
        // for null before using it.
        seekBar = null;

        // Also clears startProgressWhenReady, so a stopped activity does not show progress when it
        // returns.
        hideProgress();

		// Notify the activity tracker.
	    ActivityTracker.onStop(this);
	}

	@Override
    protected void onUserLeaveHint() {

        AudioService audioService = this.audioService;
    }

    /**
	 * Attach the list adapter for the current playlist, or update the existing one.
	 */
    void refreshListAdapter(final ListView listView) {

        if (listView != null) {

            final ListAdapter adapter = (ListAdapter)getListAdapter();

            // The first call creates the adapter; later calls point the same adapter at the new
            // list. Any adapter set on this list must therefore be a PlaylistAdapter.
            if (adapter == null) {

                // Set the adapter to display the playlist.
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio26665));

            } else {
                final PlaylistAdapter audioAdapter = (PlaylistAdapter)adapter;
                if (audioAdapter != null) {

                    // Point the adapter to the current playlist.
                    audioAdapter.setPlaylist(playlist);
                }
            }

            // Reapplies the position written by saveListPosition; with nothing stored it scrolls
            // to the top (index 0, offset 0).
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                final int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, top);
            }

            // Cleared only when both the playlist and the service exist; otherwise the request is
            // left for a later call.
            if (pendingSelectionRestore) {
                if ((playlist != null) && (audioService != null)) {
                    final boolean activeTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Start the first track if the service asks for auto-play, or is stopped on another playlist.
                    if ((audioService.shouldAutoPlay()) ||
                            (audioService.isStopped() && !activeTrackSelected)) {
                        // Starts track 0 when the service is idle or busy with another list; a
                        // service already on this list keeps playing.
                        playTrack(0);
                    }

                    // Clear the flag.
                    pendingSelectionRestore = false;
                }
            }
        }
    }

    /**
	 * Merge the new playlist with the playlist of the audio service.
	 */
    static void mergePlaylist(final Audio26665 audioActivity, final Playlist newPlaylist) {

        // Without a bound service or a new list nothing changes. If the service holds no list, the
        // new one is simply handed over.
        if ((audioActivity.audioService != null) && (newPlaylist != null)) {
            Playlist playlist = audioActivity.audioService.getPlaylist();
            if (playlist != null) {

                Playlist.isDebugEnabled();

                // Merge the new playlist with the previous one.
                if (!playlist.isIdentical(audioActivity.playlist)) {
                    // Callers assign the new list to activity.playlist first, so the check above
                    // compares the service list with the new list. A different list makes the
                    // method return, and the service keeps what it plays.
                    if (playlist.isSamePlaylist(newPlaylist)) {

                        int oldTrackIndex = playlist.getCurrentIndex();
                        // The service list's index is kept only while it still points at the item
                        // being played. Otherwise the item is searched for in the new list, first
                        // as an item and then by URI.
                        if ((oldTrackIndex == -1) ||
                                (AudioItem.isSameItem(playlist.getItem(oldTrackIndex), audioActivity.audioService.getCurrentItem()) == false)) {

                            oldTrackIndex = -1;

                            final AudioItem currentAudioItem = audioActivity.audioService.getCurrentItem();
                            if (currentAudioItem != null) {
                                oldTrackIndex = newPlaylist.indexOf(currentAudioItem);
                                if (oldTrackIndex == -1) {
                                    oldTrackIndex = newPlaylist.indexOfUri(currentAudioItem.getUri());
                                }
                            }
                        }

                        // Select the old track.
                        if (newPlaylist.isValidIndex(oldTrackIndex)) {
                            // Example: the service plays the item at index 3, and the new list
                            // holds it at index 5, so index 5 becomes current. No match leaves -1,
                            // which isValidIndex rejects.
                            newPlaylist.setCurrentIndex(oldTrackIndex);
                        }
                    } else {
                        return;
                    }
                }

                // Synchronize the player state.
                newPlaylist.setPlayerState(audioActivity.audioService.getState());
            }

            // Hand the playlist to the audio service.
            audioActivity.audioService.setPlaylist(newPlaylist);
            // The player state was copied onto the new list first, so the list handed over matches
            // what the service is doing.
            audioActivity.audioService.refresh();
        }
    }

    /**
     * Update the indicator.
     *
     * @param playlistMode The <code>PlaylistMode</code>.
     */
    void updateShuffleIndicator(final PlaylistMode playlistMode) {

        // Set the shuffle indicator.
        final ImageView shuffler = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffler != null) {
            switch (playlistMode) {
                case SHUFFLE:
                    shuffler.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;

                case SEQUENTIAL:
                    shuffler.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;

                default:
                    shuffler.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Set the shuffle mode on the playlists, update the indicator and save the mode.
     *
     * @param shuffleMode The <code>PlaylistMode</code>.
     * @param toastText The message to show, if any.
     */
    private void setShuffleMode(final PlaylistMode shuffleMode, final String toastText) {

        // Update the activity's playlist.
        if (playlist != null) {
            // The activity list always takes the new mode, and it is reshuffled each time SHUFFLE
            // is chosen.
            playlist.setPlaylistMode(shuffleMode);

            // Reshuffle the playlist.
            if (shuffleMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the shuffle mode of the audio service's playlist.
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlaylistMode(shuffleMode);

            // Reshuffle the playlist.
            if (shuffleMode == PlaylistMode.SHUFFLE) {
                // The service list is not shuffled again when it already has the same order as the
                // activity list.
                if (playlist == null || audioServicePlaylist.hasSameOrder(playlist) == false) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences preferences = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name. getPlaylistMode reads it back with valueOf, so renaming
                // a constant breaks stored values.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Update the indicator.
     *
     * @param repeatMode The <code>RepeatMode</code>.
     */
    void updateRepeatIndicator(final RepeatMode repeatMode) {

        // Set the repeat indicator.
        final ImageView repeater = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeater != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeater.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;

                case ONE_TRACK:
                    repeater.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;

                case OFF:
                    repeater.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                default:
                    repeater.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Set the repeat mode on the audio service and the playlist, update the indicator and save the mode.
     *
     * @param repeatMode The <code>RepeatMode</code>.
     * @param toastText The message to show, if any.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String toastText) {

        // Update the audio service's repeat mode.
        if (audioService != null) {
            // The service, the playlist and the stored preference all take the mode; getRepeatMode
            // reads it back from preferences first.
            audioService.setRepeatMode(repeatMode);
        }

        // Update the playlist.
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        // Update the UI.
        updateRepeatIndicator(repeatMode);

        final SharedPreferences preferences = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Show a toast message.
     */
    private void showToast(final String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            // One Toast is reused, so a new message replaces the one on screen instead of queueing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Update the status of the play/pause buttons after either pausing or playing a track.
     * @param isPlaying True if the player is playing and false otherwise.
     */
    void updatePlayPauseButtons(final boolean isPlaying) {

        // Show the pause button only while this playlist is playing.
        final boolean showPauseButton = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // Exactly one of the two buttons is visible; while another list plays, Play is shown.
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the cached file for the given URI exists.
     */
    boolean isTrackCached(final String uri) {
        // False without a bound cache service or with a null or empty URI; getCachedFilePath is
        // called only after those checks.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Play a track.
     *
     * @param index The index of the track within the set.
     */
    void playTrack(final int index) {

        // Set the track within the playlist.
        if (playlist != null) {
            // The index is used both in the playlist and in the adapter, so adapter positions must
            // match playlist indexes, and the adapter must already be set.
            playlist.setCurrentIndex(index);
        }

        // Get the selected track.
        final AudioItem audioItem = (AudioItem) this.getListAdapter().getItem(index);
        // Without a bound service nothing is sent, although the playlist's current index has
        // already moved.
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio26665.this,
                    audioService.getClass());

            intent.putExtra("fr.NortaLia.Quran.Audio.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is looked up again on the next update.
            trackTitleView = null;

            // Bind to the service if not connected yet.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // With trackTitleView cleared above, updatePlaybackUi takes the title from the
                // service.
                updatePlaybackUi();
            }
        }
    }

    /**
     * Set the text displayed for the total track time.
     */
    private void setTotalTimeText(final String totalTimeString) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotal != null) {
            timeTotal.setText(totalTimeString);
        }
    }

    /**
     * Returns the name of a type of ringtone.
     * @param ringtoneType The type of ringtone.
     * @return The name of the ringtone.
     * @see <code>RingtoneManager</code>
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                // Reached only for a type other than the three RingtoneManager constants used in
                // this class.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Set the text displayed for the track time elapsed.
     */
    void setCurrentTimeText(final String currentTimeString)
    {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(currentTimeString);
        }
    }

    /**
     * Set the text displayed for the status text.
     */
    final void setTrackTitle(final String status) {
        // statusText is saved in onSaveInstanceState and compared by the receiver, so it is
        // updated even when the view is missing.
        this.statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    final void expandPlaylist() {

        // Try to start the service.
        final Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.action.EXPAND",
                                    null,
                                    getApplicationContext(),
                                    Audio26665_PlaylistManager.class);

        // The list is built without tracks; the resource array ids that describe them travel in
        // the intent instead.
        final Playlist playlist = (new PlaylistBuilder(this))
            .setId("Audio26665/playlist_247539_62321_26665")
            .setSource(PlaylistSource.AUTOMATIC)
            .setPlaylistMode(this.getPlaylistMode())
            .setRepeatMode(this.getRepeatMode())
            .setOwner(this.getClass().getName())
            .build();

        if (playlist != null)
        {
            // The list reaches the manager through its static setter rather than through the
            // intent.
            Audio26665_PlaylistManager.setCurrentPlaylist(playlist);

            // Set fields needed to create the playlist from the manifest.
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio26665_track_files);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Audio26665_track_titles);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio26665_track_descriptions);
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio26665_track_types);

            // Set the file name of the expanded arrays and indicate that it should be saved after expanding.
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME",
                            "Audio26665_playlist.json");
            intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            true);

            startService(intent);

            // The indicator stays until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
            // status hides it.
            showProgress();
        }
        else
        {
            Toast.makeText(Audio26665.this,
                R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show();

            // Show the current list.
            refreshListAdapter(getListView());
        }
    }

    /**
     * Returns the repeat mode.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        // Repeat mode is stored in shared preferences.
        final SharedPreferences preferences = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to OFF when nothing is stored. A stored name that matches no constant makes
            // valueOf throw IllegalArgumentException.
            final String repeatModeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }

        // Repeat mode isn't stored in shared preferences - use the playlist's repeat mode.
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
     * Returns the shuffle mode.
     */
    final PlaylistMode getPlaylistMode() {

        PlaylistMode playlistMode = null;

        // Playlist mode is stored in shared preferences.
        final SharedPreferences preferences = getSharedPreferences("fr.NortaLia.Quran.Audio.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to SEQUENTIAL when nothing is stored. A stored name that matches no
            // constant makes valueOf throw IllegalArgumentException.
            final String shuffleModeName = preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            playlistMode = PlaylistMode.valueOf(shuffleModeName);
        }

        // Shuffle mode isn't stored in shared preferences - use the playlist's shuffle mode.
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
     * Save the list position.
     */
    private void saveListPosition() {

        final int index = getListView().getFirstVisiblePosition();

        final View v = getListView().getChildAt(0);
        // top is the first row's pixel offset, negative when the row is partly scrolled off.
        // Example: row 12 with top -30 is restored by setSelectionFromTop(12, -30).
        final int top = (v == null) ? 0 : v.getTop();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                final Playlist playlist = this.playlist;
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // Commit the edits.
                editor.commit();
            }
        }
    }

    /**
     * Returns true if the current playlist is active.
     */
    final boolean isPlaylistActive() {

        boolean active = false;

        if (audioService != null && playlist != null) {
            // Compares this activity's list with the service's; false without a bound service or a
            // playlist.
            active = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return active;
    }

    /**
	 * Returns true if the device has phone service.
	 */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        return (telephonyService == null ||
                telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
	 * Constructs the Intent used to share the current track.
	 */
    private Intent buildShareIntent() {
        String trackTitle = "";
        // While the service has a prepared track, its text is used unless it is the no_track
        // placeholder. Otherwise the playlist's current item is described.
        if (audioService != null && audioService.hasTrack()) {
            // Build the share text from the now playing text.
            final String nowPlayingText = audioService.getNowPlayingText();
            if ((nowPlayingText != null) &&
                    (nowPlayingText.length() > 0) &&
                    !nowPlayingText.equals(getString(R.string.no_track))) {
                trackTitle = getString(R.string.listening_to, nowPlayingText);
            }

            // Append the URI of the current track when it is shown.
            final AudioItem currentItem = audioService.getCurrentItem();
            // The URI is appended even when the now-playing text was skipped, which gives the URI
            // alone.
            if (currentItem != null && currentItem.isUriShown()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }

                trackTitle += currentItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Build the "Listening to" text.
            trackTitle = buildNowPlayingText(playlist.getCurrentItem());
        }

        // With no track text, the share names the app as what is being listened to.
        trackTitle = (trackTitle.length() == 0 ? this.getString(R.string.listening_to,
                                                                ActionBarHelper.getAppName(this, themeId)) : trackTitle);

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);

        return shareIntent;
    }

    /**
     * Displays a progress indicator in the ActionBar.
     */
    private void showProgress() {
        // Before onCreateOptionsMenu sets refreshMenuItem, the request is only recorded;
        // onCreateOptionsMenu applies it later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides the progress indicator in the ActionBar.
     */
    final void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        // Also drops a request still waiting for the menu.
        startProgressWhenReady = false;
    }

	/** The screen's option flag, handed to the playback service on connect. */
	static boolean isContinuousPlay() {
		return continuousPlay;
	}

	static boolean getContinuousPlay() {
		return continuousPlay;
	}

	/** On connect to a paused service, the time label blinks as it does after a pause. */
	static void showPausedState(final Audio26665 activity) {
		if (activity.progressTicker != null && activity.timeCurrent != null) {
			activity.progressTicker.startBlinking();
			activity.timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	void startPendingSync() {
		refreshListAdapter(getListView());
	}

	/** Puts the list back at the first row and offset that the last pause stored. */
	void restoreScrollPosition() {
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		getListView().setSelectionFromTop(preferences.getInt("listIndex", 0), preferences.getInt("listTop", 0));
	}

	/**
	 * After every connect: the indicators and buttons show the stored modes and the player state,
	 * and a cache pass brings the rows' cache states up to date.
	 */
	void onServiceReady() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
		updatePlayPauseButtons(audioService.isPlaying());
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
		}
		cacheRefreshTask = new CacheStateRefreshTaskAlt();
		cacheRefreshTask.audio = this;
		cacheRefreshTask.execute();
	}

	static void onCacheDisconnected(final Audio26665 activity) {
		activity.audioCacheService = null;
	}

	void clearTrackInfoItem() {
		trackInfoItem = null;
	}

	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	final void updatePlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only while the service plays this activity's list. For another list the bar
            // stays disabled and the buttons are left as they are.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Sync up the UI with the track state.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Synchronize the progress bar and playback position.
                    final int position = audioService.getPosition();
                    // -1 means no position is known, so the bar and the label fall back to zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Synchronize the track length.
                    final int trackLength = audioService.getDuration();
                    if (trackLength != -1) {
                        setTotalTimeText(TimeFormatter.format(trackLength));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Schedule a progress update while playing.
                    if (audioService.isPlaying()) {
                        // progressRunnable runs one second (1000 ms) later, and is scheduled only
                        // while playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Listen for seek bar changes.
                seekBar.setOnSeekBarChangeListener(new ProgressSeekListenerAlt(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

	final void savePlaylist()
	{
        // Ask the playlist manager service to save the playlist.
        final Intent intent = new Intent("fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.action.SAVE",
                                         null,
                                         this,
                                         Audio26665_PlaylistManager.class);

        // Same file name as loadPlaylist and expandPlaylist. The list itself reaches the manager
        // through its static setter, not through the intent.
        intent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME",
                        "Audio26665_playlist.json");

        // Assign the playlist to save
        Audio26665_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the service.
        startService(intent);
	}
}
