/*
 * Runs an audio playlist screen. It builds or loads the track list, binds to a playback service
 * and a cache service, and mirrors their state in the seek bar, time labels, play and pause
 * buttons, mode icons and list rows. Commands reach the playback service as intents started on it,
 * along with direct calls on the bound object. State flows back through local broadcasts, which
 * are received only between onStart and onStop. An expandable list is loaded, expanded and saved
 * by the playlist manager service, whose broadcasts swap in a new list and hand it to the playback
 * service. The playlist and audioService fields are read by most methods and may be null, so each
 * use checks them.
 */
package com.meltevex.nocopyrightsounds;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity: shows the playlist, the playback controls and the track context menu,
 * and talks to {@link AudioService} and {@link AudioCacheService}.
 */
public class Audio416731 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Managed dialog ids for showDialog. onCreateDialog builds each dialog, and onPrepareDialog
     * fills the info dialog from the trackInfo fields each time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this progress dialog is what starts the info load: onPrepareDialog reads pendingItem
     * and picks a background task. So pendingItem has to be set before showDialog is called with
     * this id.
     */
    static final int DIALOG_PROGRESS = 3;
    /** Context menu groups; the ringtone, notification and alarm groups double as permission request codes. */
    static final int OPTIONS_GROUP_RINGTONE = 1;
    static final int OPTIONS_GROUP_NOTIFICATION = 2;
    static final int OPTIONS_GROUP_ALARM = 3;
    static final int OPTIONS_GROUP_SHARE = 4;
    static final int OPTIONS_GROUP_TRACK_INFO = 6;
    /**
     * onContextItemSelected dispatches on these group ids, while the menu item id carries the row
     * position. One group constant therefore serves every row of the list.
     */
    static final int OPTIONS_GROUP_DOWNLOAD = 11;
    static final int OPTIONS_GROUP_QUEUE = 12;
    static final int OPTIONS_GROUP_CANCEL_DOWNLOAD = 13;
    static final int OPTIONS_GROUP_PLAY = 14;
    static final int OPTIONS_GROUP_STREAM = 15;
    static final int OPTIONS_GROUP_PAUSE = 16;
    static final int OPTIONS_GROUP_STOP = 17;
    static final int OPTIONS_GROUP_RESET = 18;
    static final int OPTIONS_GROUP_DELETE_FILE = 19;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is
     * distinct from the values 1 to 3 that double as storage-permission request codes.
     */
    static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Keys in the activity's own preferences from getPreferences, written by savePlaylistState:
     * the name of the playlist's playback state and its current index.
     */
    private final static String PLAYLIST_STATE = "playerState";
    private final static String CURRENT_LIST_INDEX = "currentTrack";
    /**
     * Keys in the shared playback preferences from getPlaybackPrefs, holding enum names.
     * getRepeatMode and getShuffleMode parse them back with valueOf, so a stored string must be a
     * constant name of RepeatMode or ShuffleMode.
     */
    private final static String REPEAT_MODE = "REPEAT_MODE";
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    /** used to save the current list position so it can be restored for the list view. */
    private final static String LIST_INDEX = "listIndex";

    /**
     * Static, so every instance of this screen shares one reachability object; isParentReachable
     * queries it with the current activity.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. It is null until
     * the first connection, so every caller checks it.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with the local
     * broadcast manager. onStart registers when the field is null, and onStop unregisters and
     * nulls it, so repeated onStart calls do not register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in the cache connection's onServiceConnected and cleared on disconnect or in onStop.
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * A new task is started on every cache connection and cancelled in onStop. It reads this
     * activity's fields from its background thread.
     */
    private CacheStateSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills its views, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts and scroll offset of the info dialog, written by showTrackInfo. They are round-tripped
     * through the instance state so the dialog shows the same content after the screen is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** if non-null, this holds the item whose info is being retrieved for display to the user */
    AudioItem pendingItem;
    /** if non-null, this holds the running task */
    AsyncTask<?, ?, ?> infoTask;
    /**
     * URI compared by isNewTrackInfo: a live stream whose URI equals it skips the HTML load and
     * shows empty stream info. Declared volatile so a write on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable list. Such a list is loaded from and
     * saved to its JSON file by the playlist manager, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played as soon as both the service and the playlist exist.
     * onServiceConnected and refreshPlaylistView consume the flag and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity retains its non-configuration instance during a configuration change,
     * and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item found in onCreateOptionsMenu. It is null when the menu is not built yet
     * or the action was removed, and the refresh animation methods check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the menu existed; onCreateOptionsMenu
     * starts the progress view when this is set. The flag is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is set for expandable lists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /** used to see if track info dialog is supposed to be displayed to restore it upon rotating */
    boolean showingTrackInfo;
    /**
     * The list shown on this screen. It is replaced by playlist manager broadcasts, or by the
     * service's own instance when that one matches.
     */
    private Playlist playlist;
    private AsyncLoader cacheLoader;
    /**
     * Views found lazily by updatePlaybackUi and the text helpers. onStop clears seekBar and
     * trackTitleView so they are looked up again on the next update.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the color has not been read yet. onCreate fills it from AppHelper, and both share
     * texts pass it when they fetch the app name.
     */
    int accentColor = -1;
    /**
     * Action (context menu group 1, 2 or 3) and row position waiting on a permission; -1 means
     * none. They survive the rationale dialog, the system prompt and the write-settings screen,
     * and are reset once the action runs or is declined.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionArg = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One reused toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast mToast = null;
    /**
     * Colors for the controls: normalColor for buttons and texts, tintColor for inactive mode
     * indicators. applyColors overwrites both from the theme or the toolbar swatch.
     */
    private int normalColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound follows the connection callbacks, while bindRequested is set as soon as
     * bindService is called. onStart binds only when both are false. onStop unbinds when either is
     * true, since a bind that has not connected yet still has to be released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the ringtone, notification, alarm and share entries of the track menu, and the share
     * action of the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the current-time label takes on the next blink tick; it is flipped after each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts onto the thread that created it. showTrackInfo uses
     * it to move dialog work there from background callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; it stays -1 if no display is available.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on first creation; -1 means none. It is played and
     * reset once the service and the playlist both exist.
     */
    private int autoPlayIndex = -1;

    /**
     * Connection to the playback service. On connect it lines up the activity's list with the
     * service's, then starts any pending auto-play track.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binderObject) {
            // The binder carries the service through service, which can come back null. Every
            // use below checks audioService again for that reason.
            audioService = (AudioService) ((ServiceBinder) binderObject).service.get();
            serviceBound = true;
            // Refreshes the controls before the playlist sync below, so isPlayingThisPlaylist
            // still compares the activity's own list here.
            updatePlaybackUi();
            // Resumes the blinking time when the service is paused on this list, as after the
            // screen is recreated during a pause.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service list counts as none. A non-empty list that does not
                // match is left alone, and the activity keeps its own list without handing it
                // over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // On a match the activity adopts the service's instance, so both work on one
                    // object and the rows show the index and state that are playing. The adapter
                    // gets the same object.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no playlist yet, so it takes the one of this activity
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launching intent wins over autoPlayPending. Both are
                // cleared here, so refreshPlaylistView does not start playback a second time.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons come from the stored modes, not from the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Each connection sets the cache file names on the service
     * and starts a sync task that reconciles cache states with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binderObject) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binderObject).service.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio416731_cache.dat");
            // The task starts only after both file calls, since it reads cache entries through the
            // service. Its activity field must be set before execute.
            cacheSyncTask = new CacheStateSyncTask();
            cacheSyncTask.activity = Audio416731.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /** blinks the current time while playback is paused */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // A tick is skipped while the label has not been found. With blinkVisible false, the
            // first tick hides the label and sets the flag, the next one shows it again, and so
            // on.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing. It reschedules itself only while the
     * service reports playing and seekBar is set, so pausing, stopping or onStop (which nulls
     * seekBar) ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position. The bar gets -1, which a SeekBar
                    // clamps to its minimum, and the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio416731_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in this order: controls and list views, saved state, launch intent, then
     * the playlist, and finally volume, ads and colors. The playlist is either built at once from
     * resource arrays or requested from the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This one local broadcast manager registers and unregisters all three receivers in
        // onStart and onStop.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio416731_activity_title);
        // The stub inflates the music_controls layout. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsInflated = controlsStub.inflate();
            if (controlsInflated == null)
                controlsStub.setVisibility(View.GONE);
        }
        // Buttons may be missing from the layout, so each is checked. All clicks go to onClick,
        // which dispatches on the view id.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button;
        button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // The list view is required: playTrack, updatePlaybackUi and AudioServiceReceiver call
        // recyclerView without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Read only once, since -1 marks the color as unread.
        if (accentColor == -1) {
            accentColor = AppHelper.getAccentColor(this);
        }
        boolean restoringTrackInfo;

        if (savedInstanceState != null) {    // This happens on rotation
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending info load also counts as restoring the dialog. Below, this makes the
            // playlist load request use a max age of 0 instead of one day.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Puts the saved title back at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // A recreated screen does not play the requested track again.
        if (intent != null && savedInstanceState == null) {
            // -1 when the extra is absent.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the playlist manager is not loading or expanding, an expandable list is loaded from its JSON
        // file by the manager service and the refresh action is shown. Otherwise the list is built
        // at once from the resource arrays.
        if (!Audio416731_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is read from the track type and file arrays. An expandable list is
            // loaded by the manager service, and the refresh action is kept.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio416731_track_types, R.array.Audio416731_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day is 86,400,000 ms. On a fresh start with no info dialog, maxAge is one
                // day; when the dialog is showing or being restored, it is 0.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.meltevex.nocopyrightsounds.Audio416731.PlaylistManager.action.LOAD",
                        null, this, Audio416731_PlaylistManager.class);
                loadIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME",
                        "Audio416731_playlist.json");
                loadIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A non-expandable list is built here from the four resource arrays, with the
                // stored shuffle and repeat modes and the class name as its id. The download entry
                // later sends this id as PLAYLIST_ID.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio416731/playlist_837004_750743_416731";
                Playlist.PlaylistBuilder listCreator = builder.addTracks(this, R.array.Audio416731_track_files,
                        R.array.Audio416731_track_titles, R.array.Audio416731_track_descriptions,
                        R.array.Audio416731_track_types);
                listCreator.loadMode = Playlist.LoadMode.AUTOMATIC;
                listCreator.shuffleMode = this.getShuffleMode();
                listCreator.repeatMode = this.getRepeatMode();
                listCreator.id = this.getClass().getName();
                playlist = listCreator.build();
                refreshPlaylistView();
            }
        } else {
            // Runs only on first creation; after recreation the restored flags stay as they are.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio416731_track_types, R.array.Audio416731_track_files);
                needRefresh = playlistExpandable;
            }
            // The list the manager already holds is shown until its result arrives.
            playlist = Audio416731_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
            // The menu may not exist yet. In that case startRefreshAnimation only sets
            // startProgressWhenReady, and onCreateOptionsMenu acts on it.
            if (Audio416731_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 takes the text color from the toolbar theme. onToolbarSwatchReady may call this again
        // with a swatch color.
        applyColors(-1);
    }

    /** colors to apply to views; -1 takes the text color from the toolbar theme */
    private void applyColors(int textColor) {
        // With -1 and no toolbar theme, normalColor keeps its previous value.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            normalColor = textColor;
        }
        // tintColor starts as normalColor and is then derived from it through the toolbar theme
        // when one exists. Buttons and texts use normalColor, and the shuffle and repeat
        // indicators use tintColor until updateShuffleIcon or updateRepeatIcon switches them by
        // mode.
        tintColor = normalColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
    }

    /**
     * A primaryColor of -1 leaves the controls' background unchanged. The text colors are applied
     * either way, and a textColor of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Lowercases Audio and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services, registers the three receivers and refreshes the controls; onStop undoes
     * each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.meltevex.nocopyrightsounds.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the playback service if it is not running. The START action
            // and player type 0 travel with the bind intent.
            this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Broadcasts reach this screen only between onStart and onStop. The ringtone and playlist
        // receivers below follow the same pattern.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.meltevex.nocopyrightsounds.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.meltevex.nocopyrightsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.meltevex.nocopyrightsounds.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.meltevex.nocopyrightsounds.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.meltevex.nocopyrightsounds.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.meltevex.nocopyrightsounds.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.meltevex.nocopyrightsounds.Audio416731.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.meltevex.nocopyrightsounds.Audio416731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.meltevex.nocopyrightsounds.Audio416731.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.meltevex.nocopyrightsounds.Audio416731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.meltevex.nocopyrightsounds.Audio416731.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                mBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // This usually runs before the connection arrives, so the controls show the idle state
        // until onServiceConnected refreshes them.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable)
            AdHelper.resume();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the list position, playback state and current index on each pause, so
     * refreshPlaylistView can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then releases
     * both services, unregisters the receivers and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio416731_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled before unbinding; its loop checks isCancelled between tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only a bind was requested, and resets both flags so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            this.unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // A queued progressUpdater run then finds seekBar null and stops rescheduling. The next
        // updatePlaybackUi finds both views again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info task and drops the pending item before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // A blink left running would keep ticking and hold the destroyed activity.
        blinkHelper.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match the reads in onCreate, including the LastBad7Html spelling. The scroll
     * offset is written only while the info dialog is showing; otherwise onCreate reads its
     * default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** asks the playlist manager to expand the playlist and save it afterwards */
    private void expandPlaylist() {
        // The manager gets a list built with folder, modes and id but no tracks added, through
        // setCurrentPlaylist. The intent carries the resource ids of the four track arrays and the
        // JSON file name for the expansion.
        Intent intent = new Intent("com.meltevex.nocopyrightsounds.Audio416731.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio416731_PlaylistManager.class);
        Playlist.PlaylistBuilder listCreator = new Playlist.PlaylistBuilder(this);
        listCreator.folder = "Audio416731/playlist_837004_750743_416731";
        listCreator.loadMode = Playlist.LoadMode.AUTOMATIC;
        listCreator.shuffleMode = this.getShuffleMode();
        listCreator.repeatMode = this.getRepeatMode();
        listCreator.id = this.getClass().getName();
        Audio416731_PlaylistManager.setCurrentPlaylist(listCreator.build());
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio416731_track_files);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio416731_track_titles);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio416731_track_descriptions);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio416731_track_types);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", "Audio416731_playlist.json");
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The progress view ends when a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // arrives.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, restores the saved list position and
     * starts a pending auto-play track.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls hand the current list to that same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio416731));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the position savePlaylistState stored, or to row 0 when none is stored.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play runs only when the service is stopped, or paused on a different list. Example:
        // autoPlayIndex 3 with the service stopped plays track 3. With the service playing, or
        // paused on this list, nothing plays, but the index is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean newPlaylist = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean newPlaylist = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so it returns without touching the flags.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list's current index first, so the row updates even without a service. With a
     * service, it hands over the whole list and starts a play intent carrying the position. When
     * not bound, it also binds with that intent and leaves the UI refresh to onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /** shared preferences that keep the shuffle and repeat modes */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences("com.meltevex.nocopyrightsounds.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the list, the icon and the stored preference, which is
     * committed synchronously. A null or empty toastMessage shows nothing: the options menu passes
     * null, and the indicator button passes a text.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        updateRepeatIcon(value);
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, value.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Applies a shuffle mode to the activity list and to the service list, then updates the icon
     * and the stored preference.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = value;
            // Switching to SHUFFLE reshuffles the activity list every time. Switching to
            // SEQUENTIAL only changes the mode field here.
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = value;
            // The service list is reshuffled only when there is no activity list or when
            // hasSameOrder is false for it. When both fields hold one object, the shuffle above
            // has already changed it.
            if (value == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(value);
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, value.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /** gets the stored repeat mode, falling back to the playlist, the service, and then OFF. */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlaybackPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            // valueOf never returns null; it throws IllegalArgumentException for a stored string
            // that is not a RepeatMode name. A missing key reads as OFF, so the fallbacks below
            // apply only when prefs is null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /** gets the stored shuffle mode, falling back to the playlist, the service, and then SEQUENTIAL. */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPlaybackPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            // Same rules as getRepeatMode: a missing key reads as SEQUENTIAL, a foreign name
            // throws, and the fallbacks apply only when prefs is null.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, the playback state name and the current index in the
     * activity's preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYLIST_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_LIST_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu and pins share as an action with its icon. Refresh is kept only
     * when needRefresh is set, and a refresh progress requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes. Example: ONE_TRACK checks
     * repeat_mode_single, ALL_TRACKS checks repeat_mode_all, and any other mode checks
     * repeat_mode_off. Any shuffle mode except SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selection = subMenu.findItem(id);
                if (selection != null) {
                    selection.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selection = subMenu.findItem(id);
                if (selection != null) {
                    selection.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that end with processed false also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        int id = item.getItemId();
        switch (id) {
            // Answers with the no-current-track message whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // Stores the list position before the expansion replaces the list, so
                // refreshPlaylistView scrolls back to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries need a playlist; without one they fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.share: {
                // The share text prefers the service's now-playing text, wrapped in listening_to
                // unless it equals no_track, followed by the current item's shareable URI. Without
                // a service track, it uses describeTrack on the list's current item, and with
                // neither it uses the app name. Example: now-playing Song with shareable URI U
                // gives the listening_to text for Song, a space, then U.
                String subject = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = describeTrack(playlist.getCurrentItem());
                }
                String text = subject.length() == 0
                        ? getString(R.string.listening_to, AppHelper.getAppName(this, accentColor)) : subject;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                processed = true;
                break;
            }
            // These return false, so the superclass also sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            default:
                processed = false;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the activity's list matches the service's. Controls, seeking
     * and broadcast handling act on the service only then.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row; each entry stores the row position as its item id,
     * which onContextItemSelected reads back. An invalid position adds nothing.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(OPTIONS_GROUP_TRACK_INFO, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(OPTIONS_GROUP_RINGTONE, position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(OPTIONS_GROUP_NOTIFICATION, position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(OPTIONS_GROUP_ALARM, position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(OPTIONS_GROUP_SHARE, position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position; -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int idx = menuItem.getItemId();
        if (idx == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case OPTIONS_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(idx);
                    if (item != null) {
                        item.type.isLiveStream();
                        // pendingItem must be set before showDialog, because preparing the
                        // progress dialog reads it to start the load.
                        pendingItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case OPTIONS_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Write-settings access is checked first, then the storage permission inside
                    // startSetAsPermissionFlow. Without access the request goes through the
                    // settings screen and is retried in onActivityResult.
                    if (canWriteSettings()) {
                        startSetAsPermissionFlow(OPTIONS_GROUP_RINGTONE, idx);
                    } else {
                        requestWriteSettingsPermission(OPTIONS_GROUP_RINGTONE, idx);
                    }
                }
                break;
            case OPTIONS_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetAsPermissionFlow(OPTIONS_GROUP_NOTIFICATION, idx);
                    } else {
                        requestWriteSettingsPermission(OPTIONS_GROUP_NOTIFICATION, idx);
                    }
                }
                break;
            case OPTIONS_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetAsPermissionFlow(OPTIONS_GROUP_ALARM, idx);
                    } else {
                        requestWriteSettingsPermission(OPTIONS_GROUP_ALARM, idx);
                    }
                }
                break;
            case OPTIONS_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(idx);
                        if (item != null) {
                            String subject = describeTrack(item);
                            String text = subject.length() == 0
                                    ? getString(R.string.listening_to, AppHelper.getAppName(this, accentColor)) : subject;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case OPTIONS_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(idx);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // download the track and play it once the download is done
                        int requestId = IdGenerator.next();
                        // The PLAY intent for the track index is wrapped in a PendingIntent and
                        // handed to the cache service, so playback starts after the download. A
                        // second PendingIntent reloads the playlist from its JSON file.
                        Playlist list = playlist;
                        String title = item.title;
                        Intent intent = new Intent("com.meltevex.nocopyrightsounds.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX", idx);
                        intent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            intent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_ID", list.id);
                        }
                        intent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio416731_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.meltevex.nocopyrightsounds.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio416731_PlaylistManager.createLoadIntent(this, "Audio416731_playlist.json");
                        intent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        // Each PendingIntent gets its own request code from IdGenerator, since
                        // PendingIntents that differ only in extras are otherwise treated as the
                        // same one.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent starts the service with autoplay on and the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.meltevex.nocopyrightsounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case OPTIONS_GROUP_QUEUE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(idx);
                    // Same checks as the download entry: remote tracks that are not live streams.
                    // The download is queued with autoplay off.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.meltevex.nocopyrightsounds.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", item.uri);
                            intent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            case OPTIONS_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(idx);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Play and stream both go through playTrack.
            case OPTIONS_GROUP_PLAY:
                playTrack(idx);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case OPTIONS_GROUP_STREAM:
                playTrack(idx);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case OPTIONS_GROUP_PAUSE:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case OPTIONS_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case OPTIONS_GROUP_RESET:
                // For the current track of the service's list, playback seeks to 0, and the cached
                // length is zeroed when the cache is bound. For any other row, only the cached
                // length is zeroed, and only with a bound cache. The rows redraw when something
                // changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            // discard any progress made towards downloading this file
                            audioCacheService.setItemLength(playlist.getTrackKey(idx), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemLength(playlist.getTrackKey(idx), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case OPTIONS_GROUP_DELETE_FILE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(idx);
                    if (item != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(item.uri);
                        } else {
                            Intent intent = new Intent("com.meltevex.nocopyrightsounds.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports the item as consumed.
        return true;
    }

    /** checks the storage permission, asking for it if needed, before setting the track as a sound */
    private void startSetAsPermissionFlow(final int action, final int position) {
        // Stored first, so the rationale dialog and onRequestPermissionsResult know which action
        // and row to run.
        pendingPermissionCode = action;
        pendingPermissionArg = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK requests the permission with pendingPermissionCode as
            // request code. Cancel or dismiss clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingPermissionArg = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio416731.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        return;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionArg = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                            }
                        });
                return;
            }
            // The action doubles as request code, 1 to 3, which onRequestPermissionsResult maps
            // back to a ringtone type.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            return;
        }
        // The permission is already granted, so the action runs now and the pending values are
        // cleared.
        switch (action) {
            case OPTIONS_GROUP_RINGTONE:
                setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case OPTIONS_GROUP_NOTIFICATION:
                setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case OPTIONS_GROUP_ALARM:
                setTrackAs(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * without a button goes to cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Runs the pending action when the first grant result is granted. An empty result array, as
     * after an interrupted request, counts as denied. Example: row 4 with Alarm asks with code 3
     * and, if granted, calls setTrackAs(4, TYPE_ALARM). The pending values are cleared for every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case OPTIONS_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case OPTIONS_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case OPTIONS_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    /** asks the user to allow writing system settings; the action is retried in onActivityResult */
    private void requestWriteSettingsPermission(int code, int position) {
        // OK opens the system write-settings screen for this package with
        // REQUEST_CODE_WRITE_SETTINGS. onActivityResult then checks canWrite again and ignores the
        // result code.
        pendingPermissionCode = code;
        pendingPermissionArg = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.meltevex.nocopyrightsounds"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                return;
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) there is no runtime check for writing settings, so it reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the load state, then, on the handler's thread, closes the progress dialog, fills the
     * trackInfo fields and shows the info dialog. Stream info counts as present unless it is null
     * or the StreamInfo.empty() object itself, compared by reference.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: title Station with song Tune gives Station, two line breaks,
                        // then Tune. An empty song title leaves just Station.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status picks the online text and zero the offline text. The
                        // listener counts, peak, maximum and bitrate follow, each on its own line.
                        trackInfoShoutcast = Audio416731.this.getString(streamInfo.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + Audio416731.this.getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + newline + Audio416731.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + newline + Audio416731.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + newline + Audio416731.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared here, so the dialog hides those sections.
                    // The description comes from the item, and the scroll offset restarts at 0.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the load and its item; the info dialog shown next starts at the top.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * False for a null URI or one equal to lastBadHtml. A live stream then gets empty info instead
     * of a new load.
     */
    private boolean isNewTrackInfo(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Managed dialogs are created once per id and kept by showDialog; their content is applied
     * each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running load. removeDialog discards the dialog, so
                        // the next show builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog it fills five sections; for the progress dialog it starts the load that
     * suits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section's text, heading and divider are shown only when its text is non-empty
            // and hidden otherwise. An empty title shows track_has_no_title, and the scroll offset
            // is restored only in the description section.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // restore the scroll position once the text is laid out
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Live streams load HTML unless the URI matches lastBadHtml. Assets are read through a
            // file descriptor, and anything else goes to MetadataTask with the URI.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        HtmlLoadTask task = new HtmlLoadTask(new TrackInfoLoadListener(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener callback = new TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // The asset path joins the list folder and the file name. Example: folder
                        // Audio416731/playlist_837004_750743_416731 and file a.mp3 give
                        // Audio416731/playlist_837004_750743_416731/a.mp3. An empty or null folder
                        // leaves just a.mp3.
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                MetadataTask metadataTask = new MetadataTask(callback);
                infoTask = metadataTask;
                metadataTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, so an error runnable is posted instead.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Back from the write-settings screen: with access granted, a pending action is retried
     * through the storage-permission flow. Without access, the pending values are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionArg != -1) {
                    startSetAsPermissionFlow(pendingPermissionCode, pendingPermissionArg);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** @return true unless the device reports that it has no phone radio */
    private boolean isPhoneDevice() {
        // A missing TelephonyManager counts as a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands a track to SetRingtoneService as the given sound type after these checks, in order:
     * mounted external storage, a playlist, a valid row, a track that is not a live stream, and a
     * phone radio for ringtones. Each failure shows its own toast.
     */
    private void setTrackAs(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position)
                        : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** builds the "listening to" text for a track: title (album, artist, year) and, for stations, the URI */
    private String describeTrack(AudioItem currentItem) {
        // Example: title "T", album empty, artist "R", year "Y" gives "T (R, Y)". A shareable URI
        // follows after a space. With no title, the URI alone is used. A non-empty result is
        // wrapped in the listening_to string.
        String subject = "";
        if (currentItem != null) {
            if (currentItem.title != null && currentItem.title.length() > 0) {
                String title = currentItem.title;
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                subject = title;
                if (hasAlbum || hasArtist || hasYear) {
                    subject += " (";
                    if (hasAlbum) {
                        subject += album;
                        if (hasArtist) {
                            subject += ", " + artist;
                        }
                        if (hasYear) {
                            subject += ", " + year;
                        }
                    } else if (hasArtist) {
                        subject += artist;
                        if (hasYear) {
                            subject += ", " + year;
                        }
                    } else if (hasYear) {
                        subject += year;
                    }
                    subject += ")";
                }
                if (currentItem.hasShareableUri()) {
                    if (subject.length() > 0) {
                        subject += " ";
                    }
                    subject += currentItem.uri;
                }
            } else if (currentItem.uri != null && currentItem.uri.length() > 0) {
                subject = currentItem.uri;
            }
        }
        return subject.length() > 0 ? getString(R.string.listening_to, subject) : subject;
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the whole list to the service and starts it at the list's current index,
            // or at 0 without a list. Without a service the click does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX", (playlist == null) ? 0 : playlist.getCurrentIndex());
                intent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service when it plays this list. Otherwise they only move
            // the list's current index and redraw the rows.
            if (isPlayingThisPlaylist()) {
                this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
            Playlist.ShuffleMode mode = this.getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /** starts the refresh action's progress view, or remembers to start it once the menu exists */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and forgets a pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call and puts the controls in one of two states: live
     * for this list, or idle. Without a seek bar in the layout it changes nothing.
     */
    private void updatePlaybackUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached, no text is set, or
                    // it shows no_track, so a message set by a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position or duration of -1 shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second poll while playing; progressUpdater stops itself
                    // once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while this list plays; with any service
                // present, the time label follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: disabled bar, Play button, zero times, no_track title, steady time label
            // and redrawn rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list travels through setCurrentPlaylist, not through the intent, which carries only the
     * SAVE action and the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.meltevex.nocopyrightsounds.Audio416731.PlaylistManager.action.SAVE", null, this,
                Audio416731_PlaylistManager.class);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", "Audio416731_playlist.json");
        Audio416731_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /** shows the Pause button while this playlist is playing, otherwise the Play button */
    private void updatePlayPauseButtons(boolean playing) {
        // Playing alone is not enough: Pause shows only while the service plays this list. Exactly
        // one of the two buttons is visible when both exist.
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable in normalColor. SEQUENTIAL and any other mode reset the
     * shuffle drawable in tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both in normalColor.
     * OFF and any other mode use the plain drawable in tintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * The time views are found once and cached; missing views are skipped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, since updatePlaybackUi, the receivers
     * and the saved state read it.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Does nothing until the time view has been found; otherwise it stops the blinking and leaves
     * the label visible.
     */
    private void resetBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /** true if the cache service is bound and a file exists at the path */
    private static boolean fileExistsFor(Audio416731 activity, String path) {
        // False while the cache service is unbound or the path is null or empty; otherwise it
        // checks the file at the path.
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /** hands a newly loaded playlist to the service, keeping the service's current track selected */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // When the service list differs from the activity's, the new list is taken only if
                // it matches the service list. Its current index is then pointed at the track the
                // service is playing.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still names the playing track;
                    // otherwise the new list is searched by item, then by URI. Example: the
                    // playing track moved from row 5 to row 7, so indexOf gives 7. A result of -1
                    // leaves the index unchanged.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a list; with none, the
                // list is handed over without it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.meltevex.nocopyrightsounds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. A loaded or expanded list replaces the
     * activity's list, a missing list triggers an expansion, and errors may end the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.meltevex.nocopyrightsounds.Audio416731.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||: the service is left alone when there is none, or when
                // it holds a list that does not match the activity's current one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // The stored modes are read before the field is replaced, then applied to the
                // loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio416731_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded list is saved back to its JSON file.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.meltevex.nocopyrightsounds.Audio416731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list, so it is rebuilt from the resource arrays through an expansion.
                expandPlaylist();
                return;
            }
            if ("com.meltevex.nocopyrightsounds.Audio416731.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load case, but without the save, since expandPlaylist sends
                // SAVE_AFTER_EXPANDING. The refresh progress stops here.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio416731_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action reaches the status switch; PLAYLIST_SAVED needs no action
            // here. A status that is not a PlaylistStatus name makes valueOf throw. Only an
            // expanding error ends the refresh progress; save and load errors leave it running.
            if (!"com.meltevex.nocopyrightsounds.Audio416731.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.meltevex.nocopyrightsounds.Audio416731.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback service broadcasts, but only while that service plays
     * this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.meltevex.nocopyrightsounds.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.STATE");
                intent.getIntExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
                // valueOf throws on a state string that is not a PlaybackState name, and on a
                // missing extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows Pause at once and zeroes the time. Stopped zeroes the bar
                    // and blanks the title unless it already shows no_track. Playing refreshes the
                    // whole UI, and Paused shows Play and blinks the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.meltevex.nocopyrightsounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.meltevex.nocopyrightsounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.meltevex.nocopyrightsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Text that arrives while the service is
                // stopped blanks the title unless it already shows no_track. Example: stopped with
                // title Song and new text X gives an empty title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
                return;
            }
            // Only ERROR sets the title, to the message extra; TRACK_CHANGED changes nothing here.
            if (!"com.meltevex.nocopyrightsounds.broadcast.TRACK_CHANGED".equals(action)
                    && "com.meltevex.nocopyrightsounds.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /** brings the cache states of the playlist's tracks in line with the files and the playback state */
    final class CacheStateSyncTask extends AsyncTask {
        /**
         * Set before execute; the background thread reads its playlist and both service fields.
         */
        Audio416731 activity;

        /**
         * Redraws the rows on the main thread when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean somethingChanged = (Boolean) result;
            if (!isCancelled() && somethingChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Returns a Boolean that is true when any cache entry was changed. Everything is skipped
         * unless both the playlist and the cache service exist. Rows with a null item are skipped,
         * and the loop stops once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist list = activity.playlist;
            boolean somethingChanged = false;
            if (list != null && activity.audioCacheService != null) {
                boolean keepAllMedia = CachePrefs.isKeepCachedEnabled();
                boolean downloadQueuedTracks = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty()
                    // instead of the service's item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String key = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            // The cached flag survives only when keep-cached is on and the file
                            // exists. A downloaded entry without the flag gets the flag under the
                            // same condition, and goes back to NONE otherwise.
                            if (cacheItem.cached) {
                                if (!(keepAllMedia && fileExistsFor(activity, cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    somethingChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepAllMedia && fileExistsFor(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                somethingChanged = true;
                            }
                            // With auto-download on, a QUEUED remote track that is not a live
                            // stream starts downloading. A PLAYING or STREAMING entry that is not
                            // the current track of this list becomes STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (downloadQueuedTracks && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                somethingChanged = true;
                            }
                        }
                        // The current track of this list gets STREAMING or PLAYING from the
                        // service, or PAUSED. When it is neither playing nor paused, its status is
                        // left as it is.
                        if (playingThisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                            }
                            somethingChanged = true;
                        }
                    }
                } else {
                    // Without a playback service, only the cached flag and DOWNLOADED entries are
                    // reconciled, by the same rules; playing states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String key = item.uri;
                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            if (cacheItem.cached) {
                                if (keepAllMedia && fileExistsFor(activity, cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(key, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepAllMedia && fileExistsFor(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            somethingChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }
            return somethingChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
