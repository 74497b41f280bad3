/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService records which tracks have local copies. onCreate
 * either builds the playlist straight from resource arrays or, for an expandable list, asks
 * Audio416663_PlaylistManager to load or expand it. The finished list comes back as a local
 * broadcast to PlaylistManagerReceiver. onStart binds both services and registers three receivers,
 * and onStop undoes all of it, so service callbacks and broadcasts reach the screen only between
 * those calls. Playback changes return through AudioServiceReceiver and the once-a-second
 * progressUpdater, which keep the seek bar, times, title and play/pause buttons current. Track
 * context menus set system sounds through a chain of permission checks, manage cache entries and
 * fetch track details into dialogs.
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

import java.io.File;
import java.io.IOException;

public class Audio416663 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean analyticsEnabled = true;
    /**
     * -1 marks the accent color as not yet resolved. onCreate fills it from AppHelper only while
     * it still holds -1, and it is later handed to AppHelper.getAppName for the share fallback
     * text.
     */
    int accentColor = -1;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is not cleared in
     * onStop, so after a stop it can still point at the last connected service until the next
     * connection replaces it. Nearly every use checks it for null first, because the screen is
     * usable before the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The list the adapter shows. It is replaced by the service's own instance when the two match,
     * by the manager's result after a load or expansion, or by a list built from resources in
     * onCreate. Comparisons with the service's list go through matches().
     */
    private Playlist playlist;
    /**
     * serviceBinding is raised before bindService, so a second onStart does not bind again while a
     * connection is still pending. serviceBound is raised in the connection callback. onStop
     * unbinds when either is set and lowers both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Tracks the cache connection separately from the audio one; it decides whether onStart binds
     * and onStop unbinds the cache service.
     */
    private boolean cacheBound;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found. It is saved
     * across recreation. It is also compared with the no_track string to decide whether the
     * service's now-playing text may overwrite the title, or whether a stop may blank it.
     */
    private String statusText;
    // Broadcast receiver to receive updates from the audio service
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private boolean retainingInstance;
    /**
     * Request to start track 0 once both the playlist and the service are ready, used only when no
     * autoPlayTrack is pending. onCreate resets it to false, and each consumer lowers it after
     * acting.
     */
    private boolean shouldAutoPlay;
    // user interface and interaction
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Holds a busy request for the refresh action made before the menu item exists.
     * onCreateOptionsMenu applies it once refreshMenuItem is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It is true for expandable playlists;
     * otherwise onCreateOptionsMenu removes the item.
     */
    private boolean needRefresh;
    private AsyncLoader pendingLoader;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of onServiceConnected or updateAdapter first finds both playlist and
     * service present consumes it and resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Carry the requested sound kind (1 ringtone, 2 notification, 3 alarm) and the track index
     * across the confirm dialogs, the settings screen and the permission request. -1 in either
     * means nothing is pending, and each end of the chain resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private StreamType playerType = StreamType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for the playback controls and time and title text, replaced by applyToolbarColors from
     * the toolbar theme or the swatch. indicatorColor is derived from it and tints the shuffle and
     * repeat icons in their inactive modes.
     */
    private int controlColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * Gate both the context menu entries built in onCreateTrackMenu and the matching handlers in
     * onContextItemSelected. shareOnMenu keeps the share action pinned in the toolbar instead of
     * removing it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnMenu = true;
    /**
     * Whether the track resource arrays describe a list the playlist manager must load or expand.
     * It decides the load path in onCreate, saving in onStop and ad resume in onRestart, and it is
     * saved across recreation.
     */
    private boolean playlistIsExpandable;
    // parent navigation
    private static AndromoActivity.ParentReachability themeHelper = new AndromoActivity.ParentReachability();
    /**
     * Root of the track info dialog's layout, inflated in onCreateDialog. onPrepareDialog fills
     * it, and onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. applyTrackInfo fills them, and onPrepareDialog shows each
     * non-empty one. All are saved and restored so the dialog can be rebuilt after recreation.
     * trackInfoScrollY is the vertical offset of the dialog's scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; it is non-null while the progress dialog's fetch is in
     * flight. It is parcelled into the saved state, and a restored value makes onCreate ask the
     * manager for a load with a maximum age of 0.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch, one of the HtmlLoadTask, AssetInfoTask or MetadataTask started in
     * onPrepareDialog. Cancelling the progress dialog or destroying the activity cancels it.
     */
    AsyncTask<?, ?, ?> trackInfoTask;
    /**
     * URI compared in isNewTrackInfo: a live stream whose URI equals it gets empty info instead of
     * a new fetch. It is declared volatile, so a value written on another thread is visible to the
     * UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open. Its OK button and cancelling clear it, and it is saved
     * so a recreated screen can show the dialog again.
     */
    boolean showingTrackInfo;
    // refreshing and synchronizing the user interface
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so work posted to it from fetch callbacks runs
     * on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    // dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // setup and connect to the audio player service
    private final ServiceConnection audioConnection = new ServiceConnection() {

        // Runs on each bind. After refreshing the controls, it reconciles playlists. If the
        // service holds none, it takes ours. If its list matches ours, ours is replaced by the
        // service's instance, so index and state are shared by both. Any other list is left
        // playing untouched. Only then is a pending autoplay started, so it plays from the
        // reconciled list.
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            // A null from service.get() is covered by the later null checks.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service paused on this list keeps the time label blinking after reconnection, just
            // as the Paused broadcast would have made it.
            if ((audioService != null) && (isPlayingCurrentPlaylist())
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                blinkHelper.start();
            }
            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    // The adapter must show the adopted instance, or row states would follow the
                    // list that was just dropped.
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the intent wins over the generic autoplay of track 0.
                // Both flags are cleared, so neither fires again in updateAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    playTrack(0);
                    shouldAutoPlay = false;
                }
            }
            // Indicators are redrawn last, from the stored modes, after the playlist has been
            // settled.
            refreshModes();
        }

        // Only the flag is lowered; audioService still refers to the lost service.
        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            serviceBound = false;
        }
    };

    // setup and connect to the audio cache service
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at its shared data file and hands it this screen's own cache
        // file through loadIfNotFound. It then starts a CacheSyncTask that reconciles cache
        // records with files on disk and with playback. A new task is started on every connection,
        // and onStop cancels the latest one.
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadIfNotFound("Audio416663_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio416663.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            cacheBound = false;
            pendingLoader = null;
        }
    };
    // blinking indicator for playback status
    private final BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
    // update the seekbar and set position tracker as playback progresses
    private Runnable progressUpdater = new Runnable() {

        // Polls the service once a second. A position of -1 resets the label to 0:00; otherwise
        // the bar and label show the position. It reposts itself only while the service reports
        // playing, so the chain ends by itself after a pause or stop, and refreshPlaybackUi starts
        // it again. It returns without reposting when the service or seek bar is gone, as after
        // onStop clears seekBar.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            final int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * True only with a bound cache service, a non-empty path, and a file at that path.
     */
    private boolean isCached(final String fromUri) {
        return (cacheService != null) && (fromUri != null) && (fromUri.length() > 0)
                && new File(fromUri).exists();
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio416663_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the playback controls, wires their clicks, restores saved state, chooses how the
     * playlist is obtained, and applies toolbar colors. No service is bound here; binding happens
     * in onStart, so playlist reconciliation and autoplay wait for onServiceConnected.
     */
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        // Obtained first, because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio416663_activity_title);

        // The controls live in a ViewStub. With the inflated ID set to NO_ID, the inflated root
        // keeps the ID from its own layout. The buttons looked up below can only be found after
        // this inflate.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks let an earlier lookup stand. Each button found reports to onClick, which
        // tells them apart by view ID.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recycler = findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppHelper.getAccentColor(this);
        }

        // Set when the previous instance was showing track info or fetching it. Such a restart
        // asks the manager for a maximum age of 0 instead of one day.
        boolean needSave = false;
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            needSave = showingTrackInfo;
            // Each key read here must match the one written in onSaveInstanceState, including the
            // spelling of LastBad7Html.
            lastBadHtml = icicle.getString("LastBad7Html");
            gettingTrackItem = icicle.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                needSave = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back on screen before any service connects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        // A recreated screen does not play the requested track again.
        if (intent != null && icicle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is off for this screen; only an explicit AutoPlayTrack index starts
        // playback.
        shouldAutoPlay = false;

        // When the manager is not loading or expanding, an expandable playlist is loaded in the
        // background from its JSON file and arrives through PlaylistManagerReceiver. Any other
        // playlist is built here directly from the resource arrays, with the stored shuffle and
        // repeat modes.
        if (!Audio416663_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager answers the LOAD request with PLAYLIST_LOADED, or with
            // PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver fall back to
            // expandPlaylist.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio416663_track_types,
                    R.array.Audio416663_track_files);
            if (playlistIsExpandable) {
                needRefresh = true;
                long maxAgeMillis;
                if (needSave || showingTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 86400000; // 24 x 60 x 60 x 1000
                }
                // The action is the package prefix joined to the manager's suffix; the manager
                // must be registered for exactly this string.
                final Intent pmIntent = new Intent("com.meltevex.nocopyrightsounds."
                        + "Audio416663.PlaylistManager.action.LOAD", null, this, Audio416663_PlaylistManager.class);
                pmIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME",
                        "Audio416663_playlist.json");
                pmIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(pmIntent);
            } else {
                // The folder is joined to asset track names when their details are read in
                // onPrepareDialog, and it is passed to SetRingtoneService when a sound is set.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio416663/playlist_837004_750743_416663";
                final Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this,
                        R.array.Audio416663_track_files,
                        R.array.Audio416663_track_titles,
                        R.array.Audio416663_track_descriptions,
                        R.array.Audio416663_track_types);
                // The modes come from the getPrefs store, so shuffle and repeat survive restarts
                // of the screen.
                loadedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.id = getClass().getName();
                playlist = loadedBuilder.build();
                updateAdapter();
            }
        } else {
            // On recreation the restored PlaylistIsExpandable and NeedRefreshAction values are
            // kept; only a fresh start recomputes them while the manager is busy.
            if (icicle == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio416663_track_types,
                        R.array.Audio416663_track_files);
                needRefresh = playlistIsExpandable;
            }
            // The list the manager already holds is shown until its result arrives.
            playlist = Audio416663_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                updateAdapter();
            }
            // An expansion still running is shown as busy.
            if (Audio416663_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, findViewById(R.id.contentAdLayout));
        // calculate display rotation
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the theme's text color; onToolbarSwatchReady repeats this with swatch
        // colors.
        applyToolbarColors(-1);
    }

    /**
     * Uses the toolbar theme's text color for controlColor when swatchText is -1, and the swatch
     * color otherwise. It then derives indicatorColor as the theme's tint of controlColor. Play,
     * pause, previous, next and the text views take controlColor; shuffle and repeat take
     * indicatorColor. A swatch text color equal to -1, which as an ARGB int is opaque white,
     * cannot be told apart from the marker and takes the theme path. Without a toolbar theme,
     * indicatorColor simply copies controlColor.
     */
    private void applyToolbarColors(int swatchText) {
        if (swatchText == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            controlColor = swatchText;
        }
        indicatorColor = controlColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    controlColor);
        }

        final ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        final TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(controlColor);
        }
        final ImageView previousIcon = findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(controlColor);
        }
    }

    /**
     * A backColor of -1 means there is no swatch background: the controls keep their background,
     * and only the text color is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        if (backColor != -1) {
            toolbarColor = backColor;
            final LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Yields "audio_event"; callers discard the result.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service unless it is bound or already binding, and binds the cache service
     * when it is unbound. It also registers each receiver whose field is null. onStop nulls them,
     * so each start registers them afresh. refreshPlaybackUi at the end may run with the
     * audioService kept from before a stop; the connection callback refreshes again once the bind
     * completes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                final Intent intent = new Intent("com.meltevex.nocopyrightsounds.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.meltevex.nocopyrightsounds.broadcast.STATE_CHANGED");
            filter.addAction("com.meltevex.nocopyrightsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meltevex.nocopyrightsounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.meltevex.nocopyrightsounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.meltevex.nocopyrightsounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meltevex.nocopyrightsounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * On restart, ads resume only for screens whose playlist is expandable.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.resume();
        }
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
     * Writes the list position and playback state at every pause, ahead of onStop; updateAdapter
     * reads the position back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, and stops
     * the cache sync. It then unbinds both services and unregisters all three receivers. Clearing
     * trackTitleView and seekBar forces fresh lookups, and a null trackTitleView also lets
     * refreshPlaybackUi overwrite the title from the service. The busy spinner is cleared;
     * onCreate shows it again if an expansion is still running when the screen is recreated.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            if (!Audio416663_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is needed even while only binding, since bindService has already been called
        // by then.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Cancels any track info fetch and drops its item before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        // A blink left running would keep ticking and hold the destroyed activity.
        blinkHelper.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is captured only while the info
     * dialog is open and its view exists; otherwise no offset is written, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Publishes a playlist built without tracks, but with the stored modes, folder and id, as the
     * manager's current list. It then sends the resource array IDs and the JSON file name in an
     * EXPAND request with SAVE_AFTER_EXPANDING set. The spinner starts at once.
     * PlaylistManagerReceiver swaps in the result on PLAYLIST_EXPANDED and clears the spinner
     * then, or on an expansion error.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.meltevex.nocopyrightsounds." + "Audio416663.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio416663_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio416663/playlist_837004_750743_416663";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio416663_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio416663_track_files);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio416663_track_titles);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio416663_track_descriptions);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio416663_track_types);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME",
                "Audio416663_playlist.json");
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * position savePlaylistState stored. That position lives in getPreferences, the activity's own
     * store, not in the getPrefs file that holds the modes. A pending autoplay runs only if the
     * service is stopped, or paused on a different list. A service that is playing, or paused on
     * this list, is left alone, and the request is consumed either way.
     */
    private void updateAdapter() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio416663));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // Example: with autoPlayTrack 3 and the service paused on this same list, nothing
                // plays and autoPlayTrack becomes -1. If the service is paused on another list,
                // track 3 starts.
                final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                shouldAutoPlay = false;
            } else if (shouldAutoPlay) {
                final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrack(0);
                    }
                }
                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index first, then looks the item up through the adapter and stops if
     * there is none, leaving the index moved. With a service, it hands over the local list and
     * sends a play intent carrying the index; nothing is sent before the first connection.
     * Clearing trackTitleView lets the next refresh take the service's title. If the bind was
     * lost, the same intent is used to bind again.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Named store shared by every instance of this screen; it holds REPEAT_MODE and PLAYLIST_MODE.
     * The list position goes to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.meltevex.nocopyrightsounds.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local list and the indicator, then stores its enum name
     * with a synchronous commit, so getRepeatMode reads it straight back. The toast shows only for
     * a non-empty msg; the options menu passes null.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences p = getPrefs();
        if (p != null) {
            final SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on the local list, shuffling it for SHUFFLE, and on the service's list. The
     * service's list is reshuffled only when hasSameOrder says its order differs from the local
     * list, or when there is no local list. SEQUENTIAL only changes the flags; no reordering call
     * is made here.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences p = getPrefs();
        if (p != null) {
            final SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF's name. Enum.valueOf throws
     * IllegalArgumentException when the stored text names no constant. The playlist, service and
     * OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences p = getPrefs();
        if (p != null) {
            mode = Playlist.RepeatMode.valueOf(
                    p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        mode = Playlist.RepeatMode.OFF;
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences p = getPrefs();
        if (p != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        mode = Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (as with an empty
     * list), along with the playlist's playback state name and current index. Nothing is written
     * before the layout manager exists.
     */
    private void savePlaylistState() {
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Pins share as an always-visible toolbar icon or removes it, and keeps the refresh item only
     * when needRefresh is set. Capturing refreshMenuItem here is what lets a deferred busy request
     * be applied. The base class receives the inflater and menu with false as its last argument.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem = null;
        if (shareOnMenu) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so changes
     * made through the control buttons show up there. Any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                shuffleItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true. The others go to the base class, including the shuffle
     * entries, which leave handled false, and the repeat entries when no playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            // Share text prefers the service: its now-playing text, unless empty or the no_track
            // string, is wrapped in listening_to, with the current item's URI appended when
            // shareable. Otherwise the local current item goes through buildShareText. If both
            // give nothing, the text names the app. Example: now-playing "Song" with shareable URI
            // "u" gives listening_to("Song") followed by " u".
            case R.id.share: {
                handled = true;
                String track = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                            && (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        track = getString(R.string.listening_to, nowPlayingText);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (track.length() > 0) {
                                track += " ";
                            }
                            track += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    track = buildShareText(playlist.getCurrentItem());
                }
                if (track.length() == 0) {
                    track = getString(R.string.listening_to, AppHelper.getAppName(this, accentColor));
                }

                final Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, track);
                startActivity(i);
                break;
            }
            // Stores the list position before expansion replaces the list, so updateAdapter can
            // scroll back to it.
            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Gate for forwarding previous and next, for seeking, for blinking and for every
     * AudioServiceReceiver update: both exist, and the local list matches the one the service
     * holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Adds entries whose group ID names the action and whose item ID is the track position, so
     * onContextItemSelected recovers the track from getItemId. The info entry needs a resolved
     * item, and the ringtone entry also needs telephony. An invalid position adds nothing.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu contextMenu,
                                          final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    contextMenu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item ID is the track index and the group ID the action; an ID of -1 goes to the base
     * class. onCreateTrackMenu adds groups 1 to 4 and 6, and groups 11 to 19 carry download,
     * cancel, play, pause, stop, restart and delete requests. Every handled group returns true,
     * even when a missing playlist or service made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int trackIdx = item.getItemId();
        if (trackIdx == -1) {
            return super.onContextItemSelected(item);
        }
        final int group = item.getGroupId();
        switch (group) {
            // Download then play, only for remote items that are not live streams. The play intent
            // carries the index, playlist id, manager prefix, title and a pending LOAD intent for
            // the JSON file. It is wrapped in a PendingIntent for the cache service: passed
            // directly when bound, or inside a DOWNLOAD intent with AUTOPLAY true. Each
            // PendingIntent gets its own code from IdGenerator, because intents that differ only
            // in extras would otherwise share one PendingIntent.
            case 11: {
                if (playlist == null) {
                    break;
                }
                final AudioItem audioItem = playlist.getItem(trackIdx);
                if (audioItem != null) {
                    if ((audioItem.isRemote())) {
                        if (!audioItem.type.isLiveStream()) {
                            final int requestCode = IdGenerator.next();
                            final Playlist localPlaylist = playlist;
                            final String trackText = audioItem.title;
                            final Intent intent = new Intent(
                                    "com.meltevex.nocopyrightsounds.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX",
                                    trackIdx);
                            intent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
                            if (localPlaylist != null) {
                                intent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_ID",
                                        localPlaylist.id);
                            }
                            intent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio416663_PlaylistManager.getActionPrefix());
                            if ((trackText != null) && (!trackText.isEmpty())) {
                                intent.putExtra("com.meltevex.nocopyrightsounds.extra.TITLE", trackText);
                            }
                            final Intent loadIntent = Audio416663_PlaylistManager.createLoadIntent(this,
                                    "Audio416663_playlist.json");
                            intent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent cacheIntent = new Intent(
                                            "com.meltevex.nocopyrightsounds.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Download only, for remote items that are not live streams; when sent as an intent,
            // AUTOPLAY is false.
            case 12: {
                if (playlist == null) {
                    break;
                }
                final AudioItem audioItem = playlist.getItem(trackIdx);
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                final Intent cacheIntent = new Intent(
                                        "com.meltevex.nocopyrightsounds.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Cancel needs the bound cache service; without it the request is dropped.
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(trackIdx);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: {
                playTrack(trackIdx);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(trackIdx);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause, and stop in group 17, act only when the chosen track is the current one of
            // the list the service is playing.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIdx)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIdx)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            // Restart: for the current track of the shared list, the service seeks to 0. In both
            // branches, the cache entry's stored length is set to 0 when the cache service is
            // bound, and the rows are redrawn if anything changed.
            case 18: {
                if (audioService == null) {
                    break;
                }
                if (playlist != null) {
                    boolean refresh = false;
                    boolean same = playlist.matches(audioService.getPlaylist());
                    if ((same) && (playlist.isCurrentIndex(trackIdx))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemLength(playlist.getTrackKey(trackIdx), 0);
                        }
                        refresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemLength(playlist.getTrackKey(trackIdx), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete goes straight to the bound cache service or, when it is unbound, through a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIdx);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent(
                                    "com.meltevex.nocopyrightsounds.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Sound groups 1, 2 and 3 double as permission request codes. Without write-settings
            // access, the system settings screen comes first, and onActivityResult resumes the
            // chain.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, trackIdx);
                    } else {
                        requestSettingsPermission(1, trackIdx);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, trackIdx);
                    } else {
                        requestSettingsPermission(2, trackIdx);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, trackIdx);
                    } else {
                        requestSettingsPermission(3, trackIdx);
                    }
                }
                break;
            // The text comes from buildShareText, with the app-name fallback; error toasts cover a
            // missing item or playlist.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIdx);
                        if (audioItem != null) {
                            String track = buildShareText(audioItem);
                            if (track.length() == 0) {
                                track = getString(R.string.listening_to,
                                        AppHelper.getAppName(this, accentColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, track);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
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
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case 6: {
                if (playlist == null) {
                    break;
                }
                final AudioItem audioItem = playlist.getItem(trackIdx);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    gettingTrackItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Second step of the sound chain, after write-settings access. The pending fields are set
     * first, so the dialog and the permission result can find the track. Without storage
     * permission, a rationale dialog may precede the request, which uses the sound code as its
     * request code. With the permission, codes 1, 2 and 3 become ringtone, notification and alarm,
     * and the pending fields are cleared.
     */
    private void saveWithPermission(final int requestCode,
                                    final int trackToSave) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackToSave;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read here rather than requestCode, since
                                // the click arrives after this method has returned.
                                ActivityCompat.requestPermissions(Audio416663.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setSystemSound(trackToSave, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(trackToSave, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(trackToSave, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel, telling them apart by the button value. The cancel
     * listener covers back presses and touches outside, so those also clear or continue the
     * pending request.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancellistener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancellistener).create().show();
    }

    /**
     * The request code is the sound kind from saveWithPermission, and only a grant of the first
     * result sets the sound for pendingTrackIndex. The pending fields are cleared afterwards in
     * every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system screen for
     * modifying system settings for this package, with request code 50, which onActivityResult
     * checks. Cancel and dismissal clear the pending fields.
     */
    private void requestSettingsPermission(final int requestCode,
                                           final int trackToSave) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackToSave;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:"
                                + "com.meltevex.nocopyrightsounds"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Write-settings access needs an explicit grant from API 23 (M); earlier versions grant it at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called when a fetch finishes. The task and item are forgotten at once. The dialog work is
     * posted to the handler so it runs on the UI thread whatever thread calls this: the progress
     * dialog is removed, the fields are filled, the scroll offset is reset and the info dialog is
     * shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    applyTrackInfo(Audio416663.this, item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the fetch and its item; the info dialog shown next starts at the top.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        gettingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. Example: with lastBadHtml "s1", URI
     * "s2" gives true and a new fetch, while "s1" gives false and empty stream info.
     */
    private boolean isNewTrackInfo(final String firstUri) {
        return ((firstUri != null)
                && (!firstUri.equals(lastBadHtml)));
    }

    /**
     * DIALOG_TRACK_INFO is the info display and DIALOG_PROGRESS the progress shown while fetching.
     * Both ways of closing the info dialog clear showingTrackInfo, so it is not shown again after
     * recreation. Cancelling the progress dialog stops the fetch and removes the dialog, so the
     * next request builds a fresh one.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PROGRESS: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO:
                // Inflated anew whenever the dialog is created, replacing the reference that
                // onPrepareDialog and the saved scroll offset use.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown, including a reused one. For the info dialog, each
     * section's heading, rule and text are shown only for a non-empty value, and a missing title
     * is replaced by the no-title string. For the progress dialog, this is where the fetch starts.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = trackInfoView.findViewById(
                                R.id.title_text);
                        if (textView != null) {
                            String text = null;
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                text = trackInfoTitle;
                                textView.setText(text);
                            } else {
                                text = getString(R.string.track_has_no_title);
                                textView.setText(text);
                            }
                        }
                        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        final View albumLine = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        final View yearLine = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The saved offset is applied by posting the scroll, so it runs
                                // after the text is laid out; only a dialog with a description
                                // restores its scroll position.
                                final ScrollView scrollView = (ScrollView)
                                        trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // Chooses the fetch. A live stream with a new URI loads stream info through
                // HtmlLoadTask, while one whose URI equals lastBadHtml gets empty info at once. An
                // asset is read through AssetInfoTask, and anything else goes to MetadataTask.
                // With no item, an error runnable is posted.
                final AudioItem getting = gettingTrackItem;
                if (getting != null) {
                    if (getting.type.isLiveStream()) {
                        if (isNewTrackInfo(getting.uri)) {
                            gettingTrackItem = getting;
                            final HtmlLoadTask loadStreamInfoTask = new HtmlLoadTask(
                                    new Audio416663TrackInfoLoadListener(this, getting));
                            trackInfoTask = loadStreamInfoTask;
                            loadStreamInfoTask.execute(new String[]{getting.uri});
                        } else {
                            showTrackInfo(getting, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackItem = getting;
                        final TrackInfoListener callback = new Audio416663TrackInfoCallback(this,
                                getting);
                        if (getting.isAsset()) {
                            final AssetInfoTask assetLoadTask = new AssetInfoTask(callback);
                            trackInfoTask = assetLoadTask;
                            try {
                                // Asset names resolve under the playlist folder: folder "f" and
                                // URI "t.mp3" open "f/t.mp3", while a null or empty folder leaves
                                // the URI as is. openFd throws IOException for a missing asset or
                                // one stored compressed. The catch then forgets the fetch and
                                // posts Audio416663ShowTrackInfoRunnable for the item.
                                String assetName = getting.uri;
                                String folder = playlist.folder;
                                if (folder != null) {
                                    if (!"".equals(folder)) {
                                        folder += "/";
                                        assetName = folder + assetName;
                                    }
                                }
                                assetLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio416663ShowTrackInfoRunnable(this, getting));
                                }
                            }
                        } else {
                            final MetadataTask metadataTask = new MetadataTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{getting.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio416663TrackInfoErrorRunnable(this));
                    }
                }
                break;

        }
    }

    /**
     * Code 50 returns from the write-settings screen. The result code is ignored and access is
     * checked again. If access is granted and a request is pending, the chain continues into
     * saveWithPermission for the storage check; otherwise the pending fields are cleared.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        saveWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony. When no TelephonyManager is returned,
     * the method reports that telephony is present.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Last step of the sound chain. It requires mounted external storage, a playlist, a valid
     * index and a track that is not a live stream. A ringtone also requires telephony, while
     * notification and alarm sounds do not. The work is handed to SetRingtoneService with the
     * item, the folder and the sound type, and its replies reach SetRingtoneReceiver. Each failed
     * check ends in a toast.
     */
    private void setSystemSound(final int selectedTrack, final int sound) {
        final boolean isStateMounted = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        if (isStateMounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(selectedTrack)) {
                    audioItem = playlist.getItem(selectedTrack);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(sound)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (sound != RingtoneManager.TYPE_RINGTONE)) {
                        final Intent setRingtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        setRingtoneIntent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra(
                                "com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_TYPE", sound);
                        startService(setRingtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(sound)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, and the
     * callers here pass only those three.
     */
    private String getSoundTypeName(final int sound) {
        switch (sound) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + sound);
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, then adds the URI when it may
     * be shared and wraps the whole in the listening_to string. For example, title "Song" with
     * only artist "B" gives "Song (B)". Without a title the URI alone is used, and a null item
     * or one with neither yields "".
     */
    private String buildShareText(final AudioItem item) {
        String track = "";
        if (item != null) {
            final String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                track = title;
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));
                // With an album, the parenthesis lists album, then artist, then year: album "A"
                // and artist "B" give "Song (A, B)". Without an album it starts with the artist,
                // or holds the year alone.
                if (hasAlbum || hasArtist || hasYear) {
                    track += " (";
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            track += artist;
                            if (hasYear) {
                                track += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                track += year;
                            }
                        }
                    }
                    track += ")";
                }
                if (item.hasShareableUri()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
            } else {
                final String path = item.uri;
                if ((path != null) && (path.length() > 0)) {
                    track = item.uri;
                }
            }
        }
        if (track.length() > 0) {
            track = getString(R.string.listening_to, track);
        }
        return track;
    }

    /**
     * Handles the playback controls by view ID. Play hands the local list to the service and
     * starts at its current index, or at 0 without a list. Play, pause and stop do nothing until
     * the service is connected. Previous and next go to the service only when it is playing this
     * list; otherwise they move the local index and redraw the rows without starting playback.
     * Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else {
            if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else {
                if (id == R.id.stop) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                } else {
                    if (id == R.id.prev) {
                        if (isPlayingCurrentPlaylist()) {
                            startService(new Intent(audioService.getPreviousAction(), null, this,
                                    audioService.getClass()));
                        } else if (playlist != null) {
                            playlist.previous();
                            final RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (id == R.id.next) {
                            if (isPlayingCurrentPlaylist()) {
                                startService(new Intent(audioService.getNextAction(), null, this,
                                        audioService.getClass()));
                            } else if (playlist != null) {
                                playlist.next(Playlist.AdvanceReason.MANUAL);
                                final RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (id == R.id.indicator_shuffle) {
                                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                            getString(R.string.audio_shuffle_is_on));
                                } else {
                                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                            getString(R.string.audio_shuffle_is_off));
                                }
                            } else {
                                if (id == R.id.indicator_repeat) {
                                    final Playlist.RepeatMode mode = getRepeatMode();
                                    switch (mode) {
                                        case OFF:
                                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                    getString(R.string.repeating_current_song));
                                            break;
                                        case ONE_TRACK:
                                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                                    getString(R.string.repeating_all_songs));
                                            break;
                                        case ALL_TRACKS:
                                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // mark the refresh action as busy, or defer that until the menu item exists
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Drops the spinner and any deferred request, so a later onCreateOptionsMenu will not start it
     * again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up afresh on each call. When the service is playing this list, it sets
     * the bar's maximum to the duration, shows the position and total time, restarts
     * progressUpdater if playing and installs a new seek listener. Otherwise the bar is disabled,
     * the times read 0:00, the title becomes no_track, blinking stops and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the title view has not been
                    // resolved yet, no title was recorded, or the title still reads no_track. Any
                    // other recorded title, such as an error message, stays in place.
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(final SeekBar seekBar,
                                                  final int progress, final boolean fromUser) {
                        // Only user drags seek. For a list the service is not playing, the label
                        // still follows the thumb, but no seek is sent.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                        // Nothing handled here
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                        // Nothing handled here
                    }
                });

                final boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The current list is published through setCurrentPlaylist before the SAVE request is sent,
     * since the request itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.meltevex.nocopyrightsounds." + "Audio416663.PlaylistManager.action.SAVE",
                null,
                this, Audio416663_PlaylistManager.class);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME",
                "Audio416663_playlist.json");
        Audio416663_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only when playing and the service holds this list. Exactly one of the
     * two buttons is visible after the call, provided both are found.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential mode shows the plain shuffle icon in indicatorColor. Shuffle keeps the current
     * drawable and switches it to controlColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode currentMode) {
        final ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (currentMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // do any user interface setup for the particular repeat mode
    private void updateRepeatIndicator(final Playlist.RepeatMode currentMode) {
        // OFF uses the plain repeat icon in indicatorColor and ONE_TRACK switches to the
        // repeat-one icon; ONE_TRACK and ALL_TRACKS end with the controlColor filter.
        final ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (currentMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are skipped. The Toast is created once with empty text and reused
     * afterwards.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // update the total time string as playback progresses
    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // update the current time string
    private void setCurrentTime(final String time) {
        // The view is looked up once and cached; the blink timer toggles this same view.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // display the current track's title
    private void setTrackTitle(final String title) {
        // statusText is updated before the view lookup, so it holds the title even when the view
        // is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // stop blinking the playback position indicator
    private void stopBlinking() {
        // Blinking stops only once the time label has been resolved. The label is made visible
        // again, so the last tick cannot leave it hidden.
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Static, and handed the activity explicitly. With real stream info, found by an identity
     * check against StreamInfo.empty(), the title is the item title, a blank line and the song
     * title. The status block then lists online or offline status, current and unique listeners,
     * peak, maximum and bitrate on separate lines. Artist, album and year are cleared in every
     * case, and the description comes from the item. Example: title "Radio" and song "Tune" give
     * "Radio", an empty line, then "Tune".
     */
    private static void applyTrackInfo(final Audio416663 activity, final AudioItem audioItem, final StreamInfo result) {
        if ((result != null) && (result != StreamInfo.empty())) {
            final String newLine = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                activity.trackInfoTitle = audioItem.title + newLine + newLine +
                        result.getSongTitle();
            } else {
                activity.trackInfoTitle = audioItem.title;
            }
            activity.trackInfoShoutcast = activity.getString(result.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newLine + activity.getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) +
                    newLine + activity.getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    newLine + activity.getString(R.string.metadata_max_listeners, result.maxListeners) +
                    newLine + activity.getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = audioItem.description;
    }

    /**
     * Hands a freshly loaded list to the service while keeping the playing position, and needs
     * both the service and the list. If the service's list differs from ours and does not match
     * the loaded one, the service keeps its own list. When the service's list equals ours, only
     * the playback state is copied. Otherwise the current index is carried over before the state
     * is copied. A service with no list simply receives the loaded one.
     */
    private void mergeLoadedPlaylist(final Playlist loadedPlaylist) {
        if (audioService == null) {
            return;
        }
        if (loadedPlaylist == null) {
            return;
        }
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.syncState();
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.matches(loadedPlaylist)) {
                    // merge not possible
                    return;
                }
                // The service's index is kept when it still points at the item being played;
                // otherwise that item is looked up in the loaded list, first by item and then by
                // URI. Example: index 4 still playing item 4 stays 4. A result of -1 leaves the
                // loaded list's index unchanged.
                int index = servicePlaylist.getCurrentIndex();
                if ((index == -1)
                        || (!AudioItem.areSameTrack(
                        servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = loadedPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (loadedPlaylist.isValidIndex(index)) {
                    loadedPlaylist.setCurrentIndex(index);
                }
            }
            loadedPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(loadedPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void refreshModes() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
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

    /**
     * Overrides the base hook with no action.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // results of the ringtone service need no handling here
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's list. STATE_CHANGED
     * converts the STATE extra with valueOf, which throws for a null or unknown name. It then
     * updates buttons, title, times and blinking for the new state and redraws the rows.
     * POSITION_CHANGED moves the bar and label, NOW_PLAYING_TEXT_CHANGED updates the title, and
     * ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean samePlaylist = isPlayingCurrentPlaylist();
            if (samePlaylist) {
                if ("com.meltevex.nocopyrightsounds.broadcast.STATE_CHANGED".equals(action)) {
                    final String playbackStateText =
                            intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.STATE");
                    intent.getIntExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
                    final AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(playbackStateText);
                    switch (playbackState) {
                        // Preparing already shows the pause button and a zeroed position, before
                        // the service reports Playing.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stop blanks the title unless it already reads no_track.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // A full refresh sets duration and position and restarts progressUpdater.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            blinkHelper.start();
                            break;
                    }
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.meltevex.nocopyrightsounds.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int seekPosition = intent.
                                getIntExtra("com.meltevex.nocopyrightsounds.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else {
                    if ("com.meltevex.nocopyrightsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText =
                                intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes no_track. While the service is stopped, new text is
                        // replaced by a blank title unless the title already reads no_track.
                        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                            nowPlayingText = getString(R.string.no_track);
                        } else if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        nowPlayingText = "";
                                    }
                                }
                            }
                        }
                        setTrackTitle(nowPlayingText);
                    } else if ("com.meltevex.nocopyrightsounds.broadcast.ERROR".equals(action)) {
                        final String errorMessage = intent.
                                getStringExtra("com.meltevex.nocopyrightsounds.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the manager's replies. PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's
     * current list and reapply the stored modes. They then merge it into the service, rebind the
     * adapter and indicators, and hand it to the service when it had no list or held the old one.
     * wasPlaying is computed before the local list is replaced, so the comparison uses the old
     * list. A load is also saved back and refreshes the controls. PLAYLIST_NOT_LOADED falls back
     * to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean wasPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Audio416663_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    updateAdapter();
                    refreshModes();
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlayingCurrentPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        blinkHelper.start();
                    }
                }
            } else if ("com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean wasPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Audio416663_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    updateAdapter();
                    refreshModes();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is cleared even when the manager returned no list.
                hideRefreshItem();
            } else if ("com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant, and only an expansion error clears
                // the spinner. This local variable shadows the field, so the title on screen is
                // untouched.
                final String statusText =
                        intent.getStringExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback, for every item of the
     * playlist, on a background thread. It reads the activity's fields through activity, which
     * must be set before execute. The loop checks isCancelled before each item, so onStop's cancel
     * stops it between items. The Boolean result says whether any record changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio416663 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean needRefresh = false;
            // Without the service, only the cached flag is reconciled; with it, auto-download of
            // queued items and the playing states are handled too.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                final boolean enabled = CachePrefs.isKeepCachedEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean samePlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // A placeholder from AudioItem.empty() stands in for the current item when
                        // the service plays another list.
                        currentItem = AudioItem.empty();
                    }
                    for (int i = 0, count = activity.playlist.size();
                         (i < count) && (!isCancelled()); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String sourceUri = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(sourceUri)) {
                                final CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(sourceUri);
                                // A flagged entry loses its flag when keeping is disabled or its
                                // file is gone. An unflagged DOWNLOADED entry gains the flag if
                                // keeping is enabled and the file exists; otherwise it drops back
                                // to NONE. Example: keeping enabled, flag set, file deleted:
                                // isCached is false, the flag is cleared and needRefresh becomes
                                // true.
                                if (cacheItem.cached) {
                                    if (!((enabled) && (activity.isCached(cacheItem.fileName)))) {
                                        activity.cacheService.setItemFlag(sourceUri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((enabled) && (activity.isCached(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(sourceUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Auto-download starts queued remote downloads that are not live
                                // streams. A row still marked PLAYING or STREAMING becomes STOPPED
                                // unless it is the service's current item in the shared list.
                                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isRemote()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && ((!samePlaylist) || (!isCurrent))) {
                                    activity.cacheService.setItemStatus(sourceUri,
                                            CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                            // The current item of the shared list takes its state from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused. A
                            // stopped service leaves the record as it is.
                            if ((samePlaylist) && (isCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(sourceUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(sourceUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(sourceUri,
                                            CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0, count = activity.playlist.size();
                         (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            if (activity.cacheService.hasItem(sourceUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(sourceUri);
                                if (cacheItem.cached) {
                                    if ((!enabled) || (!activity.isCached(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(sourceUri, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if ((enabled) && (activity.isCached(cacheItem.fileName))) {
                                            activity.cacheService.setItemFlag(sourceUri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The cast relies on doInBackground returning a Boolean; a cancelled task does not
            // redraw.
            final boolean needRefresh = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (needRefresh) {
                    if (activity.recycler != null) {
                        final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
