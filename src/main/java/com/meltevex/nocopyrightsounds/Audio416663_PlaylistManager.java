/*
 * Runs playlist work on the worker thread of an IntentService, one queued intent at a time, and
 * reports each outcome through local broadcasts. LOAD reads a playlist file through a
 * PlaylistLoader, checks its age, and stores the result as the static current playlist. EXPAND
 * rebuilds the current playlist with tracks from four string-array resources through a
 * PlaylistBuilder, and can then save it. SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, which the static
 * query helpers read. CANCEL acts on the main thread, so it can mark the running task while the
 * worker is busy.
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

public class Audio416663_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the latest load or save task, so the main thread can cancel it while the worker runs
     * it; savePlaylist replaces it with a saving loader.
     */
    private volatile Playlist.PlaylistLoader storageTask;
    private volatile Playlist.PlaylistBuilder expanderTask;
    /**
     * Set to true only by a CANCEL intent and never reset in this class, so every later LOAD or
     * EXPAND handled by the same service instance reports a cancellation.
     */
    private volatile boolean cancelled;
    
    // A local broadcast manager keeps the broadcast intents (containing the file 
    // names of the playlists) away from third party apps.
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so every instance of this service and any class calling getCurrentPlaylist() share
     * it while the process lives, even after the service is destroyed.
     */
    private static Playlist loadedPlaylist;
    
    public Audio416663_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio416663_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist p) {
        loadedPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service never cancels a save; a
        // pending or running load is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && storageTask != null 
                && (storageTask.isPending() || storageTask.isRunning())) {
            storageTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expanderTask != null && (expanderTask.isPending() || expanderTask.isRunning())) {
            expanderTask.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect even while onHandleIntent is blocked on an earlier intent.
            if ("com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storageTask != null) {
                    storageTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expanderTask != null) {
                    expanderTask.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, so it also reaches onHandleIntent later, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME");
                final long maxAge = intent
                        .getLongExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                // A missing or empty filename fails before storage is touched; when it is missing,
                // the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the blocking load returns, because cancellation happens on
                    // another thread meanwhile; any playlist loaded in that time is dropped.
                    if (cancelled 
                            || (storageTask != null && storageTask.isCancelled()) 
                            || (expanderTask != null && expanderTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null result is not reported as ERROR but as PLAYLIST_NOT_LOADED, with a
                    // status extra telling why, such as STALE, NOT_FOUND or ERROR_LOADING.
                    if (playlist == null) {
                        Intent i = new Intent();
                        i.setAction(
                                "com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        Intent i = new Intent();
                        i.setAction(
                                "com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getCurrentPlaylist()
                        // see it.
                        setCurrentPlaylist(playlist);
                        i.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if ("com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local, so a later setCurrentPlaylist cannot swap the playlist during
                // expansion.
                final Playlist p = loadedPlaylist;
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // playlist id of loaded playlist not known, hence the null
                    broadcastError(null, null);
                } else {
                    // Keep the playlist id for the error broadcasts at the end of 
                    // this block.
                    final String pId = p.id;
                    // All four ids must be given; an id left at the default 0 is not a valid
                    // resource, and getStringArray throws Resources.NotFoundException for it.
                    int filesId 
                            = intent.getIntExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId 
                            = intent.getIntExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId 
                            = intent.getIntExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId 
                            = intent.getIntExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename 
                            = intent.getStringExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a non-empty name. A missing filename still
                    // passes this test, but savePlaylist then rejects it with an ERROR_SAVING
                    // broadcast.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "com.meltevex.nocopyrightsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                                    false);
                    
                    Playlist expanded = null;
                    // Don't start expanding once the operation has been cancelled.
                    if (cancelled) {
                        // The error carries the id of the playlist that was to be expanded, and no
                        // filename.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pId);
                        return;
                    } else if (p != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Id, folder and modes come from the loaded playlist. Only the
                            // tracks come from the resources.
                            expanderTask = new Playlist.PlaylistBuilder(
                                    p.id,
                                    p.folder);
                            if (expanderTask != null) {
                                String[] files = r.getStringArray(filesId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descriptionsId);
                                String[] trackTypes = r.getStringArray(trackTypesId);
                                Playlist.PlaylistBuilder expander = expanderTask;
                                expander.loadMode = p.loadMode;
                                expander.shuffleMode = p.shuffleMode;
                                expander.repeatMode = p.repeatMode;
                                expanded = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build()
                                        ;
                            }
                        }
                    }
                    // Cancellation is checked before the null result, so a build cut short by
                    // CANCEL is reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expanderTask != null && expanderTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pId);
                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, and the current playlist is replaced before
                        // the broadcast, so receivers see the expanded playlist through
                        // getCurrentPlaylist().
                        AudioService.onPlaylistExpanded(expanded);
                        Intent i = new Intent();
                        i.setAction(
                                "com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        i.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(i);
                        // The save runs after the EXPANDED broadcast on the same worker thread, so
                        // the status then moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                }
            } else if ("com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the current playlist is at this moment; if none is loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME"));
            } else if ("com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
    
    /**
     * Returns null on any failure, with status telling why. A failed loader sets status to
     * ERROR_LOADING. The playlist is read only when the load was neither cancelled nor failed and
     * its age is within maxAge.
     */
    private Playlist loadPlaylist(String filename, 
                                  long maxAge) {
        // Stored in the field before loading, so onStartCommand and onDestroy can mark this load
        // cancelled while it runs.
        storageTask = new Playlist.PlaylistLoader();
        if (storageTask != null) {
            try {
                // Read before the load, so the time spent reading the file is not counted in the
                // playlist's age.
                long now = System.currentTimeMillis();
                storageTask.load(this, filename);
                if (!storageTask.isCancelled() && !storageTask.hasFailed()) {
                    // Example: now = 1,000,000 and timestamp = 400,000 give age 600,000 ms (10
                    // minutes), which is fresh under the 24-hour default. A timestamp in the
                    // future gives a negative age, which counts as stale unless maxAge <= 0.
                    long age = now - storageTask.timestamp;
                    // With maxAge <= 0, as createLoadIntent sets it, the timestamp is ignored and
                    // the playlist is always accepted.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        Playlist p = storageTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                        return p;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storageTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Success returns early after the SAVED broadcast; a null playlist, an empty or null name, or
     * an IOException all fall through to the ERROR_SAVING report below.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader; while the status is SAVING, onDestroy leaves this one
            // running.
            storageTask = new Playlist.PlaylistLoader(p);
            if (storageTask == null) {
                return;
            }
            try {
                storageTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction("com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Send the file name with the broadcast intent, so that receivers 
                // can tell which playlist was saved.
                i.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the field and the shared preferences. commit() writes synchronously, so other
     * components calling the static helpers see the new status once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. The stored string is always a name() written
     * by setStatus, so valueOf can map it back.
     */
    private static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(
                "com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * The status extra is the one set just before, so every caller calls setStatus first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Reads the stored status, not the field, so it works from any component with a
     * ContextWrapper, including when this service is not running.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING) ? true : false;
    }
    
    /**
     * True only for LOADING or EXPANDING; a status of SAVING, for example, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            return true;
        else           
            return false;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            return true;
        else           
            return false;
    }
    
    /**
     * Builds an explicit intent for this service with the LOAD action.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent("com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.action.LOAD", 
                null, 
                c, 
                Audio416663_PlaylistManager.class);
        i.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", filename);
        // Use 0 as max age so that saved playlists are always reloaded from file
        i.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                0L);
        return i;
    }
    
    /**
     * Every action and broadcast name used here starts with this prefix; the extra keys use a
     * different one.
     */
    public static String getActionPrefix() {
        return "com.meltevex.nocopyrightsounds.Audio416663.PlaylistManager.";
    }
}
