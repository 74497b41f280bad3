/*
 * Shows one playlist of tracks with a transport bar and keeps both in step with a bound playback
 * service and a bound cache service. The list comes either straight from resource arrays or from a
 * playlist manager service that loads, expands and saves a JSON file, and that service reports
 * back through local broadcasts. onStart binds both services and registers the receivers, and
 * onStop saves the list, cancels the cache sync, unbinds and unregisters, so every callback that
 * touches a service checks it for null first. Row context menus start downloads, playback
 * commands, track-info lookups and ringtone setting, and ringtone setting may first go through a
 * storage-permission request or the system write-settings screen. UI state such as the status
 * text, the info-dialog contents and the refresh spinner survives recreation through the
 * saved-instance Bundle.
 */
package com.meltevex.nocopyrightsounds;

import android.Manifest;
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

import com.meltevex.nocopyrightsounds.AudioService.PlaybackState;
import com.meltevex.nocopyrightsounds.Playlist.AdvanceReason;
import com.meltevex.nocopyrightsounds.Playlist.LoadMode;
import com.meltevex.nocopyrightsounds.Playlist.RepeatMode;
import com.meltevex.nocopyrightsounds.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as both row callbacks of
 * PlaylistAdapter, so one instance handles every user action on this screen.
 */
public class Audio416745 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
                   PlaylistAdapter.OnTrackMenuListener
{
    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Written only by onToolbarSwatchReady when a real swatch arrives; it then becomes the control
     * bar's background.
     */
    private int toolbarSwatchColor;
    /**
     * -1 means not yet resolved; onCreate fills it from the theme accent, and the share paths pass
     * it to AppHelper.getAppName.
     */
    int defaultAccentColor = -1;
    /**
     * Last text passed to setTrackTitle, even when the title view was missing. It is saved and
     * restored, and comparisons with the no_track string decide whether later updates may
     * overwrite it.
     */
    private String statusText;
    /**
     * Set by the playback connection and cleared in onDestroy; it stays non-null after
     * onServiceDisconnected, so callers test serviceBound when they need a live binding.
     */
    private AudioService audioService;
    /**
     * These three receivers are non-null exactly while registered, from onStart to onStop; null is
     * the "not registered" marker that keeps onStart from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A fresh sync task is started on every cache-service connection; onStop cancels it so a
     * background pass does not outlive the screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the info dialog; reset to 0 for each new info load and
     * reapplied after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what the info dialog shows; a null or empty string hides that
     * section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is kept across recreation so the progress dialog can
     * restart the load, and a non-null value at restore counts as info pending.
     */
    AudioItem pendingItem;
    /**
     * The running info load, if any; cancelled from onDestroy and from the progress dialog's
     * cancel listener.
     */
    AsyncTask<?, ?, ?> pendingTask;
    /**
     * Compared with a stream URL in isNewTrackInfo and carried across recreation; volatile so a
     * write from another thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays call for the manager service. It picks the load path in onCreate,
     * resumes ads on restart, and makes onStop save the list.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or updateAdapter call plays track 0 and clears it;
     * onCreate always starts it at false.
     */
    private boolean playFirstOnConnect;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause, so it marks a
     * configuration change in progress.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only when the options menu was built with the refresh item kept; showRefreshAction
     * and hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or cancel,
     * and restored from the Bundle.
     */
    boolean showingTrackInfo;
    /**
     * -1 means no permission request is pending; otherwise this holds 1, 2 or 3 as in
     * onCreateTrackMenu.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index that goes with pendingPermissionRequest; both are reset to -1 together whenever
     * the request finishes or is dropped.
     */
    private int pendingTrackIndex = -1;
    /**
     * Tint for enabled controls and for active shuffle or repeat; applyColors recomputes it from
     * the toolbar theme or the swatch text color.
     */
    private int activeTint = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat icons when their mode is off; derived from activeTint
     * through the toolbar theme.
     */
    private int inactiveTint = 0xdfffffff;
    /**
     * The list the screen shows. It may be replaced by the service's matching instance on connect,
     * or by the manager's result on load or expand.
     */
    private Playlist playlist;
    /**
     * Only ever cleared, when the cache service disconnects.
     */
    private AsyncLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound is set by the connection callback; bindingPending is set as soon as bindService
     * is called, so onStart does not bind a second time before the callback and onStop unbinds in
     * either state.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * True between the cache connection callback and onStop or disconnect; guards the second
     * bindService in onStart.
     */
    private boolean cacheBound;
    /**
     * Bound cache service. Paths that need it fall back to starting the cache service with an
     * explicit intent when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private StreamType playerType = StreamType.STREAM;
    /**
     * A single reused toast, so a quick series of mode changes replaces the message instead of
     * stacking toasts.
     */
    private Toast statusToast = null;
    /**
     * The enabled flags below decide which context-menu entries onCreateTrackMenu adds and which
     * of them onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase: true means the next tick shows the current-time label, false means it hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run there; showTrackInfo
     * relies on this to reach the UI from a load callback.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation time, or -1 when no display was returned.
     */
    private int initialRotation = -1;
    /**
     * Track to auto-play from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed by the first connection or adapter update that can play it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Playback-service connection. On connect it reconciles the local playlist with whatever list
     * the service already holds, then handles any requested auto-play.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder must be a ServiceBinder whose service reference resolves to an
            // AudioService; the casts throw ClassCastException otherwise.
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;
            // Refreshes the transport bar from the live service before the playlists are
            // reconciled below.
            updateNowPlaying();

            // Continue blink if paused
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // Resumes the paused-time blink that onStop or recreation left stopped.
                if (blinkTimer != null) blinkTimer.start();
            }
            if (playlist != null && audioService != null)
            {
                // If the service has a playlist, copy it
                Playlist newPlaylist = audioService.getPlaylist();
                // The service has no list, or an empty one: it takes this one without
                // auto-starting, so nothing plays merely because the screen opened.
                if (newPlaylist == null || newPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // The service already holds a matching list, so the screen adopts the
                    // service's instance; both then share one current index and playback state,
                    // and the adapter is pointed at it.
                    if (playlist.matches(newPlaylist))
                    {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playlist);
                    }
                }
                // An explicit auto-play index wins over playFirstOnConnect; each flag is cleared
                // after use so a later reconnect does not replay.
                if (autoPlayTrackIndex >= 0)
                {
                    // Auto-start track requested
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect)
                {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // Icons reflect the stored preferences, which may differ from the adopted list's own
            // modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // audioService keeps its last reference here; only serviceBound marks that the binding
            // is gone.
            serviceBound = false;
        }
    };
    /**
     * Cache-service connection; each connect reloads cache data and starts a new sync pass over
     * the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;
            // Points the service at the shared cache file first, then passes the per-activity file
            // name to loadIfNotFound; the sync task starts only after both calls.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio416745_cache.dat");
            // The task reads playlist, audioService and audioCacheService from the activity while
            // running in the background.
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible. The timer starts on
     * Paused, and resetBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Does nothing until currentTimeView has been looked up by setCurrentTime.
            if (currentTimeView != null)
            {
                // Ticks alternate: with blinkOn true the label is shown and blinkOn becomes false,
                // so the next tick hides it, and so on.
                if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the resource array rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio416745_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Only the base layout is set here; the control bar is inflated from a ViewStub in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class runs first, so the toolbar and content view exist before the lookups
        // below.
        super.onCreate(savedInstanceState);
        // Every receiver in this activity is registered with this local manager, so only
        // in-process broadcasts reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio416745_activity_title);
        // The stub is filled with the music_controls layout; if inflation returns null the stub is
        // hidden.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
        }
        // Buttons are looked up after the stub has been inflated, since they live in the inflated
        // control bar.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        // Playlist controls
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once per instance; a value other than -1 is left alone.
        if (defaultAccentColor == -1) defaultAccentColor = AppHelper.getAccentColor(this);
        boolean trackInfoPending;
        // On recreation the saved UI state comes back, including whether the info dialog was open
        // or loading.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished info load counts as pending info, which later forces the playlist max
            // age to 0.
            if (this.pendingItem != null) trackInfoPending = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown straight away, before any service connection.
            if (this.statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // A recreated screen does not play the requested track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh or recreated screen never plays track 0 on its own; only an explicit auto-play
        // index can start playback.
        playFirstOnConnect = false;
        // The manager is already loading or expanding, so no new load is sent; the screen waits
        // for the manager's broadcast.
        if (Audio416745_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes these flags; after recreation the saved values
                // stay.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio416745_track_types, R.array.Audio416745_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The list the manager already holds is shown until its result arrives.
            playlist = Audio416745_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
                updateAdapter();
            }
            // The spinner is requested now; if the menu does not exist yet, startProgressWhenReady
            // defers it to onCreateOptionsMenu.
            if (Audio416745_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        else
        {
            // With the manager idle, the track arrays decide between loading through the manager
            // and building the list directly.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio416745_track_types, R.array.Audio416745_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Maximum age of the saved playlist before it is reloaded
                long maxAge = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L;
                // Asks the manager to load the saved JSON file; its reply arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                Intent loadPlaylistIntent = new Intent("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.action.LOAD",
                    null, this, Audio416745_PlaylistManager.class);
                loadPlaylistIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME",
                    "Audio416745_playlist.json");
                loadPlaylistIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadPlaylistIntent);
            }
            else
            {
                // Create a playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Folder under which asset tracks are looked up; onPrepareDialog prefixes it to
                // asset URIs.
                builder.folder = "Audio416745/playlist_837004_750743_416745";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio416745_track_files,
                    R.array.Audio416745_track_titles,
                    R.array.Audio416745_track_descriptions,
                    R.array.Audio416745_track_types);
                resourceBuilder.loadMode = LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, so a rebuilt list keeps the
                // user's last choice.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // id is the activity class name both here and in expandPlaylist, so a list
                // from either source carries the same id.
                resourceBuilder.id = getClass().getName();
                // The built list is shown at once; the service reconciles with it when it
                // connects.
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // -1 stays as the marker when getDefaultDisplay returns null.
        if (display != null) initialRotation = display.getRotation();

        // Applies the theme-derived tints before any toolbar swatch arrives.
        applyColors(-1);
    }

    /**
     * Gives activeTint to play, pause, title, both times, prev and next, and inactiveTint to the
     * shuffle and repeat indicators. A tintColor of -1 means no swatch; -1 is 0xFFFFFFFF,
     * so an opaque white swatch is treated the same way. Without a resolvable toolbar theme,
     * activeTint keeps its previous value, initially 0xdfffffff.
     */
    private void applyColors(int tintColor)
    {
        // With no swatch, activeTint comes from the toolbar theme's text color if the theme
        // attribute resolves.
        if (tintColor == -1)
        {
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
            {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        }
        else activeTint = tintColor;
        // inactiveTint starts equal to activeTint and is dimmed through the toolbar theme only
        // when that theme resolves.
        inactiveTint = activeTint;
        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0)
        {
            inactiveTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), activeTint);
        }
        // Each view may be absent from the inflated layout, so every lookup is null-checked.
        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeTint);
        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeTint);
        imageView = findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeTint);
    }

    /**
     * The swatchColor argument becomes the controls' background and is stored in the
     * toolbarSwatchColor field. The textColor argument goes to applyColors for the tints. A
     * swatchColor of -1 leaves the background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // Background and stored color change only for a real swatch; the tints are updated in both
        // cases.
        if (swatchColor != -1)
        {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(this.toolbarSwatchColor);
        }
        // A textColor of -1 sends applyColors down the theme path.
        applyColors(textColor);
    }

    /**
     * The empty body means the superclass implementation is not called.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    private static String getEventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Player type is re-read on every start, so a preference change takes effect after the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already waiting; BIND_AUTO_CREATE creates the service
        // if it is not running.
        if (!serviceBound && !bindingPending)
        {
            bindingPending = true;
            Intent playIntent = new Intent("com.meltevex.nocopyrightsounds.audio.action.START", null, this, AudioService.class);
            // Player type 0 goes with the bind intent, as with the other play intents in this
            // class.
            playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is independent of the playback binding; its callback starts the sync
        // task.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only when null, so repeated onStart calls without
        // onStop do not register twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.meltevex.nocopyrightsounds.broadcast.STATE_CHANGED");
            filter.addAction("com.meltevex.nocopyrightsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meltevex.nocopyrightsounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.meltevex.nocopyrightsounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.meltevex.nocopyrightsounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR
            // all go to AudioServiceReceiver.
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meltevex.nocopyrightsounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // Manager results arrive here, including results for loads that an earlier instance of
            // the screen started.
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Draws the transport bar from whatever is known now; before the service connects this
        // resets it to "no track".
        updateNowPlaying();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Ads resume on restart only for expandable playlists.
        if (playlistExpandable) AdHelper.resume();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves scroll position and current track each time the screen leaves the foreground.
        saveListState();
        // A configuration change sets this true just before the next onPause, which clears it
        // again.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Content ads are reloaded into the same container when the base class signals a delayed
        // load.
        AdHelper.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves the list on every stop, unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio416745_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // Stopping the sync pass before unbinding keeps it from working with a service that is no
        // longer bound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Covers the case where bindService was called but the connection has not arrived yet.
        if (serviceBound || bindingPending)
        {
            unbindService(playlistServiceConnection);
            // The connection callback does not run on a manual unbind, so both flags are reset
            // here.
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            // Unregistering and nulling together keeps the "null means unregistered" rule that
            // onStart depends on.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these references makes the next setTrackTitle and updateNowPlaying look the
        // views up again; a null titleView also lets updateNowPlaying rewrite the title.
        titleView = null;
        seekBar = null;
        // The spinner is cleared so a stopped screen does not keep it running.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any info load so its callback does not run against a destroyed screen.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // A blink left running would keep ticking and hold the destroyed activity.
        blinkTimer.stop();
        // Dropping the service reference makes later callbacks take their null paths.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the retain before delegating; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a running info load is saved; on restore its presence forces trackInfoPending.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and restore defaults to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View descriptionScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (descriptionScrollView != null)
            {
                trackInfoScrollY = descriptionScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saving the spinner and refresh flags lets the recreated menu show the same refresh
        // state.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Rebuilds the list from resources through the manager. An empty list with the current modes
     * is placed in the manager's static slot, an EXPAND request carrying the four resource-array
     * ids is sent with save-after-expanding set, and the spinner stays up until EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        // The application context keeps the intent free of this activity instance.
        Intent intent = new Intent("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio416745_PlaylistManager.class);
        // Set playlist for the PlaylistManager service
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio416745/playlist_837004_750743_416745";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The same id as the resource-built list in onCreate, so either source yields a list with
        // the same id.
        builder.id = getClass().getName();
        // The list is stored in the manager's static slot before the service is started.
        Audio416745_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio416745_track_files);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio416745_track_titles);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio416745_track_descriptions);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio416745_track_types);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", "Audio416745_playlist.json");
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shown immediately, or deferred until the menu exists if refreshMenuItem is still null.
        showRefreshAction();
    }

    /**
     * Shows the current playlist, restores the saved scroll position, then runs any pending
     * auto-play once the service is known.
     */
    private void updateAdapter()
    {
        if (recyclerView == null) return;
        // The adapter is created once; later lists are swapped in so the RecyclerView keeps its
        // adapter.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                    R.layout.audio_list_row_audio416745));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // getPreferences is this activity's own preference file, where saveListState writes
        // "listIndex"; a missing value scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        // Without a list or a service, the auto-play flags are kept for the connection callback to
        // handle.
        if (playlist == null || audioService == null) return;
        if (autoPlayTrackIndex >= 0)
        {
            boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
            // Auto-play never interrupts active playback: it plays only if the service is stopped,
            // or paused on a different list. The index is consumed either way.
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
            {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        }
        else
        {
            // Without a pending request nothing is played and playFirstOnConnect stays false.
            if (!playFirstOnConnect) return;
            boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
            {
                playTrack(0);
            }
        }
        playFirstOnConnect = false;
    }

    @Override
    public final void onItemClick(int trackIndex)
    {
        // Negative indices, such as a row without a position, are ignored.
        if (trackIndex < 0)
        {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts playback of one track. It sets the local current index, hands the list to the service
     * and sends a play command with the track index.
     */
    private void playTrack(int trackIndex)
    {
        // The local current index moves even when no item or service is available, so the list
        // highlight can change without playback.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) audioItem = adapter.getItem(trackIndex);
        // The item is looked up through the adapter; without a service only the index change above
        // takes effect.
        if (audioItem != null && audioService != null)
        {
            // The service receives this list instance with start index 0 and auto-start off; the
            // explicit play intent then picks the track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX", trackIndex);
            // The command goes through startService, so the service keeps running after this
            // screen unbinds.
            startService(playIntent);
            // Forces the next updateNowPlaying to replace the title with the new track's text.
            titleView = null;
            // Binding with the same intent when unbound makes the connection callback refresh the
            // bar later.
            if (!serviceBound)
            {
                bindingPending = true;
                bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * Named preference file for shuffle and repeat modes; it is separate from the per-activity
     * file used for the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.meltevex.nocopyrightsounds.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is held: service, local list, icon and preferences, then
     * shows the optional toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to both the local list and the service's list, updates the icon,
     * stores the choice and shows the optional toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the local list each time; turning it off only changes
            // the mode field here.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist activeList = null;
        if (audioService != null)
        {
            activeList = audioService.getPlaylist();
        }
        // The service's list may be the same instance as the local one after a connect or a load.
        if (activeList != null)
        {
            activeList.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only if its order differs from the local list, or
                // if there is no local list. When both are the same instance, the local shuffle
                // above already reordered it.
                if (playlist != null ? !activeList.hasSameOrder(playlist) : true) activeList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF. Enum valueOf throws
     * IllegalArgumentException for an unknown stored name. The list, service and OFF fallbacks
     * apply only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        RepeatMode repeatMode = null;
        if (prefs != null)
        {
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null)
        {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode for the "PLAYLIST_MODE" key, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        ShuffleMode shuffleMode = null;
        if (prefs != null)
        {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null)
        {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves current position in the playlist, and also the playlist state.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, which is -1, occurs when no row is fully visible or the list is empty;
            // 0 is stored instead.
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    // Playback state and current track are saved only when a list exists; the
                    // scroll index is saved regardless.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit is synchronous, so the values are on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is always placed on the toolbar with its share icon;
        // otherwise it is removed.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Keeping the refresh item also captures it for the spinner, and a deferred spinner
        // request starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        }
        else
        {
            // Clearing the reference makes showRefreshAction defer instead of touching a removed
            // item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked radio item in each submenu is reselected from the stored modes each time the
        // menu opens.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null)
            {
                int itemId = R.id.shuffle_mode_on;
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu menuOptions = repeatMenuItem.getSubMenu();
            if (menuOptions != null)
            {
                // OFF, and any mode without its own case, checks the "off" item.
                int itemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = menuOptions.findItem(itemId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // This action only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the list is rebuilt through the manager.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items are handled only when a list exists; otherwise they fall
                // through to super.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String titleText = audioService.getNowPlayingText();
                    // The "no track" placeholder is never shared as a title.
                    if (titleText != null && titleText.length() > 0
                        && !titleText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        // A shareable URI is appended after a space; without a title the text is
                        // the URI alone.
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                // Either path leaves this empty when it found nothing to share.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppHelper.getAppName(this, defaultAccentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so super.onOptionsItemSelected also
                // receives them.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // The stop command is sent only when a service reference exists; the item is
                // reported handled either way.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, and both shuffle items, reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Determine whether we're playing the current playlist.
     * @return  true if this is the current playlist
     */
    private boolean isPlayingThisPlaylist()
    {
        // Returns false when either side is missing; otherwise Playlist.matches decides.
        if (audioService == null || playlist == null) return false;
        return playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds a row's context menu in which the group id encodes the action and the item id carries
     * the track index; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        // Out-of-range indices and a missing list produce an empty menu.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // Group 6 opens the track info dialog; it is offered only when the item exists.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtones only on devices that support calling
        if (ringtoneEnabled && hasPhoneService())
        {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled)
        {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled)
        {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Groups 11 to 19 are also handled here, though onCreateTrackMenu adds only 1 to 4 and 6. A
     * handled group returns true even when its checks skip the action. An item id of -1 and
     * unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set by onCreateTrackMenu; -1 goes straight to super.
        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            Intent sendIntent;
            switch (item.getGroupId())
            {
                case 6:
                    // Track details
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // pendingItem is read by onPrepareDialog for dialog 3, which chooses
                            // the loader and starts it.
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Remote, non-live tracks are downloaded, and the download is given a
                // PendingIntent that starts playback of this track from this list when it
                // finishes.
                case 11:
                    // Download and play
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                // Each PendingIntent gets its own request code from IdGenerator;
                                // the platform reuses a PendingIntent when request code and intent
                                // match, so equal codes would replace each other's extras.
                                int autoplayId = IdGenerator.next();
                                Playlist autoplayPlaylist = playlist;
                                String autoplayTitle = audioItem.title;
                                Intent autoplayIntent = new Intent("com.meltevex.nocopyrightsounds.audio.action.PLAY", null,
                                    this, AudioService.class);
                                autoplayIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX", trackIndex);
                                autoplayIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
                                if (autoplayPlaylist != null)
                                    autoplayIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_ID",
                                        autoplayPlaylist.id);
                                autoplayIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio416745_PlaylistManager.getActionPrefix());
                                if (autoplayTitle != null && !autoplayTitle.isEmpty())
                                    autoplayIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TITLE", autoplayTitle);
                                // A nested PendingIntent can reload this playlist's JSON file
                                // through the manager, in case the list is gone when playback
                                // starts.
                                Intent loadPlaylistIntent =
                                    Audio416745_PlaylistManager.createLoadIntent(this,
                                        "Audio416745_playlist.json");
                                autoplayIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                        loadPlaylistIntent, 0));
                                PendingIntent playIntent = PendingIntent.getService(this,
                                    autoplayId, autoplayIntent, 0);
                                if (playIntent != null)
                                {
                                    // A bound cache service takes the download directly; otherwise
                                    // a DOWNLOAD intent carrying the same PendingIntent starts the
                                    // service.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.startDownload(audioItem.uri,
                                            false, true, playIntent);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("com.meltevex.nocopyrightsounds.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY", true);
                                        intent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        // Plain downloads apply only to remote tracks that are not live streams.
                        if (audioItem != null && audioItem.isRemote())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.meltevex.nocopyrightsounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Play
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Download and play
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop act only on this list's playback, and only when
                        // isCurrentIndex accepts the track.
                        boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        if (playingThisPlaylist)
                        {
                            // isCurrentIndex decides whether the row is the track the service is
                            // on.
                            boolean selected = playlist.isCurrentIndex(trackIndex);
                            if (selected)
                            {
                                // Start index 0 with auto-start off is set before each command, as
                                // in playTrack.
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null)
                    {
                        boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        if (playingThisPlaylist)
                        {
                            boolean selected = playlist.isCurrentIndex(trackIndex);
                            if (selected)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18:
                    // Restart
                    if (audioService != null && playlist != null)
                    {
                        // Restart rewinds the current track through the service and resets the
                        // cached length for the track's key; a non-current track only has its
                        // length reset, which needs the cache service.
                        boolean refresh = false;
                        boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            // Only the track this list is playing is rewound; for other rows no
                            // seek happens.
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemLength(playlist.getTrackKey(trackIndex), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemLength(playlist.getTrackKey(trackIndex), 0);
                            refresh = true;
                        }
                        // The list is redrawn only when something was changed.
                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 1:
                    // Ringtone
                    if (ringtoneEnabled)
                    {
                        // Where writing system settings is allowed, the storage-permission path
                        // runs; otherwise the user is first sent to the write-settings screen.
                        if (canWriteSystemSettings())
                        {
                            // Groups 1, 2 and 3 become sound types 1, 2 and 3, which double as
                            // permission request codes.
                            setSoundWithPermission(1, trackIndex);
                        }
                        else
                        {
                            setSoundWithSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSystemSettings())
                        {
                            setSoundWithPermission(2, trackIndex);
                        }
                        else
                        {
                            setSoundWithSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSystemSettings())
                        {
                            setSoundWithPermission(3, trackIndex);
                        }
                        else
                        {
                            setSoundWithSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 19:
                    // Delete file
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                // A bound cache service deletes directly; otherwise a DELETE
                                // intent starts the cache service with the URI.
                                audioCacheService.deleteFromCache(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.meltevex.nocopyrightsounds.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                // The menu share uses buildShareText for the chosen row, not the
                                // playing track.
                                String shareText = buildShareText(audioItem);
                                // buildShareText gives "" when the track has neither title nor
                                // URL.
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppHelper.getAppName(this, defaultAccentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports true, including cases where a null check skipped the
            // action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets a sound of type 1, 2 or 3 from a track once external storage may be written. The type
     * doubles as the permission request code, so onRequestPermissionsResult can map the grant back
     * to a sound type.
     */
    private void setSoundWithPermission(int soundType, int trackIndex)
    {
        // Recorded before the permission check so the rationale dialog and the result callback can
        // read the request.
        pendingPermissionRequest = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // If the platform says a rationale should be shown, the request waits for the user's
            // answer in the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String permissionRationaleMessage =
                    getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRationaleMessage,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads the field at click time, so the request code is the
                                    // sound type recorded above.
                                    ActivityCompat.requestPermissions(Audio416745.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;
                                // Declining or any other button clears the pending request, so
                                // nothing runs later.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
        }
        else
        {
            // Permission already granted: the sound is set immediately and the pending request
            // cleared.
            switch (soundType)
            {
                case 1:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons, and the which argument tells them apart; a
     * back-press or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String rationaleMessage,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(rationaleMessage)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission; other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // grantResults is empty when the request was interrupted, so both the length and
                // the first result are checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, granted or not.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user, through a dialog, to allow writing system settings. The pending request is
     * stored first so onActivityResult can retry it after the settings screen returns.
     */
    private void setSoundWithSettingsPermission(final int soundType, final int trackIndex)
    {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = trackIndex;
        String permissionRationaleMessage =
            getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionRationaleMessage,
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The "package:" URI opens the write-settings page for this app.
                            intent.setData(Uri.parse("package:com.meltevex.nocopyrightsounds"));
                            // Request code 50 is the one onActivityResult checks.
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private boolean canWriteSystemSettings()
    {
        // Before API 23 (M) there is no runtime check for writing system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Called when a track-info load finishes. Pending state is cleared at once, and the dialog
     * update is posted to the handler so the views are touched on the thread that created the
     * activity.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removing dialog 3 discards the progress dialog so the next showDialog(3)
                    // builds it again.
                    removeDialog(3);
                    // StreamInfo.empty() is compared by identity; only that exact instance means no
                    // stream data.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String sep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            // A non-empty song title goes two line separators below the track
                            // title, for example "Station", blank line, "Song".
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // status is numeric; any non-zero value counts as online.
                        builder.append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline));
                        builder.append(sep);
                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners));
                        builder.append(sep);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(sep);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(sep);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = builder.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blank for this source, so their sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each newly shown info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is shown after all its fields are set, since onPrepareDialog reads
                    // them when it opens.
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the load and its item; the info dialog shown next starts at the top.
     */
    void clearTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Returns false for a null URL and true for any other URL except one equal to lastBadHtml;
     * with lastBadHtml "a" and url "a" it returns false, with url "b" true.
     */
    private boolean isNewTrackInfo(String url)
    {
        if (url == null) return false;
        return !url.equals(lastBadHtml);
    }

    /**
     * Called from the sync task's background pass; needs a bound cache service, a non-empty path
     * and a file present on disk.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(path).exists();
    }

    /**
     * Hands a newly loaded playlist to the service without losing the playback position. Both
     * callers assign playlist = newPlaylist before calling, so the isEqualTo check below compares the
     * service's list with the new list itself. If the service holds a different list that also
     * does not match the new one, the method returns before setPlaylist, and playback of another
     * playlist is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServiceList = audioService.getPlaylist();
            if (audioServiceList != null)
            {
                // Run before the service's list is compared with the new one.
                Playlist.syncState();
                // When the service already holds this same list, the index search is skipped and
                // only the playback state is copied.
                if (!audioServiceList.isEqualTo(playlist))
                {
                    if (!audioServiceList.matches(newPlaylist)) return;
                    // Match the playing track by item, then by URL, in case the list has changed
                    int index = audioServiceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(audioServiceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null)
                        {
                            index = newPlaylist.indexOf(audioServiceItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state lets the list rows show playing or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no list; the service then simply takes the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the framework-managed dialogs: 2 is the track info dialog and 3 is the indeterminate
     * progress shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int id)
                        {
                            // OK and cancel both clear showingTrackInfo, so a recreated screen
                            // does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the load and removes the dialog; with no task running,
                        // cancel only dismisses it.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog. Dialog 2 is refilled from the trackInfo
     * fields, and preparing dialog 3 is what starts the info load for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Skipped when showingTrackInfo is false, so the views keep their previous contents.
            if (showingTrackInfo && trackInfoView != null)
            {
                int visibility;
                TextView textView;
                View headingView;
                View lineView;
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        // A missing title shows a placeholder instead of an empty line.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section has a heading, a divider line and a text view that are
                // shown or hidden together.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    visibility = View.VISIBLE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(visibility);
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (textView != null) textView.setVisibility(visibility);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    visibility = View.VISIBLE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(visibility);
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (textView != null) textView.setVisibility(visibility);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    visibility = View.VISIBLE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(visibility);
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (textView != null) textView.setVisibility(visibility);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    visibility = View.VISIBLE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(visibility);
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (textView != null) textView.setVisibility(visibility);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    visibility = View.VISIBLE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(visibility);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll is applied after the text has been laid out,
                        // restoring trackInfoScrollY.
                        if (scrollView != null) scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (headingView != null) headingView.setVisibility(visibility);
                    if (lineView != null) lineView.setVisibility(visibility);
                    if (textView != null) textView.setVisibility(visibility);
                }
            }
        }
        else if (id == 3)
        {
            // The item was set by onContextItemSelected or restored from the saved Bundle.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // Live streams fetch the stream's HTML unless this URL equals lastBadHtml, in
                    // which case the dialog opens with StreamInfo.empty().
                    if (isNewTrackInfo(audioItem.uri))
                    {
                        pendingItem = audioItem;
                        // Storing the task in pendingTask lets the progress dialog's cancel
                        // listener stop it.
                        HtmlLoadTask.LoadListener listener = new Audio416745TrackInfoLoadListener(this, audioItem);
                        HtmlLoadTask htmlTask = new HtmlLoadTask(listener);
                        pendingTask = htmlTask;
                        htmlTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                pendingItem = audioItem;
                TrackInfoListener listener = new Audio416745TrackInfoCallback(this, audioItem);
                // Asset tracks are read from the app's assets through a file descriptor; other
                // tracks go to MetadataTask with their URI.
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try
                    {
                        String mediaPath = audioItem.uri;
                        final String folderName = this.playlist.folder;
                        if (folderName != null && !"".equals(folderName))
                        {
                            // With the folder set in onCreate, a URI "track.mp3" becomes
                            // "Audio416745/playlist_837004_750743_416745/track.mp3".
                            mediaPath = folderName + "/" + mediaPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(mediaPath)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio416745ShowTrackInfoRunnable(this, audioItem));
                        }
                    }
                    return;
                }
                MetadataTask metadataLoadTask = new MetadataTask(listener);
                pendingTask = metadataLoadTask;
                metadataLoadTask.execute(new String[]{audioItem.uri});
            }
            else
            {
                // Dialog 3 shown with no pending item posts the error runnable instead of loading.
                if (handler != null)
                {
                    handler.post(new Audio416745TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            // The result code is ignored; the permission itself is checked again after the
            // settings screen returns.
            if (canWriteSystemSettings())
            {
                // Settings changed by user, trying again
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Check if the device supports sending and receiving calls.
     * @return true if phone service is available
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm sound, after checking
     * external storage, the list, the index, the stream type and phone support; each failure shows
     * a toast instead.
     */
    private void setSoundFromTrack(int trackIndex, int type)
    {
        // Every sound type needs mounted external storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    // Live streams cannot become sounds; the toast names the chosen sound type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds need no phone; only a ringtone requires phone
                    // service.
                    if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.AUDIO_ITEM", item);
                        // The folder goes with the item so the service can find asset tracks under
                        // it.
                        intent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps only the three RingtoneManager types; any other value throws IllegalArgumentException,
     * and the callers here pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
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

    /**
     * Builds "title (album, artist, year)" from the non-empty parts only. All three give "Song
     * (Album, Band, 2015)", artist and year give "Song (Band, 2015)", and none gives "Song". A
     * link adds a space and the URL. Without a title only the URL is used, whether or not hasShareableUri
     * is true. A non-empty result goes through R.string.listening_to; an empty one, as for a null
     * item, stays "".
     */
    private String buildShareText(AudioItem audioItem)
    {
        String shareText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part joins the present parts with ", " in the fixed order
                // album, artist, year.
                if (hasAlbum || hasArtist || hasYear)
                {
                    shareText = title + " (";
                    if (hasAlbum)
                    {
                        shareText += album;
                        if (hasArtist)
                        {
                            shareText += ", " + artist;
                        }
                        if (hasYear)
                        {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        shareText += artist;
                        if (hasYear)
                        {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        shareText += year;
                    }
                    shareText += ")";
                }
                else
                {
                    shareText = title;
                }
                // A shareable URI is appended only on the titled path.
                if (audioItem.hasShareableUri())
                {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += audioItem.uri;
                }
            }
            else
            {
                // Without a title the URI is used if non-empty, and hasShareableUri is not
                // consulted.
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                {
                    shareText = audioItem.uri;
                }
            }
        }
        // Only a non-empty text is wrapped in the listening_to format, so callers can test for "".
        if (shareText.length() > 0)
        {
            shareText = getString(R.string.listening_to, shareText);
        }
        return shareText;
    }

    @Override
    public void onClick(View view)
    {
        // A null view is ignored; otherwise the view id selects the control.
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands this list to the service and plays its current index, or 0 when there is
            // no list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop are sent only when a service reference exists.
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // While this list is playing, previous and next go to the service; otherwise only the
            // local current index moves and the list is redrawn.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; any non-sequential
            // stored mode counts as on.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
            // toast.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Replaces the refresh item with a progress view; if the menu is not built yet the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred spinner request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the transport bar from the service. Without a service, or while another list plays,
     * it shows an idle bar; otherwise it shows position, duration and title and starts the
     * one-second progress refresh while playing.
     */
    private void updateNowPlaying()
    {
        // The seek bar is looked up on every call; onStop clears the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The idle state disables seeking, zeroes both times, shows the play button, stops
            // blinking and redraws the rows.
            if (audioService == null || !isPlayingThisPlaylist())
            {
                // Reset the screen if we don't have a service or we're not
                // playing this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                // We have a working service
                seekBar.setEnabled(true);
                // Without a current track the bar stays enabled at position 0.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the status text only when the view reference was
                    // dropped, no text is stored, or the text is the no_track placeholder; other
                    // messages such as errors are kept.
                    if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 is shown as "0:00"; the same rule applies to the duration
                    // below.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second refresh, which keeps rescheduling itself while the
                    // service reports playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each update; only user drags seek, and only when this
                // list is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            // The time label follows the drag even when no seek is sent.
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                // setPlayPauseVisible further requires that this list is the one playing.
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Places the current list in the manager's static slot, then asks the manager to write it to
     * the JSON file; the list must be in the slot before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.action.SAVE", null, this,
            Audio416745_PlaylistManager.class);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", "Audio416745_playlist.json");
        Audio416745_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause; playback of another list counts as not playing, so the
     * play button shows.
     */
    private void setPlayPauseVisible(boolean isPlaying)
    {
        if (isPlaying)
        {
            // A playing state becomes false here unless this list is the one the service plays.
            isPlaying = isPlayingThisPlaylist();
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(ShuffleMode mode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            // SHUFFLE keeps the current drawable with the active tint; SEQUENTIAL and any other
            // mode reset the drawable and use the inactive tint.
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(RepeatMode mode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
            // drawable, told apart by tint.
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are dropped; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(final String message)
    {
        if (message == null || message.length() <= 0)
        {
            return;
        }
        if (statusToast == null)
        {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (statusToast != null)
        {
            statusToast.setText(message);
            statusToast.show();
        }
    }

    /**
     * These setters look their view up lazily and cache it; a missing view leaves only the field
     * update where there is one.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTrackTitle(String title)
    {
        // The status text is stored even when the view cannot be found, so it can still be saved
        // and compared.
        statusText = title;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Needs a known currentTimeView; the label is left visible so a stopped blink never leaves it
     * hidden.
     */
    private void resetBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One-second progress refresh; it reschedules itself only while the service reports playing,
     * and stops once the seek bar reference is cleared.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        // A position of -1 goes to setProgress, which clamps it to 0.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with the service's playback state, one track at a time. It returns whether any record
     * changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean itemUpdated = false;
            if (playlist != null && audioCacheService != null)
            {
                // Both cache preferences are read once per pass.
                boolean keepCached = CachePrefs.isKeepCachedEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // When another list is playing, the current item is the AudioItem.empty()
                    // placeholder.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // The loop checks isCancelled each step, so onStop's cancel ends the pass
                    // between tracks.
                    for (int position = 0; position < trackCount && !isCancelled(); position++)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                // A record flagged as cached loses the flag when keeping cached
                                // files is off or its file is missing.
                                if (cacheItem.cached)
                                {
                                    boolean isDownloaded = keepCached && isCachedFileAvailable(cacheItem.fileName);
                                    if (!isDownloaded)
                                    {
                                        audioCacheService.setItemFlag(url, false);
                                        itemUpdated = true;
                                    }
                                }
                                else
                                {
                                    // A DOWNLOADED record without the cached flag gets the flag if
                                    // its file exists, or is reset to NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Make sure downloaded tracks are actually in the cache
                                        boolean isInCache = keepCached && isCachedFileAvailable(cacheItem.fileName);
                                        if (isInCache)
                                        {
                                            audioCacheService.setItemFlag(url, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        itemUpdated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED tracks start downloading only with auto-download on, and
                                // only if remote and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING record that is not this list's
                                    // current track is left over from earlier playback and becomes
                                    // STOPPED.
                                    if (!playingThisPlaylist || !isCurrentItem)
                                    {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        itemUpdated = true;
                                    }
                                }
                            }
                            // The current track's record is set to STREAMING, PLAYING or PAUSED
                            // from the service state, whether or not the service already held a
                            // record for it.
                            if (playingThisPlaylist && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    itemUpdated = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    itemUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the file checks run; playback states are not
                    // touched.
                    int trackCount = playlist.size();
                    for (int position = 0; position < trackCount && !isCancelled(); position++)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean isDownloaded = keepCached && isCachedFileAvailable(cacheItem.fileName);
                                    if (!isDownloaded)
                                    {
                                        audioCacheService.setItemFlag(url, false);
                                        itemUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isDownloaded = keepCached && isCachedFileAvailable(cacheItem.fileName);
                                    if (isDownloaded)
                                    {
                                        audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    itemUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }
            // The Boolean result is read back in onPostExecute.
            return new Boolean(itemUpdated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean itemUpdated = ((Boolean)result).booleanValue();
            // A cancelled pass, or one that changed nothing, does not redraw the list.
            if (!isCancelled() && itemUpdated && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Applies playback-service broadcasts to the bar and rows; every broadcast is ignored unless
     * this list is the one the service plays.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.meltevex.nocopyrightsounds.broadcast.STATE_CHANGED".equals(action))
            {
                String actionState = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.STATE");
                intent.getIntExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for null or an
                // unknown name.
                PlaybackState playbackState = PlaybackState.valueOf(actionState);
                switch (playbackState)
                {
                    case Preparing:
                        // Preparing shows the pause button and zeroes the time, so the bar looks
                        // busy while the track loads.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again.
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetBlink();
                        // After a stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing redraws the whole bar, including restarting the progress
                        // refresh.
                        updateNowPlaying();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        // Paused shows the play button and blinks the current time until
                        // resetBlink.
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.meltevex.nocopyrightsounds.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seek positions update only an already looked-up seek bar.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.meltevex.nocopyrightsounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.meltevex.nocopyrightsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no_track placeholder; while stopped, any
                // other text is replaced by "" unless the placeholder is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.meltevex.nocopyrightsounds.broadcast.TRACK_CHANGED".equals(action)
                && "com.meltevex.nocopyrightsounds.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String action = intent.getAction();
            if (!"com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.meltevex.nocopyrightsounds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's load, expand and error results; new lists are read from the manager's
     * static slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Measured before the list is replaced: true when the service has no list or its
                // list matches the outgoing local one.
                boolean listIsPlaying = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));
                // Stored modes are read before the swap and copied onto the incoming list, so the
                // user's choices survive a reload.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio416745_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's position is carried into the new list before the adapter shows
                    // it.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is written back through the manager.
                    savePlaylist();
                    // A service that had no list, or was on the old version of this list, takes
                    // the new instance.
                    if (listIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateNowPlaying();
                    // Continue blink if paused
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            else if ("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the list is rebuilt from resources through the
                // manager.
                expandPlaylist();
            }
            else if ("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, without the explicit save, and the spinner is cleared
                // afterwards.
                boolean listIsPlaying = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio416745_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (listIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Cleared even when the manager's slot held no list.
                hideRefreshAction();
            }
            else if (!"com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must be a PlaylistStatus name; valueOf throws for an
                    // unknown one.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
