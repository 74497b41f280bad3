/*
 * A background service that loads a playlist from a named file, extends the current playlist with
 * tracks taken from string-array resources, and saves playlists, reporting each outcome through
 * local broadcasts. Load, expand and save intents are queued and handled one at a time on the
 * IntentService worker thread by onHandleIntent. A cancel intent is acted on at once in
 * onStartCommand, which sets a flag and stops the active loader or builder. Before a loaded or
 * expanded playlist is broadcast, it is stored in a static field, so receivers get only its id and
 * read the object through getCurrentPlaylist. Every step records a PlaylistStatus both in a field
 * and in private shared preferences, which the static query methods read from any context.
 */
package com.meltevex.nocopyrightsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio416740_PlaylistManager extends IntentService
{
    private static final String ACTION_LOAD = "com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.broadcast.ERROR";

    /**
     * Set from the main thread by onStartCommand and read on the worker thread, hence volatile; it
     * starts false for each new service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader the latest load or save created, so that onStartCommand and onDestroy
     * can cancel it from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by all service instances and by the static accessors; it is replaced by
     * broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio416740_PlaylistManager()
    {
        // The name passed to IntentService is used for its worker thread.
        super("Audio416740_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any request is handled, because every broadcast method uses it
        // without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress the loader field holds the saving loader, so it is left
        // uncancelled and the write can finish; otherwise a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && (loader != null && (loader.isPending() || loader.isRunning())))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // long load or expand is still running on the worker thread.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Cancel intents are still passed on and queued; onHandleIntent then ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Recorded first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day in milliseconds

                // A null or empty filename skips loading and is reported as ERROR_LOADING with a
                // null filename extra, since broadcastError omits null values.
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over any result, so even a playlist that was already
                    // loaded is reported as CANCELLED_LOADING instead of being broadcast as
                    // loaded.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else
                    {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING; the status set inside
                        // loadPlaylist goes into the broadcast as EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through the expansion.
                final Playlist currentPlist = currentPlaylist;
                if (currentPlist != null)
                {
                    final String currentPlaylistId = currentPlist.id;
                    // Each of the four ids must name a string-array resource, because
                    // Resources.getStringArray throws for an id it cannot find, and 0 is the
                    // default when the extra is missing.
                    final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes the empty-string test; savePlaylist then
                    // rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlist.id);
                        return;
                    }
                    else if (currentPlist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // The new builder reuses the current playlist's id and folder, so the
                            // expanded playlist keeps the same identity, and the load, shuffle and
                            // repeat modes are copied over below.
                            expander = new Playlist.PlaylistBuilder(currentPlist.id, currentPlist.folder);

                            if (expander != null)
                            {
                                final String[] filesArray = resources.getStringArray(filesArrayResId);
                                final String[] titlesArray = resources.getStringArray(titlesArrayResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsArrayResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesArrayResId);

                                expander.loadMode = currentPlist.loadMode;
                                expander.shuffleMode = currentPlist.shuffleMode;
                                expander.repeatMode = currentPlist.repeatMode;
                                expandedPlaylist = expander.addTracks(filesArray,
                                        titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Checked after the build because onStartCommand or onDestroy may have
                    // cancelled the builder while it ran on this thread.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null)
                    {
                        // The order matters: status first, then AudioService, then the broadcast
                        // that swaps currentPlaylist, and the optional save last, so a save
                        // failure cannot undo the expanded result.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. The broadcast that follows
                        // replaces currentPlaylist with it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     *
     * @param filename
     *              the local filename to load
     * @param maxAgeMillisecs
     *              the maximum age, in milliseconds, at which the requested playlist is considered "fresh"
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillisecs)
    {
        // Null is returned for every outcome except a fresh, uncancelled load.
        Playlist playlist = null;
        // Stored in the field so that a cancel can reach it during load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                final long loaderStartTime = System.currentTimeMillis();
                loader.load(this, filename);

                // If the read failed without throwing, status becomes ERROR_LOADING and null is
                // returned.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Age is measured from when this load began, not from when it finished.
                    // Example: start 1,000,000 and file timestamp 900,000 give an age of 100,000
                    // ms, which is fresh under the one-day default of 86,400,000.
                    final long playlistAgeMillisecs = loaderStartTime - loader.timestamp;

                    // A maxAgeMillisecs of 0 or less turns off the freshness test;
                    // createLoadIntent passes 0. A negative age, meaning a timestamp later than
                    // the start time, counts as stale.
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent broadcasts the load and
                        // stores the playlist in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because FileNotFoundException is a subclass; a missing
                // file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlistToSave, final String filename)
    {
        boolean success = false;

        // Any null or empty argument skips the write and falls through to the ERROR_SAVING report
        // below.
        if (playlistToSave != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel or onDestroy sees this saving loader
            // instead of the last reading one.
            loader = new Playlist.PlaylistLoader(playlistToSave);

            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                // Only set once save returns without throwing; an IOException leaves it false, so
                // the error broadcast below is sent.
                success = true;
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus newStatus)
    {
        // The field serves this instance's broadcasts; the preference copy lets the static status
        // checks see it without a reference to the service.
        status = newStatus;
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor ed = sharedPrefs.edit();
            if (ed != null)
            {
                ed.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a status check made right after this call
                // already reads the new value.
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    private static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs =
                context.getSharedPreferences("com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
        {
            playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * These checks read the stored preference, so they reflect the most recent status any instance
     * recorded.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                        status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio416740_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // The age of 0 turns off the staleness test in loadPlaylist, so a load started through
        // this intent is never reported as STALE.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
    {
        if (playlist != null)
        {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast is sent, so a receiver calling getCurrentPlaylist
            // already gets this playlist; the intent carries only its id.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        if (playlist != null)
        {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the static playlist is replaced before receivers are notified.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status loadPlaylist left behind, such as STALE or NOT_FOUND, so receivers
        // can tell why nothing was loaded.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Status comes from the field, so callers set the matching error or cancel status before
        // calling this.
        i.putExtra(EXTRA_STATUS, status.name());
        // Extras are added only when present, so receivers must allow for either one to be absent.
        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    public static String getActionPrefix()
    {
        // Matches the start of every ACTION_ and BROADCAST_ constant above, such as ACTION_LOAD,
        // but not the EXTRA_ keys, which lack the Audio416740 segment.
        return "com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.";
    }
}
