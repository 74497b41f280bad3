/*
 * Shows one playlist in a RecyclerView and controls its playback by sending intents to a bound
 * AudioService, while a bound AudioCacheService keeps the per-track download state. onCreate
 * either builds the playlist from resource arrays or asks Audio375877_PlaylistManager to load or
 * expand it. The manager answers with local broadcasts, and PlaylistManagerReceiver turns each
 * answer into a new playlist that is merged with whatever the service is already playing. onStart
 * binds both services and registers three receivers, and onStop undoes all of that and hands an
 * expandable playlist to the manager for saving. AudioServiceReceiver broadcasts and a one-second
 * poll keep the seek bar, times, title and play/pause buttons current, and long-press actions pass
 * through permission steps before SetRingtoneService starts.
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

/**
 * Activity that lists the tracks of a playlist and controls their playback through {@link AudioService}.
 */
public class Audio375877 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnTrackMenuListener
{
    private static boolean flag = true;

    //context menu groups
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * Each group id tells onContextItemSelected which action a context item stands for. The
     * ringtone, notification and alarm ids are also used as permission request codes:
     * requestStoragePermission passes them to requestPermissions, and onRequestPermissionsResult
     * switches on them to choose the RingtoneManager type. They must therefore stay distinct from
     * any request code that super handles.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_INFO = 6;

    //dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_PROGRESS stays on screen while track info loads, because onPrepareDialog starts the
     * load. onTrackInfoLoaded then removes it and shows DIALOG_TRACK_INFO in its place.
     */
    private static final int DIALOG_PROGRESS = 3;

    //UI - general
    protected RecyclerView recycler;
    /**
     * Used to scroll back to the row saved under "listIndex" in refreshPlaylistView, and to read
     * the first fully visible row in savePlaylistState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays say the playlist can be expanded. In that case the list comes
     * from the playlist manager instead of the arrays, onStop asks the manager to save it, and
     * onRestart resumes ads. The value is kept across recreation through the saved state.
     */
    private boolean playlistExpandable;
    private boolean pendingPlay; //play first track once the service is connected
    private boolean startProgressOnReady; //show refresh progress once the menu item exists
    /**
     * Set when the system asks for a non-configuration instance during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshItem; //null if no refresh is allowed for this activity
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is saved in
     * the instance state, so a recreated screen keeps the item even when the manager is busy and
     * the value is not computed again.
     */
    private boolean needRefreshAction;
    /**
     * -1 means the colour has not been read yet. onCreate fills it from AppHelper, and the share
     * fallbacks pass it when they ask for the app name.
     */
    int accentColor = -1;
    /**
     * -1 means no permission request is pending. Every exit of the permission flow (deny, cancel,
     * result, or immediate success) resets it together with pendingTrackIndex.
     */
    private int permissionRequestCode = -1; //the context menu group waiting for a permission
    private int pendingTrackIndex = -1; //the track to set as the ringtone, etc. when permission is granted

    //UI - dialogs and flags
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache binding. It is set in onServiceConnected and cleared in onStop and
     * onServiceDisconnected.
     */
    private boolean cacheBound;
    private AsyncLoader cacheLoader;
    /**
     * A new task is started each time the cache service connects. onStop cancels the task that is
     * running, so a stopped screen gets no redraw from it.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, kept across recreation. onTrackInfoLoaded and
     * clearTrackInfo reset it to 0 so that new info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what DIALOG_TRACK_INFO displays. populateTrackInfo fills them
     * and the saved state carries them, so a recreated dialog shows the same text without loading
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A non-null value saved in onSaveInstanceState makes onCreate treat the recreated screen as
     * restoring track info. onCreate then passes a maximum age of 0 to the playlist LOAD request.
     */
    AudioItem pendingItem; //also used to indicate that metadata is loading
    /**
     * Holds the running HtmlLoadTask, AssetInfoTask or MetadataTask. Cancelling the progress
     * dialog or destroying the activity cancels it, and onTrackInfoLoaded and clearTrackInfo drop
     * it once it has finished.
     */
    AsyncTask<?, ?, ?> trackInfoTask;
    /**
     * isNewTrackUrl compares each uri against this value. A live stream whose uri equals it skips
     * the HTML load and gets empty stream info at once.
     */
    volatile String lastTrackUrl; //stream whose status could not be read, so it is not requested again
    /**
     * Set just before DIALOG_TRACK_INFO is shown and cleared by its OK button or by cancelling it.
     * onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;

    //UI - audio player
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A receiver field is non-null only while that receiver is registered. onStart creates and
     * registers it when the field is null, and onStop unregisters it and nulls the field, so a
     * receiver is never registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound and bindingPending together guard the bindService/unbindService pair. A bind
     * that is still in flight counts as bound for onStop, so the connection is always unbound
     * before the next onStart binds it again.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Null until audioConnection connects. onDestroy clears it, but onServiceDisconnected does
     * not, so code must not treat a non-null value as proof of a live binding.
     */
    private AudioService audioService;
    /**
     * Can be null while the playlist manager is loading or expanding. PLAYLIST_LOADED,
     * PLAYLIST_EXPANDED and onServiceConnected may replace it with another object.
     */
    private Playlist playlist;
    /**
     * Static, so every instance of this screen shares one reachability checker.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * The can* flags decide which entries onCreateTrackMenu adds and whether onContextItemSelected
     * acts on them. All of them start true here.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean canShowShareMenu = true;
    private int swatchColor;
    /**
     * toolbarColor colours the transport icons and the time and title text. tintColor colours the
     * shuffle and repeat indicators when those modes are off. applyColors replaces both defaults.
     */
    private int toolbarColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Phase of the current-time blink. blinkTimer flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Views are looked up lazily and cached. onStop nulls titleView and seekBar so that the next
     * use finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    private String statusText; //used to save text view state
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read again from PodcastPreferences on every onStart, so a change made in the settings takes
     * effect when the screen returns.
     */
    private StreamType streamMode = StreamType.STREAM;
    /**
     * One Toast object is reused, so each new status message replaces the text of the previous
     * one.
     */
    private Toast toast = null;
    /**
     * Created together with the activity on its main thread. Runnables posted from background
     * callbacks therefore run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means no autoplay is requested. It is taken from the launching intent only on a fresh
     * start and is consumed once, by refreshPlaylistView or onServiceConnected, whichever has both
     * a playlist and a service first.
     */
    private int autoPlayIndex = -1;

    //Playlist manager configuration
    private final static String PLAYLIST_FOLDER = "Audio375877/playlist_837004_750743_375877";
    /**
     * File name that the LOAD, EXPAND and SAVE requests name to the playlist manager, and that the
     * download-then-play intent uses to build its load intent.
     */
    private final static String playlistFile = "Audio375877_playlist.json";

    //Activity overrides

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio375877_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the controls and the list, restores saved dialog and menu flags, then obtains a
     * playlist in one of three ways: start a LOAD in the manager, build the list from resources,
     * or show the list the manager already holds while it works.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be assigned before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio375877_activity_title);

        // The controls layout is inflated into the stub here. With View.NO_ID as the inflated id,
        // the inflated root keeps its own id, so later lookups by that id find it.
        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if(inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are looked up after the stub is inflated, so controls coming
        // from that layout can be found. The null checks allow for a layout that lacks them.
        if(playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        //tools
        ImageButton imageButton;
        imageButton = findViewById(R.id.prev);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        //prepare recycler
        recycler = findViewById(R.id.recycler);
        // The row count may change when the adapter's playlist is replaced, but the recycler's own
        // size does not depend on its content.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if(accentColor == -1)
        {
            accentColor = AppHelper.getAccentColor(this);
        }

        //restore prior state or get initial state
        boolean restoringTrackInfo;
        // restoringTrackInfo ends up true when the dialog was showing or a load was in progress at
        // save time. It then forces a maximum age of 0 for the playlist load below.
        if(savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastTrackUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back on the title view at once, before the service connects.
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        //configure autoplay
        Intent intent = getIntent();
        // A recreated screen does not play the requested track again.
        if(intent != null && savedInstanceState == null)
        {
            // A fresh launch may name a track to start. A missing extra gives -1, meaning no
            // autoplay.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        //create or restore a playlist
        pendingPlay = false;
        // While the manager loads or expands, this activity shows the playlist the manager already
        // holds, if any, until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast assigns the new one.
        // Code running before then must allow for a null playlist.
        if(!Audio375877_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability depends only on the track type and file arrays, so it can be computed
            // before any list exists.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio375877_track_types,
                    R.array.Audio375877_track_files);
            //if the playlist can be expanded, load it through the playlist manager
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms when no track info is
                // showing or loading. While the dialog is involved, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L; //1 day or now
                // The manager answers this LOAD with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED,
                // which makes PlaylistManagerReceiver call expandPlaylist.
                intent = new Intent("com.meltevex.nocopyrightsounds.Audio375877.PlaylistManager.action.LOAD",
                        null, this, Audio375877_PlaylistManager.class);
                intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", playlistFile);
                intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else
            {
                //build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_FOLDER;
                builder = builder.addTracks(this,
                        R.array.Audio375877_track_files,
                        R.array.Audio375877_track_titles,
                        R.array.Audio375877_track_descriptions,
                        R.array.Audio375877_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                //display the playlist
                refreshPlaylistView();
            }
        }
        else //a playlist manager instance exists
        {
            // While the manager is busy, expandability is computed only on a fresh start. A
            // recreated screen keeps the values it restored from the bundle.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio375877_track_types,
                        R.array.Audio375877_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The list the manager already holds is shown until its result arrives.
            playlist = Audio375877_PlaylistManager.getCurrentPlaylist();
            if(playlist != null)
            {
                refreshPlaylistView();
            }
            // During an expansion the refresh spinner is requested now. If the menu does not exist
            // yet, startProgressOnReady carries the request to onCreateOptionsMenu.
            if(Audio375877_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar text colour is known yet, so the colours come from the theme until
        // onToolbarSwatchReady supplies one.
        applyColors(-1);
    }

    /**
     * Applies colors that cannot be configured via the style definition.
     *
     * @param   color   toolbar text color, or -1 to take it from the theme
     */
    private void applyColors(int color)
    {
        // Two colours result. toolbarColor goes to play, pause, prev, next and the time and title
        // text. tintColor, derived from it through the toolbar theme, goes to the shuffle and
        // repeat indicators, and updateShuffleIcon and updateRepeatIcon later switch those
        // indicators between the two.
        if(color == -1)
        {
            //no color given, so take it from the application theme
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme has no toolbar_theme. toolbarColor then keeps its
            // previous value.
            if(resId != 0)
            {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else
        {
            toolbarColor = color;
        }
        //tool icons
        tintColor = toolbarColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(resId != 0)
        {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId),
                    toolbarColor);
        }
        ImageView imageView;
        imageView = findViewById(R.id.play);
        if(imageView != null)
        {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if(imageView != null)
        {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(toolbarColor);
        }

        textView = findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(toolbarColor);
        }
        imageView = findViewById(R.id.prev);
        if(imageView != null)
        {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if(imageView != null)
        {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if(imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if(textView != null)
        {
            textView.setTextColor(toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int headerTextColor)
    {
        // -1 means no swatch is available. The controls keep their background, but the text
        // colours are still applied below.
        if(swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if(controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }

        // headerTextColor may itself be -1, and applyColors then takes the colour from the theme.
        applyColors(headerTextColor);
    }

    private static String getEventName()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        //read stream mode setting on start
        streamMode = PodcastPreferences.getPlayerType(this);

        // The audio service is bound only when it is neither bound nor being bound. onStop unbinds
        // under the same condition, so binds and unbinds stay paired.
        if(!serviceBound && !bindingPending)
        {
            bindingPending = true;
            Intent intent = new Intent("com.meltevex.nocopyrightsounds.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, because onStop unbinds it on
        // every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The receivers listen through LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach them.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.meltevex.nocopyrightsounds.broadcast.STATE_CHANGED");
            filter.addAction("com.meltevex.nocopyrightsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meltevex.nocopyrightsounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.meltevex.nocopyrightsounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.meltevex.nocopyrightsounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meltevex.nocopyrightsounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.meltevex.nocopyrightsounds.Audio375877.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meltevex.nocopyrightsounds.Audio375877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meltevex.nocopyrightsounds.Audio375877.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meltevex.nocopyrightsounds.Audio375877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meltevex.nocopyrightsounds.Audio375877.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If audioService is still set from an earlier start, the widgets show its state at once.
        // Otherwise they are reset, and onServiceConnected calls this again.
        updateNowPlayingUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads are resumed on restart only for an expandable playlist.
        if(playlistExpandable)
        {
            AdHelper.resume();
        }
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

        // The scroll row, playback state and current index are stored on every pause, so
        // refreshPlaylistView can scroll back after the screen returns.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is handed to the manager for saving, except while the manager is
        // already saving or expanding.
        if(playlistExpandable && !Audio375877_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        // The refresh task is cancelled before the cache service is unbound, because the task
        // reads that service.
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The connection is unbound even if the bind never completed. Both flags are cleared, so
        // the next onStart binds again.
        if(serviceBound || bindingPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }
        // Matches the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on the next start.
        titleView = null;
        seekBar = null;
        // No refresh spinner is left on the menu item while the screen is stopped.
        // startProgressOnReady is cleared as well.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // A running info task is cancelled, so its result is not delivered to a destroyed
        // activity.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // A blink left running would keep ticking and hold the destroyed activity.
        blinkTimer.stop();
        // Cleared last, after the tasks and the blink timer are stopped.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the instance is being retained across a configuration change. onPause
        // clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // The pending item is saved only while a load is in progress. Its presence is what
        // onCreate uses to detect an interrupted load.
        if(pendingItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastTrackUrl);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // key is written, and onCreate falls back to 0.
        if(showingTrackInfo)
        {
            if(trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let a recreated screen restore the refresh spinner, keep or drop the refresh
        // item, and skip computing expandability again while the manager is busy.
        state.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save the result, then
     * shows the refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.meltevex.nocopyrightsounds.Audio375877.PlaylistManager.action.EXPAND",
                                    null, getApplicationContext(),
                                    Audio375877_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_FOLDER;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Before EXPAND starts, the manager's current playlist is replaced with a list built
        // without addTracks. That list carries this screen's folder, load mode, shuffle and repeat
        // modes, and id.
        Audio375877_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio375877_track_files);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio375877_track_titles);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio375877_track_descriptions);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio375877_track_types);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", playlistFile);
        // Because the manager is asked to save after expanding, the PLAYLIST_EXPANDED handler does
        // not call savePlaylistToFile.
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Called after startService, so the spinner also appears when the menu is not ready yet.
        showRefreshAction();
    }

    /**
     * Attaches the adapter on first use and otherwise swaps in the current playlist. It then
     * scrolls back to the saved row and starts any waiting play request, which needs both a
     * playlist and a connected service.
     */
    private void refreshPlaylistView()
    {
        if(recycler == null)
        {
            return;
        }

        // The adapter is created once. Later calls reuse it, so its listeners and layout stay the
        // same.
        if(recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio375877));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        //restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int pos = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }

        //start a pending play request
        if(playlist != null && audioService != null)
        {
            if(autoPlayIndex >= 0)
            {
                boolean isPlayingThisList = playlist.matches(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or paused on a different list.
                // For example, with autoPlayIndex 3 and the service paused on another playlist,
                // track 3 plays. If the service is playing, nothing starts but the index is still
                // consumed.
                if(audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThisList))
                {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else
            {
                // This return leaves pendingPlay unchanged, which is harmless because it is false
                // here.
                if(!pendingPlay)
                {
                    return;
                }
                boolean isPlayingThisList = playlist.matches(audioService.getPlaylist());

                if(audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThisList))
                {
                    playTrackAt(0);
                }
            }
            pendingPlay = false;
        }
    }

    //ClickListener interface

    @Override
    public final void onItemClick(int index)
    {
        // Negative indices, such as a click without a valid row, are ignored.
        if(index < 0)
        {
            return;
        }

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    //additional methods

    private void playTrackAt(int index)
    {
        // Marks the index as current in the activity's list. If the adapter has an item there and
        // the service is connected, the service gets this playlist and a play intent with the
        // index.
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if(item != null && audioService != null)
        {
            //set active playlist now to ensure activity playlist is used
            audioService.setPlaylist(playlist);
            // startIndex and autostart are reset before the play intent, as everywhere else this
            // activity hands the service a playlist.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX", index);
            // Starting the service as well as binding it keeps playback running after onStop
            // unbinds.
            startService(intent);
            // Forces setTrackTitle to look the title view up again on the next update.
            titleView = null;
            // When the service is not bound, it is bound with the same intent and the UI update is
            // skipped. onServiceConnected then calls updateNowPlayingUi.
            if(!serviceBound)
            {
                bindingPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. Several screens can reach it
     * by name, unlike the per-activity file used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
                "com.meltevex.nocopyrightsounds.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the activity's playlist, the repeat icon and the stored
     * preference, in that order, then shows status as a toast if it is non-empty. Menu callers
     * pass null so that no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        //update button
        updateRepeatIcon(mode);

        //update preferences
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        //display status if any
        if((status != null) && (status.length() > 0))
        {
            showToast(status);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String status)
    {
        // The activity's list is shuffled again each time SHUFFLE is chosen.
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist;
        if(audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        else
        {
            audioServicePlaylist = null;
        }
        // The service list is shuffled only when there is no activity list, or when hasSameOrder
        // reports that its order differs from the activity list.
        if(audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE
                    && ((playlist != null) ? !audioServicePlaylist.hasSameOrder(playlist) : true))
            {
                audioServicePlaylist.shuffle();
            }
        }

        //update button
        updateShuffleIcon(mode);

        //update preferences
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // Stored under PLAYLIST_MODE. getShuffleMode and onPrepareOptionsMenu read it from
                // there.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        //display status if any
        if((status != null) && (status.length() > 0))
        {
            showToast(status);
        }
    }

    /**
     * The stored preference wins. The playlist, the service and OFF are used as fallbacks only
     * when no preferences object is available. With nothing stored, the default name "OFF" gives
     * OFF. valueOf accepts exactly the names written by setRepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode;

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            repeatMode = null;
        }

        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order of sources as getRepeatMode. With nothing stored, SEQUENTIAL is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            shuffleMode = null;
        }

        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index when
     * a playlist exists. NO_POSITION appears when no row is fully visible, for example in an empty
     * list, and is stored as 0.
     */
    private void savePlaylistState()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is allowed, the share item is pinned to the action bar with its own icon.
        // Otherwise it is removed.
        if(canShowShareMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Without a refresh action, refreshItem is nulled, so showRefreshAction only records the
        // request.
        if(!needRefreshAction)
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        else
        {
            //store reference for later to use as a progress indicator
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if(startProgressOnReady)
            {
                showRefreshAction();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the sub-menu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        //check the correct menu options for shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if(shuffleSubMenu != null)
            {
                MenuItem shuffleModeItem =
                        shuffleSubMenu.findItem(
                                (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        //check the correct menu options for repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if(repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the OFF entry when the mode is none of the listed cases.
                int repeatItemId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatItemId);
                if(repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
            // This entry shows a fixed message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saving the scroll row first lets refreshPlaylistView scroll back to it once
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                //force updating list from asset file
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Builds the share text. Without a playing track it uses the playlist's current item.
            // Otherwise it uses the service's now-playing text, unless that equals the no_track
            // text, and appends the current item's uri when it is shareable. For example, title
            // "Song" with a shareable uri gives the listening_to phrase for "Song", a space, then
            // the uri.
            case R.id.share:
                String status = "";
                if(audioService == null || !audioService.hasTrack())
                {
                    if(playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        status = buildListeningText(playlist.getCurrentItem());
                    }
                }
                else
                {
                    String itemTitle = audioService.getNowPlayingText();
                    if(itemTitle != null && itemTitle.length() > 0 &&
                           !itemTitle.equals(getString(R.string.no_track)))
                    {
                        status = getString(R.string.listening_to, itemTitle);
                    }
                    //append the address of web content
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri())
                    {
                        if(status.length() > 0)
                        {
                            status = status + " ";
                        }
                        status = status + currentItem.uri;
                    }
                }
                // With nothing else to share, the app name fills the phrase.
                if(status.length() == 0) //nothing was set, display default message
                {
                    status = getString(R.string.listening_to,
                            AppHelper.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);

                startActivity(shareIntent);
                handled = true;
                break;

            // The repeat entries count as handled only when a playlist exists. Otherwise super
            // receives the item.
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The shuffle entries leave handled false, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The stop request is sent through startService with the service's own stop action,
            // and the item counts as handled even with no service.
            case R.id.stop:
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    //Context menu

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is connected, the playlist exists, and the two playlists
        // match. Most controls and every AudioServiceReceiver update depend on this.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Called when the context menu for a track is being built.
     *
     * @param menu The context menu that is being built
     * @param position The position of the element.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Each entry stores the row position as its item id and the action as its group id.
        // onContextItemSelected reads both back.
        if(playlist == null)
        {
            return;
        }
        if(!playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs the can flag and a phone service. The notification, alarm and
        // share entries depend only on their flags.
        if(canSetRingtone && hasPhoneService())
        {
            menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(canSetNotificationSound)
        {
            menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
        }
        if(canSetAlarmSound)
        {
            menu.add(CONTEXT_GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
        }
        if(canShare)
        {
            menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateTrackMenu stores the track position as the item id and the action as the group
        // id, so this id is an index into the playlist. An id of -1 is handed to super.
        int index = item.getItemId();
        if(index == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Shared by several cases below. Each one assigns it before reading it.
        AudioItem audioItem;
        switch(item.getGroupId())
        {
            // With settings write access, the flow goes on to the storage permission step.
            // Otherwise the write-settings dialog comes first, and onActivityResult resumes with
            // the storage step.
            case CONTEXT_GROUP_RINGTONE:
                if(canSetRingtone)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(CONTEXT_GROUP_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, index);
                    }
                }
                break;

            case CONTEXT_GROUP_NOTIFICATION:
                if(canSetNotificationSound)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(CONTEXT_GROUP_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION, index);
                    }
                }
                break;

            case CONTEXT_GROUP_ALARM:
                if(canSetAlarmSound)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(CONTEXT_GROUP_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_GROUP_ALARM, index);
                    }
                }
                break;

            // Shares the listening_to phrase for the chosen row, falling back to the app name. A
            // missing item or playlist gives an error toast instead.
            case CONTEXT_GROUP_SHARE:
                if(canShare)
                {
                    Intent sharingIntent = null;
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            String listeningText = buildListeningText(audioItem);
                            if(listeningText.length() == 0)
                            {
                                listeningText = getString(R.string.listening_to,
                                        AppHelper.getAppName(this, accentColor));
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if(sharingIntent != null)
                    {
                        startActivity(sharingIntent);
                    }
                }
                break;

            // Storing the item and showing the progress dialog makes onPrepareDialog start the
            // load that suits the item's type.
            case CONTEXT_GROUP_INFO:
                if(playlist != null)
                {
                    AudioItem contextItem = playlist.getItem(index);
                    if(contextItem != null)
                    {
                        contextItem.type.isLiveStream();
                        //the progress dialog loads the track info
                        pendingItem = contextItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case 11: //download, then play
                if(playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Download, then play. A PLAY intent for AudioService carries the index,
                        // playlist id, manager prefix, title and a PendingIntent for a manager
                        // LOAD, and is wrapped in a PendingIntent that the download triggers when
                        // it ends. Each PendingIntent gets its own request code from IdGenerator,
                        // so one does not overwrite another.
                        int requestCode = IdGenerator.next();
                        Playlist playlist1 = playlist;
                        String audioTitle = audioItem.title;
                        Intent playIntent = new Intent("com.meltevex.nocopyrightsounds.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
                        if(playlist1 != null)
                        {
                            playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_ID",
                                            playlist1.id);
                        }
                        playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio375877_PlaylistManager.getActionPrefix());
                        if(audioTitle != null && !audioTitle.isEmpty())
                        {
                            playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TITLE",
                                            audioTitle);
                        }
                        Intent loadIntent = Audio375877_PlaylistManager.createLoadIntent(this, playlistFile);
                        playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playRequestIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        // A null PendingIntent means nothing can start the track after the
                        // download, so an error is shown instead.
                        if(playRequestIntent != null)
                        {
                            //use service if active, Intent if new
                            if(audioCacheService != null)
                            {
                                // The bound service receives the request directly. The intent path
                                // below starts the cache service with the same uri and autoplay
                                // data.
                                audioCacheService.startDownload(audioItem.uri, false, true,
                                        playRequestIntent);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.meltevex.nocopyrightsounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI",
                                                audioItem.uri);
                                intent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY",
                                                true);
                                intent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY_INTENT",
                                                playRequestIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                             R.string.error_unable_to_start_audio_service,
                                             Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            // Download only. Live streams and non-remote items are skipped.
            case 12: //download
                if(playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.meltevex.nocopyrightsounds.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);
                            intent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI",
                                            audioItem.uri);
                            intent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // A running download can be cancelled only through the bound cache service.
            case 13:
                if(playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both ids play the chosen row, like a plain click on it.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when this playlist is the one playing and the chosen row is
            // its current track.
            case 16: //pause the current track
                if(audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass()));
                }
                break;

            case 17: //stop the current track
                if(audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass()));
                }
                break;

            // Resets a track's position. For the current track of this playlist the service seeks
            // to 0 and the cached length is zeroed. For any other row only the cached length is
            // zeroed, which needs the cache service. The rows are redrawn only when something
            // changed.
            case 18:
                if(audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                        {
                            audioCacheService.setItemLength(playlist.getTrackKey(index), 0);
                        }
                        changed = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setItemLength(playlist.getTrackKey(index), 0);
                        changed = true;
                    }
                    if(changed)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file, either through the bound service or by starting it with a
            // DELETE intent for the uri.
            case 19: //delete the cached file
                if(playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.meltevex.nocopyrightsounds.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the pending action and row first, because the answer arrives later in
     * onRequestPermissionsResult or the dialog callbacks. If storage permission is already
     * granted, the action runs now and the pending state is cleared.
     */
    private void requestStoragePermission(int type, int selectedIndex)
    {
        permissionRequestCode = type;
        pendingTrackIndex = selectedIndex;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permission != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, the dialog explains first, and only OK
            // requests the permission. Without a rationale the request goes out at once, with the
            // group id as request code.
            if(ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int selection)
                            {
                                switch(selection)
                                {
                                    case DialogInterface.BUTTON_POSITIVE: //allow
                                        ActivityCompat
                                                .requestPermissions(Audio375877.this,
                                                        new String[]{
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                        permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: //deny
                                    default:
                                        // Declining or cancelling drops the pending action, so no
                                        // later result applies it.
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                //request permission outright
                ActivityCompat.requestPermissions(this,
                        new String[]
                                {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                        type);
            }
        }
        else //have storage permission already
        {
            // Maps each context group to its RingtoneManager type. Any other value is ignored.
            switch(type)
            {
                case CONTEXT_GROUP_RINGTONE:
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_GROUP_ALARM:
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which value it receives. Back
     * or an outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch(requestCode)
        {
            // Each group case applies its sound type only when the first result is a grant.
            case CONTEXT_GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_GROUP_NOTIFICATION:
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_GROUP_ALARM:
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending action is cleared after every result, handled or passed to super.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows an explanation first. OK opens the system screen that lets this package write
     * settings, with request code 50, and onActivityResult checks for that code.
     */
    private void requestWriteSettingsPermission(int type, int selectedIndex)
    {
        permissionRequestCode = type;
        pendingTrackIndex = selectedIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int selection)
                    {
                        switch(selection)
                        {
                            case DialogInterface.BUTTON_POSITIVE: //allow
                            {
                                //the result arrives in onActivityResult()
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.meltevex.nocopyrightsounds"));
                                // The pending action and row stay stored while the settings screen
                                // is open.
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE: //deny
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        // Before Android M (API 23) no special access is needed, so the check passes.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? (Settings.System.canWrite(this)) : true;
    }

    /**
     * Called from the stream status listener and onPrepareDialog. The task and pendingItem are
     * cleared at once, so a save or a cancel no longer sees a load in progress. The dialog work is
     * posted to handler, which was created with the activity and so runs on the activity's thread.
     */
    void onTrackInfoLoaded(final AudioItem contextItem, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed and the fields are filled before the info
                    // dialog is shown. showingTrackInfo is set first because onPrepareDialog fills
                    // the views only while it is true.
                    removeDialog(DIALOG_PROGRESS);
                    populateTrackInfo(contextItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackUrl(contextItem.uri);
                }
            });
        }
    }

    /**
     * Drops the finished info request and the old scroll offset before a helper shows the track
     * info dialog.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingItem = null;
        // A new dialog opens scrolled to the top.
        trackInfoScrollY = 0;
    }

    private boolean isNewTrackUrl(String url)
    {
        // A null uri is never new. For example, with lastTrackUrl "s1", "s1" gives false and "s2"
        // gives true.
        return (url != null) && (!url.equals(lastTrackUrl));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                final LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is replaced each time the dialog is created, and onPrepareDialog
                // fills that latest view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The OK button and cancel both clear the showing flag, so a later
                                // save does not restore a closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // A cancel while a task runs stops it with interruption, drops pendingItem
                        // so a later save does not restart the load, and removes the dialog so the
                        // next show builds a new one.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true); //stop fetch or read process
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // DIALOG_TRACK_INFO fills its views from the saved strings. DIALOG_PROGRESS starts the
        // load that will later replace it.
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO)
        {
            if(showingTrackInfo && (trackInfoView != null))
            {
                TextView textView;
                View headingView, lineView;

                textView = trackInfoView.findViewById(R.id.title_text);
                if(textView != null)
                {
                    // An empty or missing title shows the track_has_no_title text.
                    if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section has a heading, a divider and a text. All three are shown when the
                // text is non-empty and hidden with GONE when it is null or empty. The album,
                // year, shoutcast and description sections below follow the same pattern.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                        if(scroll != null)
                        {
                            // The scroll is posted so it runs after the text has been laid out.
                            // Scrolling earlier would be clamped against an empty view.
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, Audio375877.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == DIALOG_PROGRESS)
        {
            // A null pendingItem, for example after a cancel, leads to the error runnable below
            // instead of a load.
            AudioItem item = pendingItem;
            if(item != null)
            {
                // A live stream that has not been seen gets an HTML status load. A stream equal to
                // lastTrackUrl reports empty info at once.
                if(item.type.isLiveStream())
                {
                    if(isNewTrackUrl(item.uri))
                    {
                        //read the status of the stream
                        pendingItem = item;
                        HtmlLoadTask.LoadListener listener = new Audio375877TrackInfoLoadListener(this, item);
                        HtmlLoadTask task = new HtmlLoadTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        onTrackInfoLoaded(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    TrackInfoListener listener = new Audio375877TrackInfoCallback(this, item);
                    // Asset files are opened by path inside the assets, with the playlist folder
                    // in front when it is non-null and non-empty. For example, folder "f" and uri
                    // "t.mp3" give "f/t.mp3".
                    if(item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String url = item.uri;
                            String audioFolder = playlist.folder;
                            if((audioFolder != null) && !"".equals(audioFolder))
                            {
                                url = audioFolder + "/" + url;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();

                            // If the asset cannot be opened, the load is dropped and a runnable is
                            // posted to show the info without metadata. Posting means the dialog
                            // change happens after onPrepareDialog has returned.
                            trackInfoTask = null;
                            pendingItem = null;
                            if(handler != null)
                            {
                                handler.post(new Audio375877ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Any other non-live item has its metadata read from its uri.
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // The error runnable is posted so it runs after this dialog preparation is
                // finished.
                if(handler != null)
                {
                    handler.post(new Audio375877TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //returning from the write settings screen
        if(requestCode == 50)
        {
            // After returning from the settings screen with access granted, the stored action
            // continues with the storage permission step. Without access it is dropped.
            if(canWriteSettings())
            {
                //repeat previous request
                if(permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone. Only PHONE_TYPE_NONE counts as
        // having no phone service.
        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAsRingtoneOrSound(int index, int ringtoneType)
    {
        // Checks run in order: mounted external storage, a playlist, a valid index, a non-live
        // item, and phone service when a ringtone is asked for. Only when all pass does
        // SetRingtoneService start, with the item, its folder and the type.
        String storageState = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(storageState))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if(playlist != null)
        {
            AudioItem item = null;
            if(playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
            }
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                //a ringtone needs a phone service
                if(hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        String name = null;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            default:
                // Only the three RingtoneManager types have names. Every caller in this class
                // passes one of them.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Builds a string for creating phrases like "I am listening to (x track title)".
     *
     * @param item  data item with common meta data
     *
     * @return  the formatted phrase
     */
    private String buildListeningText(AudioItem item)
    {
        // The title is followed by album, artist and year in brackets, each added only when
        // non-empty. For example, album "A" and year "Y" give "T (A, Y)", and artist "R" alone
        // gives "T (R)". Without a title the uri is used. A shareable uri is appended after a
        // titled entry.
        String listeningText = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if(hasAlbum || hasArtist || hasYear)
                {
                    listeningText = title + " (";
                    if(hasAlbum)
                    {
                        listeningText = listeningText + album;
                        if(hasArtist)
                        {
                            listeningText = listeningText + ", " + artist;
                        }
                        if(hasYear)
                        {
                            listeningText = listeningText + ", " + year;
                        }
                    }
                    else if(hasArtist)
                    {
                        listeningText = listeningText + artist;
                        if(hasYear)
                        {
                            listeningText = listeningText + ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        listeningText = listeningText + year;
                    }
                    listeningText = listeningText + ")";
                }
                else
                {
                    listeningText = title;
                }

                //add the address of web content
                if(item.hasShareableUri())
                {
                    if(listeningText.length() > 0)
                    {
                        listeningText = listeningText + " ";
                    }
                    listeningText = listeningText + item.uri;
                }
            }
            else
            {
                title = item.uri;
                if(title != null && title.length() > 0)
                {
                    listeningText = item.uri;
                }
            }
        }

        // A found text is wrapped in listening_to; none gives "".
        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : listeningText;
    }

    @Override
    public void onClick(View view)
    {
        if(view == null)
        {
            return;
        }

        int id = view.getId();
        // Play hands the service this playlist and asks it to play the current index, or 0 when no
        // playlist exists.
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                //set active playlist now to ensure activity playlist is used
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.prev)
        {
            // When this list is playing, prev and next go to the service. Otherwise only the
            // activity's current index moves, and the rows are redrawn to show it.
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(),
                                        null, this, audioService.getClass()));
            }
            else
            {
                if(playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if(id == R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(),
                                        null, this, audioService.getClass()));
            }
            else
            {
                if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Toggles between the two shuffle modes, and the new state is confirmed with a toast.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows its status.
            switch(getRepeatMode())
            {
                //all -> off State
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                    break;
                //off -> single-track State
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                    break;
                //single-track -> all state
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    private void showRefreshAction()
    {
        // The refresh item is replaced by a spinner layout. When the menu does not exist yet, only
        // the request is recorded for onCreateOptionsMenu.
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressOnReady = false;
        }
        else
        {
            startProgressOnReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if(refreshItem != null)
        {
            // Clearing the action view brings back the plain refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressOnReady = false;
    }

    private void updateNowPlayingUi()
    {
        // The seek bar is looked up on each call, so the update works again after onStop has
        // nulled it.
        seekBar = findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            // Live values are shown only when the service is playing this playlist. In every other
            // case the widgets are reset below.
            boolean active = (audioService != null && isPlayingThisPlaylist());
            if(active)
            {
                //read current state and update widgets
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service title is pulled only when no title is shown yet or the no_track
                    // text is showing, so a title set by a broadcast is kept.
                    if(titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    // -1 means the position is unknown and is shown as 0:00. The duration below
                    // follows the same rule.
                    if(progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int maxProgress = audioService.getDuration();
                    if(maxProgress != -1)
                    {
                        setTotalTime(TimeFormat.format(maxProgress));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    //if playing already, start the progress updates
                    if(audioService.isPlaying())
                    {
                        // Starts the one-second poll. progressUpdater posts itself again only
                        // while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser)
                            {
                                // Only moves made by the user seek the service, so the setProgress
                                // calls made here and in the poll do not seek it. The time label
                                // follows the thumb even when this list is not the one playing.
                                if(fromUser && audioService != null)
                                {
                                    if(isPlayingThisPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        }
                );

                setPlayButtonsVisible(audioService.isPlaying());
            }
            else
            {
                //reset all data and update widgets
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.meltevex.nocopyrightsounds.Audio375877.PlaylistManager.action.SAVE",
                                    null, this, Audio375877_PlaylistManager.class);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", playlistFile);
        // The manager receives the list through setCurrentPlaylist before the SAVE request starts.
        Audio375877_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayButtonsVisible(boolean visible)
    {
        // Exactly one of play and pause is visible. Pause shows only when visible is true and this
        // playlist is the one playing. For example, a Playing broadcast for this list shows pause,
        // and a Paused broadcast shows play.
        boolean playingThisPlaylist = (visible && isPlayingThisPlaylist());
        if(playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(playingThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(playingThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            // SEQUENTIAL and unknown modes get the plain icon in tintColor. SHUFFLE keeps the
            // current drawable and switches it to toolbarColor, which marks the mode as on.
            switch(mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            // ALL_TRACKS and ONE_TRACK use toolbarColor, with ONE_TRACK getting the single-track
            // drawable. OFF and unknown modes use the plain repeat icon in tintColor.
            switch(mode)
            {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this,
                                                    R.attr.colorPrimary));
                    repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons()
    {
        // Both icons are taken from the stored preferences, so they match what getShuffleMode and
        // getRepeatMode report.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void showToast(String text)
    {
        // Null or empty text shows no toast.
        if(text != null && text.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text)
    {
        if(totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so onSaveInstanceState still keeps
        // the latest title.
        statusText = text;

        if(titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if(titleView != null)
        {
            titleView.setText(text);
        }
    }

    //stops the blinking of the current time and leaves it visible
    private void stopTimeBlink()
    {
        // The time is left visible after stopping, whatever phase the blink was in. Nothing
        // happens before the time view has been looked up.
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //starts the blinking of the current time
    private void blinkCurrentTime()
    {
        if(blinkTimer != null)
        {
            // Each tick of blinkTimer toggles the current-time view.
            blinkTimer.start();
        }
    }

    private boolean isFilePresent(String name)
    {
        // A file counts as present only while the cache service is bound and the name is a
        // non-empty path that exists on disk.
        return audioCacheService != null && name != null && name.length() > 0
                && new File(name).exists();
    }

    private void populateTrackInfo(AudioItem item, StreamInfo info)
    {
        // Stream info that is missing or empty gives only the item title and no stream section.
        // Otherwise the song title follows the item title after a blank line.
        if((info != null) && (info != StreamInfo.empty()))
        {
            String newline = System.getProperty("line.separator");
            if((info.getSongTitle().length() > 0))
            {
                trackInfoTitle = item.title + newline +
                        newline + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // status != 0 counts as online.
            trackInfoShoutcast =
                    getString(((info.status != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)) + newline +
                    getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared, so their sections stay hidden. The
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetSeekBar()
    {
        // The seek bar may have been nulled by onStop, so it is looked up again before the reset.
        if(seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Moves the service onto newPlaylist while keeping the service's playing position and playback
     * state. Nothing happens when the service isn't connected or newPlaylist is null. When the
     * service has no playlist yet, it simply receives the new one and startIndex is reset.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        //keep the playing position and state of the service in the new playlist
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                // Playlist state is synced before the service list is compared.
                Playlist.syncState();
                // When the service list equals the activity's list, only the playback state is
                // copied. When it does not even match the new list, the method returns and the
                // service keeps its own list.
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    if(!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is trusted only when it still points at the playing
                    // item. Otherwise the item is looked up in the new list, first by item and
                    // then by uri. For example, index 2 holding another track, with the playing
                    // item found at 5, moves the new list to 5. An invalid result leaves the new
                    // list's index unchanged.
                    int pos = servicePlaylist.getCurrentIndex();
                    if(pos == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(pos),
                                    audioService.getCurrentItem()))
                    {
                        //look up the playing track in the new playlist
                        AudioItem playItem = audioService.getCurrentItem();
                        if(playItem != null)
                        {
                            pos = newPlaylist.indexOf(playItem);
                            if(pos == -1)
                            {
                                pos = newPlaylist.indexOfUri(playItem.uri);
                            }
                        }
                        else
                        {
                            pos = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(pos))
                    {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // startIndex is reset after every switch, as in the other places that hand the
            // service a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    //Handlers to manage service connections

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Refreshes the UI, restarts the blink for a paused list, then decides which playlist
        // object both sides use, and finally runs any waiting autoplay.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The service reference may still be null here, and the code below checks for that.
            audioService = (AudioService)binder.service.get();
            serviceBound = true;

            updateNowPlayingUi();
            if(audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                blinkCurrentTime();
            }
            //decide whether the service playlist or the activity playlist is used
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches replaces the activity's object, so both
                // sides share its index and order. An empty or missing service list gets the
                // activity's list instead. A different non-empty list is left alone.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.matches(servicePlaylist))
                    {
                        //same list is already loaded, so use that one now
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    //audio service is new, and must be set up with data
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An autoplay index from the intent takes precedence over a plain pending play of
                // track 0.
                if(autoPlayIndex >= 0)
                {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingPlay = false;
                }
                else if(pendingPlay)
                {
                    playTrackAt(0);
                    pendingPlay = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared. audioService keeps its reference, so code that
            // checks it for null still calls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // On each connect the service switches to "audio_cache.dat", falls back to loading
            // "Audio375877_cache.dat" when that is not found, and starts a refresh of the row
            // states.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio375877_cache.dat");
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio375877.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;

            cacheLoader = null;
        }
    };

    //Toggles the visibility of the current time while blinking
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick shows or hides the time and flips the phase. For example, with
            // blinkVisible false the view becomes INVISIBLE and the next tick makes it VISIBLE.
            if(currentTimeView != null)
            {
                if(blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    //Updates the progress indicator
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The poll stops by itself once the service is missing, the seek bar has been nulled
            // by onStop, or playback is no longer running.
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    //schedule next event if playing
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    //Broadcast Receivers Inner Classes

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.meltevex.nocopyrightsounds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
        }
    }

    //Receiver for AudioService interaction
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            // Every broadcast is ignored unless the service is playing this playlist, so another
            // list's playback never changes these controls.
            String action = intent.getAction();
            if(!isPlayingThisPlaylist())
            {
                return;
            }
            if("com.meltevex.nocopyrightsounds.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra(
                        "com.meltevex.nocopyrightsounds.extra.STATE");
                intent.getIntExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateText);
                switch(state)
                {
                    // Playing refreshes all widgets and shows pause. Preparing shows the new title
                    // with a zeroed time. Paused shows play and starts the blink. Stopped resets
                    // everything and blanks a custom title.
                    case Playing:
                    {
                        updateNowPlayingUi();

                        setPlayButtonsVisible(true);
                        stopTimeBlink();
                    }
                    break;

                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopTimeBlink();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        setPlayButtonsVisible(false);
                        blinkCurrentTime();
                        break;

                    case Stopped:
                        resetSeekBar();
                        setPlayButtonsVisible(false);
                        stopTimeBlink();

                        //clear the status text unless it is the default
                        if(statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's playing marker follows
                // the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.meltevex.nocopyrightsounds.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // A missing position extra gives 0.
                    int position = intent.getIntExtra(
                            "com.meltevex.nocopyrightsounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if("com.meltevex.nocopyrightsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String status = intent.getStringExtra(
                        "com.meltevex.nocopyrightsounds.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a custom title is
                // showing, a new text blanks the title instead of replacing it.
                if(status == null || status.length() == 0)
                {
                    status = getString(R.string.no_track);
                }
                else
                {
                    if(audioService != null
                         && audioService.getState() == AudioService.PlaybackState.Stopped
                         && statusText != null
                         && !statusText.equals(getString(R.string.no_track)))
                    {
                        status = "";
                    }
                }
                setTrackTitle(status);
            }
            else if("com.meltevex.nocopyrightsounds.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.meltevex.nocopyrightsounds.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra(
                        "com.meltevex.nocopyrightsounds.extra.ERROR_MESSAGE");
                // A service error message replaces the title until the next title update.
                if(status != null)
                {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // LOADED and EXPANDED adopt the manager's list with the stored modes, merge it with
            // the service and redraw. Only LOADED saves it back, because EXPAND was already asked
            // to save after expanding.
            if("com.meltevex.nocopyrightsounds.Audio375877.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                //the service takes the new playlist if it has none or already plays this one
                boolean autoplayRequired = (audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio375877_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylistToFile();

                    // When the service had no list, or was playing the old one, it gets the new
                    // object directly, whatever mergePlaylist did.
                    if(autoplayRequired)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateNowPlayingUi();

                    if(audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        blinkCurrentTime();
                    }
                }
            }
            else if("com.meltevex.nocopyrightsounds.Audio375877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // A list the manager could not load is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if("com.meltevex.nocopyrightsounds.Audio375877.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean autoplayRequired = (audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio375877_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if(autoplayRequired)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager has no list to hand over.
                hideRefreshAction();
            }
            else if("com.meltevex.nocopyrightsounds.Audio375877.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if("com.meltevex.nocopyrightsounds.Audio375877.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stateText = intent.getStringExtra(
                        "com.meltevex.nocopyrightsounds.PlaylistManager.extra.STATUS");
                if(stateText != null)
                {
                    // Of the three error kinds, only ERROR_EXPANDING changes the UI, by hiding the
                    // spinner that expandPlaylist showed.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateText);
                    switch(state)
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

    /**
     * Asynchronous task that brings the cache state of the playlist tracks up to date.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Assigned before execute and read on the background thread.
         */
        Audio375877 activity;

        @Override
        protected final Boolean doInBackground(Object... values)
        {
            Playlist playlist = activity.playlist;
            boolean foundAction = false; //true if the list has to be redrawn
            // Nothing happens without a playlist or a bound cache service. The loops then read
            // activity.playlist directly.
            if(playlist != null && activity.audioCacheService != null)
            {
                boolean keepCached = CachePrefs.isKeepCachedEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    // When the service plays another list, current is AudioItem.empty(), so found
                    // is false for every row of this list.
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = isPlayingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for(int ix = 0; ix < size && !isCancelled(); ix++)
                    {
                        AudioItem item = activity.playlist.getItem(ix);
                        if(item != null)
                        {
                            String fileUrl = item.uri;
                            boolean found = item.isSameTrack(current);

                            if(activity.audioCacheService.hasItem(fileUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUrl);
                                // A cached flag is cleared unless keep-cached is on and the file
                                // still exists. A downloaded entry becomes cached under the same
                                // test, or returns to NONE.
                                if(cacheItem.cached)
                                {
                                    if(!(keepCached && activity.isFilePresent(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(fileUrl, false);
                                        foundAction = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(keepCached && activity.isFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(fileUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fileUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    foundAction = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued remote, non-live track starts downloading when
                                // auto-download is on. A row left PLAYING or STREAMING that is not
                                // the service's current track becomes STOPPED.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isRemote() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !found))
                                {
                                    activity.audioCacheService.setItemStatus(fileUrl,
                                            CacheItem.CacheState.STOPPED);
                                    foundAction = true;
                                }
                            }

                            //mark the track that the service is playing
                            if(isPlayingPlaylist && found)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(fileUrl,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fileUrl,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if(!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(fileUrl,
                                            CacheItem.CacheState.PAUSED);
                                }
                                foundAction = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached and downloaded flags are reconciled,
                    // following the same keep-cached test as above.
                    int size = activity.playlist.size();
                    for(int ix = 0; ix < size && !isCancelled(); ix++)
                    {
                        AudioItem item = activity.playlist.getItem(ix);
                        if(item != null)
                        {
                            String fileUrl = item.uri;
                            if(activity.audioCacheService.hasItem(fileUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUrl);
                                if(cacheItem.cached)
                                {
                                    if(keepCached && activity.isFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fileUrl, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if(keepCached && activity.isFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(fileUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fileUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                foundAction = true;
                            }
                        }
                    }
                }
            }
            // True means at least one row's cache state changed, so the list must be redrawn.
            return foundAction;
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Runs on the main thread. A cancelled task or an unchanged list causes no redraw.
            if(!isCancelled() && result && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
