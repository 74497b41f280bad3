/*
 * Runs playlist jobs one at a time on the background worker thread that IntentService provides.
 * Each job is a LOAD, EXPAND or SAVE intent. LOAD reads a playlist file and checks how old it is.
 * EXPAND rebuilds the current playlist from four string-array resources. SAVE writes the current
 * playlist to a file. Results are sent back as local broadcasts. The loaded or expanded playlist
 * is kept in a static field that is shared with the rest of the package. Every status change is
 * also written to SharedPreferences, so other components can check the state through the static
 * isX helpers without binding to the service. A CANCEL intent is not queued like the others; it is
 * caught as soon as it arrives, on the main thread, and flags the job that is running.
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

public class Audio416745_PlaylistManager extends IntentService {
    /**
     * The prefix of the action strings that follow; the intent handlers compare against the full
     * literal strings rather than building them from this value.
     */
    public static String getActionPrefix () {
        return "com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.";
    }

    /**
     * The job objects are volatile because onStartCommand and onDestroy run on the main thread and
     * must see the loader or builder that the worker thread is currently using, so they can cancel
     * it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Starts as UNKNOWN and then keeps the last value set by setStatus; sendError and the
     * NOT_LOADED broadcast copy its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * A static field, so the playlist outlives this service instance and is shared with every
     * caller in the package through the accessors below.
     */
    private static Playlist currentPlaylist;

    public Audio416745_PlaylistManager() {
        super("Audio416745_PlaylistManager");
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        broadcaster =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        //Cancel loading/expanding/saving
        if (intent != null &&
                "com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Set before the job objects are cancelled, so the worker sees the cancellation
            // through the flag even if the loader or builder has not been created yet.
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum age defaults to 86400000 ms, which is 24
                // hours; createLoadIntent passes 0 instead, which turns the age check off.
                final long maxAgeMS =
                        intent.getLongExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMS);

                    // Cancellation is checked before the result, because a cancelled load returns
                    // null and would otherwise be reported as PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                //Only broadcast LOADED if there is a playlist to work on
                                final Intent respIntent = new Intent();
                                respIntent.setAction("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers that call getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                respIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME",
                                        filename);
                                respIntent.putExtra(
                                        "com.meltevex.nocopyrightsounds.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcaster.sendBroadcast(respIntent);
                            }
                        } else {
                            final Intent respIntent = new Intent();
                            respIntent.setAction("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason the load produced no playlist, as set inside
                            // loadPlaylist, for example STALE, NOT_FOUND or ERROR_LOADING.
                            respIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.STATUS",
                                    status.name());
                            respIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcaster.sendBroadcast(respIntent);
                        }
                    }
                }
            } else if ("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field, so the rest of this job works on one
                // playlist even if the field changes meanwhile.
                final Playlist playlistOriginal = currentPlaylist;
                if (playlistOriginal != null) {
                    final String originalId = playlistOriginal.id;
                    Playlist playlist = null;
                    final int filesId =
                            intent.getIntExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId =
                            intent.getIntExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId =
                            intent.getIntExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId =
                            intent.getIntExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                            intent.getStringExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check; in that case savePlaylist later reports
                    // ERROR_SAVING.
                    final boolean saveWhenDone = !"".equals(filename) &&
                            intent.getBooleanExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistOriginal.id);
                        return;
                    } else {
                        playlist = expandPlaylist(playlistOriginal, filesId, titlesId,
                                descriptionsId, trackTypesId);
                    }

                    // A cancelled build is recognised by the builder's own state, so that case
                    // takes precedence over a non-null result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, originalId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced with it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent respIntent = new Intent();
                            respIntent.setAction("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            respIntent.putExtra(
                                    "com.meltevex.nocopyrightsounds.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcaster.sendBroadcast(respIntent);
                        }
                        // Saving sets the status to SAVING and then SAVED, which replaces EXPANDED
                        // as the stored status.
                        if (saveWhenDone) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, originalId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if ("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current when this intent reaches the head of the
                // queue, which may be one produced by an earlier LOAD or EXPAND in the queue.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.action.CANCEL".equals(action)) {
                //Handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeded and the file is fresh enough. Every other
     * outcome returns null and leaves the reason in status; a plain cancellation sets no status
     * here and is reported by the caller instead.
     */
    private Playlist loadPlaylist (final String filename, final long maxAgeMS) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The current time is taken before the load starts, so a slow read does not make
                // the file look older than it is.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    //User cancelled loading or an error occurred; only an error sets a status
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, with timestamp 1000 and now 5000 the age is 4000. With maxAgeMS
                    // 3000 the file is STALE. A timestamp later than now gives a negative age,
                    // which is also treated as STALE.
                    final long age = now - loader.timestamp;
                    if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist (final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist to be saved, which is why
            // onDestroy leaves the loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // PLAYLIST_SAVED is broadcast only when save returns without throwing; an
                    // IOException leads to ERROR_SAVING and an error broadcast instead.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent respIntent = new Intent();
                    respIntent.setAction("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    respIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(respIntent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
    }

    private Playlist expandPlaylist (final Playlist playlist, final int filesId, final int titlesId,
                                     final int descriptionsId, final int trackTypesId) {
        Playlist expandedPlaylist = null;
        final Resources res = getResources();
        if (res != null) {
            // The new builder keeps the original playlist's id and folder, and is stored in the
            // field so that a CANCEL or onDestroy can reach it while addTracks runs.
            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
            if (expander != null) {
                // The four arrays are read from the resource ids passed in the intent and handed
                // to addTracks together.
                final String[] files = res.getStringArray(filesId);
                final String[] titles = res.getStringArray(titlesId);
                final String[] descriptions = res.getStringArray(descriptionsId);
                final String[] trackTypes = res.getStringArray(trackTypesId);
                //Carry the original playlist's settings over to the expanded one
                expander.loadMode = playlist.loadMode;
                expander.shuffleMode = playlist.shuffleMode;
                expander.repeatMode = playlist.repeatMode;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }

        return expandedPlaylist;
    }

    /**
     * The field is updated first, for the broadcasts sent from this service. commit then writes
     * the value synchronously on the calling thread, so readStatus sees it as soon as this
     * returns.
     */
    private void setStatus (final PlaylistStatus statusIn) {
        status = statusIn;
        final SharedPreferences prefs =
                getSharedPreferences(
                        "com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", statusIn.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status saved by the most recent setStatus in this app's preferences; if nothing
     * has been saved yet, it returns UNKNOWN.
     */
    private static PlaylistStatus readStatus (final ContextWrapper context) {
        PlaylistStatus status =
                PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding (final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent (final Context context, final String filename) {
        final Intent intent = new Intent("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.action.LOAD",
                null, context, Audio416745_PlaylistManager.class);
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", filename);
        // An age limit of 0 fails the maxAgeMS > 0 test in loadPlaylist, so playlists loaded
        // through this intent are never treated as stale.
        intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void sendError (final String filename, final String playlistId) {
        final Intent respIntent = new Intent();
        respIntent.setAction("com.meltevex.nocopyrightsounds.Audio416745.PlaylistManager.broadcast.ERROR");
        respIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the current status field, so callers must call setStatus before sendError, as
        // each error path here does, to report the right reason.
        respIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.STATUS", status.name());
        // Filename and playlist id are added only when they are known, so receivers have to handle
        // either extra being absent.
        if (filename != null) {
            respIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            respIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(respIntent);
    }
}
