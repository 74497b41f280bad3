/*
 * Runs playlist load, expand and save requests on the background thread of an IntentService, one
 * queued intent at a time, and reports each outcome as a local broadcast whose action starts with
 * ns and whose extras start with extraNs. LOAD reads a file through PlaylistLoader and checks its
 * age; EXPAND builds a new playlist from four resource string arrays with PlaylistBuilder, taking
 * id, folder and modes from the shared current playlist; SAVE writes the current playlist through
 * PlaylistLoader. Each stage records a PlaylistStatus both in a field and in SharedPreferences, so
 * the static is... helpers can report progress to other components without a service instance.
 * CANCEL is handled in onStartCommand on the main thread, so it can flag and stop the running
 * loader or builder while onHandleIntent is still busy. The static currentPlaylist is the state
 * shared with the rest of the app; a successful load or expand replaces it before its broadcast
 * goes out.
 */
package com.meltevex.nocopyrightsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.meltevex.nocopyrightsounds.Playlist.PlaylistBuilder;
import com.meltevex.nocopyrightsounds.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio375877_PlaylistManager extends IntentService {
    //  Intent management.
    private static String ns = "com.meltevex.nocopyrightsounds.Audio375877.PlaylistManager.";

    //  Extras use a prefix without the activity id.
    private static String extraNs = "com.meltevex.nocopyrightsounds.PlaylistManager.";

    public Audio375877_PlaylistManager() {
        super("Audio375877_PlaylistManager");
    }

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; it is checked after a load finishes and before a build starts.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the latest load or save, since savePlaylistFile reuses this field;
     * onDestroy and CANCEL reach the running operation through it.
     */
    private volatile PlaylistLoader fileLoader;

    //  Builder.
    private volatile PlaylistBuilder builder;

    //  Status.  Also kept in SharedPreferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //  Share the current Playlist object between the various application actions.
    private static Playlist currentPlaylist;

    /**
     * Lets other components install the playlist that a later EXPAND or SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    //  Context for broadcasts.
    private LocalBroadcastManager broadcastManager;

    /**
     * Callers combine this prefix with suffixes such as "broadcast.PLAYLIST_LOADED" to match the
     * actions this service sends and accepts.
     */
    public static String getActionPrefix()
    {
        return ns;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here rather than in the field initializer because the service context is not
        // usable before onCreate; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, fileLoader holds the saver, so it is left alone to let the write finish; a
        // pending or running load is marked cancelled instead.
        if (status != PlaylistStatus.SAVING && fileLoader != null) {
            if (fileLoader.isPending() || fileLoader.isRunning())
                fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;    //  Cancels the loading...
        }
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();

            //  The only command that this service respond to if it is running
            if ((ns + "action.CANCEL").equals(action)) {
                // Runs before the intent is queued, so the worker thread sees the flag and the
                // cancelled states while it is still inside loadPlaylist or the build.
                cancelled = true;
                if (fileLoader != null)
                    fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;    //  Cancels the loading...
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ns + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extraNs + "extra.FILENAME" );
                // Default maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms;
                // createLoadIntent passes 0 instead, which accepts a file of any age.
                final long maxAgeMilliSecs = intent.getLongExtra(extraNs + "extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                // A null or empty name never reaches the loader; receivers get ERROR_LOADING in
                // the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }

                Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);

                // Cancellation wins over any result: even a loaded playlist is dropped and
                // CANCELLED_LOADING is reported.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }

                if (pl != null) {
                    if (pl != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ns + "broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        currentPlaylist = pl;
                        localIntent.putExtra(extraNs + "extra.FILENAME", filename);
                        localIntent.putExtra(extraNs + "extra.PLAYLIST_ID", pl.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
                else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ns + "broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name set by loadPlaylist, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, tells receivers why nothing was loaded.
                    localIntent.putExtra(extraNs + "extra.STATUS", status.name());
                    localIntent.putExtra(extraNs + "extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else {
                if ((ns + "action.EXPAND").equals(action)) {
                    Playlist pl = null;
                    setStatus(PlaylistStatus.EXPANDING);
                    if (currentPlaylist != null) {
                        final String id = currentPlaylist.id;
                        // Callers are expected to pass all four array resource ids; an absent
                        // extra leaves 0.
                        final int fileListId = intent.getIntExtra(extraNs + "extra.FILES_RES_ID", 0);
                        final int titleListId = intent.getIntExtra(extraNs + "extra.TITLES_RES_ID", 0);
                        final int descriptionListId = intent.getIntExtra(extraNs + "extra.DESCRIPTIONS_RES_ID", 0);
                        final int trackTypeListId = intent.getIntExtra(extraNs + "extra.TRACK_TYPES_RES_ID", 0);
                        final String fileName = intent.getStringExtra(extraNs + "extra.FILENAME");
                        // An empty file name turns saving off; a null name leaves the flag as
                        // sent, and savePlaylistFile then reports ERROR_SAVING.
                        final boolean saveIt = "".equals(fileName) ? false : intent.getBooleanExtra(extraNs + "extra.SAVE_AFTER_EXPANDING", false);

                        // Checked before the builder exists, so a CANCEL that arrived earlier
                        // stops the expansion without reading any resources.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendError(null, currentPlaylist.id);
                            return;
                        }
                        else if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder takes its id and folder from the current playlist,
                                // and its modes below.
                                builder = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
                                if (builder != null) {
                                    final String[] fileList = resources.getStringArray(fileListId);
                                    final String[] titleList = resources.getStringArray(titleListId);
                                    final String[] descriptionList = resources.getStringArray(descriptionListId);
                                    final String[] trackTypeList = resources.getStringArray(trackTypeListId);
                                    // The expanded playlist keeps the load, shuffle and repeat
                                    // modes of the playlist it replaces.
                                    builder.loadMode = currentPlaylist.loadMode;
                                    builder.shuffleMode = currentPlaylist.shuffleMode;
                                    builder.repeatMode = currentPlaylist.repeatMode;
                                    pl = builder.addTracks(
                                            fileList,
                                            titleList,
                                            descriptionList,
                                            trackTypeList)
                                            .build();
                                }
                            }
                        }
                        // A CANCEL during addTracks or build cancels the builder; its result is
                        // then discarded even if pl is set.
                        if (builder != null && builder.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendError(null, id);
                            return;
                        }

                        if (pl != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Called with the expanded playlist while currentPlaylist is still the
                            // unexpanded one. It is replaced only below.
                            AudioService.onPlaylistExpanded(pl);

                            if (pl != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(ns + "broadcast.PLAYLIST_EXPANDED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = pl;
                                localIntent.putExtra(extraNs + "extra.PLAYLIST_ID", pl.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                            // Saving writes the expanded playlist, not the one that was current
                            // when EXPAND started.
                            if (saveIt)
                                savePlaylistFile(pl, fileName);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, id);
                        }
                    }
                    else {
                        // Without a current playlist there is no id to report, so both extras are
                        // left out of the error broadcast.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, null);
                    }
                }
                else if ((ns + "action.SAVE").equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    final String fileName = intent.getStringExtra(extraNs + "extra.FILENAME");
                    // If no playlist has been loaded or expanded yet, currentPlaylist is null and
                    // savePlaylistFile reports ERROR_SAVING.
                    savePlaylistFile(currentPlaylist, fileName);
                }
                else if ((ns + "action.CANCEL").equals(action)) {
                    //  Handled in onStartCommand().
                }
            }
        }
    }

    /**
     * Handle a LOAD request by calling PlaylistLoader to load the playlist file.
     * @param fileName name of the playlist file
     * @param maxAgeMilliSecs maximum age of the file; 0 or less accepts any age
     * @return the loaded playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
    {
        Playlist pl = null;
        fileLoader = new PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before the load so that time spent reading the file does not count toward
                // its age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, fileName);
                // A cancelled load returns null without changing status; a failed one sets
                // ERROR_LOADING.
                if (fileLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (fileLoader.isCancelled() || fileLoader.hasFailed())
                    return null;

                // Example: now = 10,000,000 and timestamp = 9,000,000 give 1,000,000 ms, within
                // the default 86,400,000, so the playlist is FRESH; a timestamp later than now
                // gives a negative age, which counts as STALE unless maxAgeMilliSecs is 0 or less.
                long timeGone = now - fileLoader.timestamp;
                if (maxAgeMilliSecs <= 0 ||
                        (timeGone >= 0 && timeGone <= maxAgeMilliSecs)) {
                    pl = fileLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent replaces currentPlaylist, so
                    // during this call currentPlaylist still holds the previous playlist.
                    AudioService.onPlaylistLoaded(pl);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first to
                // get its own NOT_FOUND status; in both cases pl stays null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    private void savePlaylistFile(Playlist playlist, String fileName)
    {
        // Validation failure skips the loader and sends the error broadcast with ERROR_SAVING.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in fileLoader while status is SAVING, which is the combination onDestroy tests to
        // leave a save running.
        fileLoader = new PlaylistLoader(playlist);
        if (fileLoader != null) {
            try {
                fileLoader.save(this, fileName);
                // SAVED is set only after save returns without an IOException, then the saved file
                // name is broadcast.
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(ns + "broadcast.PLAYLIST_SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(extraNs + "extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(localIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(fileName, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // The preferences file is named by ns without its trailing dot, and loadStatus reads the
        // same name; commit writes synchronously so a static query made right after sees the new
        // status.
        SharedPreferences prefs = getSharedPreferences(ns.substring(0, ns.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ns.substring(0, ns.length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Stored names come from setStatus, so valueOf maps them back to the same constant; an
            // absent key gives UNKNOWN.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted status rather than a field, so it works from any component holding a
     * context, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String playlist)
    {
        Intent intent = new Intent(ns + "action.LOAD",
                null,
                context,
                Audio375877_PlaylistManager.class);
        intent.putExtra(extraNs + "extra.FILENAME", playlist);
        // A maximum age of 0 makes loadPlaylist accept the file however old its timestamp is.
        intent.putExtra(extraNs + "extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    private void sendError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ns + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status, set just before the call, tells receivers which stage failed or was
        // cancelled; null file name or id extras are left out.
        localIntent.putExtra(extraNs + "extra.STATUS", status.name());
        if (filename != null)
            localIntent.putExtra(extraNs + "extra.FILENAME", filename);
        if (playlistId != null)
            localIntent.putExtra(extraNs + "extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }
}
