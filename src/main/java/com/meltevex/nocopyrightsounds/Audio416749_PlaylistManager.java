/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * reports each outcome through local broadcasts and also saves a status to private shared
 * preferences. Callers build start intents (createLoadIntent for loading) and check progress
 * through the static is...() helpers, which read the saved status rather than the in-memory field.
 * A successful load or expand stores its result in the static sharedPlaylist before broadcasting,
 * so receivers and later EXPAND or SAVE requests read it from there. A CANCEL intent is handled at
 * once on the main thread in onStartCommand. It marks the active loader or builder cancelled, and
 * the worker checks for that after each step.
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

public class Audio416749_PlaylistManager extends IntentService {

    ////////////////////////////////////////////////////////////////////////////////
    private static final String ACTION_PREFIX = "com.meltevex.nocopyrightsounds.Audio416749.PlaylistManager.";

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Action strings all share ACTION_PREFIX, and the broadcast actions extend it with
     * "broadcast.", so the two groups never collide.
     */
    static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static private final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    static private final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static private final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static private final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static private final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static private final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    ////////////////////////////////////////////////////////////////////////////////
    static private final String EXTRA_PREFIX = "com.meltevex.nocopyrightsounds.PlaylistManager.";

    static private final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    static private final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; // for LOAD action
    static private final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; // for EXPAND action

    static private final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    static private final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    static private final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Preference file and key where setStatus writes the status and readStatus reads it, which
     * lets other components ask about progress without a reference to this service.
     */
    private static final String PREFS_NAME = "com.meltevex.nocopyrightsounds.Audio416749.PlaylistManager";
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * 24 * 3600 * 1000 = 86,400,000, which fits in int arithmetic before widening to long. It is
     * the default maximum age when a LOAD intent carries no age extra.
     */
    static private final long ONE_DAY_IN_MILLISECS = 24 * 3600 * 1000;
    ////////////////////////////////////////////////////////////////////////////////

    private static Playlist sharedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistBuilder playlistBuilder;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only on the main thread by a CANCEL intent and read by the worker between steps of LOAD
     * and EXPAND.
     */
    private volatile boolean cancelled;


    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so that destroying the service does not mark an
        // in-progress save cancelled; loads and builds are still cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service, so the action is read
        // defensively.
        final String action = (intent == null) ? null : intent.getAction();

        // Cancel is handled here rather than in onHandleIntent because the worker runs queued
        // intents in order; waiting for the queue would only act after the current job finished.
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            // Stops the service regardless of queued requests, which leads to onDestroy cancelling
            // any loader or builder still pending.
            stopSelf();
        }

        // The CANCEL intent is still passed on and later reaches onHandleIntent, where its branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age applies only when the extra is absent; createLoadIntent
            // always sets 0, which disables the age check in loadPlaylist.
            final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
            Playlist loadedPlaylist = null;

            if ((filename != null) && !"".equals(filename)) {
                loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Cancellation is checked before the null result so that a cancelled load reports
            // CANCELLED_LOADING instead of the generic not-loaded broadcast.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                    || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist != null) { // succeed
                broadcastLoadedPlaylist(filename, loadedPlaylist);
                return;
            }

            // failed (e.g. not found or stale)
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_STATUS, status.name());
            statusIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(statusIntent);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Copied to a local so that a concurrent setSharedPlaylist cannot swap the playlist
            // partway through expansion.
            Playlist toExpandSharedPlaylist = sharedPlaylist;
            Playlist expandedPlaylist = null;

            if (toExpandSharedPlaylist != null) {
                final String expandedPlaylistId = toExpandSharedPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename keeps the extra's value, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename)) ? false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Resources res = getResources();

                // Checked before building so a cancel that arrived while the intent waited in the
                // queue skips the work entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                } else if (toExpandSharedPlaylist != null) {
                    ///////////////////////////////////////////////////////////////////////////////
                    // Expand playlist - add tracks.
                    if (res != null) {
                        // The builder starts from the source playlist's id and folder, so the
                        // expanded playlist keeps the same id reported in any error broadcast.
                        playlistBuilder = new Playlist.PlaylistBuilder(toExpandSharedPlaylist.id,
                                toExpandSharedPlaylist.folder);

                        if (playlistBuilder != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copied so the expanded playlist keeps the source's modes.
                            playlistBuilder.loadMode = toExpandSharedPlaylist.loadMode;
                            playlistBuilder.shuffleMode = toExpandSharedPlaylist.shuffleMode;
                            playlistBuilder.repeatMode = toExpandSharedPlaylist.repeatMode;

                            expandedPlaylist = playlistBuilder.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                    ///////////////////////////////////////////////////////////////////////////////
                }

                // A builder cancelled during build wins over its result: even a non-null
                // expandedPlaylist is discarded and CANCELLED_EXPANDING is reported.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    // cancelled playlist expansion
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                }

                // finished processing intent=EXPAND
                // either success (playlist != null) or failure (playlist == null)
                if (expandedPlaylist != null) { // success
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist, not the source one, before sharedPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // confirm success
                    if (expandedPlaylist != null) {
                        broadcastExpandedPlaylist(expandedPlaylist);
                    }

                    // sharedPlaylist was set in broadcastExpandedPlaylist().
                    if (saveAfterExpanding) {
                        // Saving overwrites the EXPANDED status with SAVING and then SAVED or
                        // ERROR_SAVING, so after this step the saved status reflects the save, not
                        // the expansion.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else { // failure
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // If nothing has been loaded or expanded yet, this is null and savePlaylist reports
            // ERROR_SAVING.
            Playlist toSavePlaylist = sharedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(toSavePlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }


    /**
     * Returns the playlist only when the file loads and is young enough; every other outcome
     * returns null with the reason left in status (NOT_FOUND, STALE, ERROR_LOADING, or LOADING
     * when cancelled). The loader is stored in the field so onStartCommand and onDestroy can
     * cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        playlistFile = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (playlistFile == null) {
            return null;
        }

        try {
            // Taken before load() so the time spent opening does not count toward the file's age.
            final long dateTimeLoadRequested = System.currentTimeMillis();
            playlistFile.load(this, filename);

            // A failed load sets ERROR_LOADING; a cancelled one leaves LOADING. The caller then
            // reports either CANCELLED_LOADING or a NOT_LOADED broadcast carrying that status.
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            final long dateTimeLastModified = playlistFile.timestamp;
            // Age is measured from the loader's timestamp. For example, with the one-day default
            // (86,400,000), a file modified 2 hours earlier gives 7,200,000 and is FRESH; one
            // modified 30 hours earlier gives 108,000,000 and is STALE.
            final long howLongSinceModified = dateTimeLoadRequested - dateTimeLastModified;

            // A non-positive maximum age accepts any file. Otherwise a timestamp later than the
            // request time gives a negative age and counts as STALE.
            if ((maxAgeInMillisecs <= 0)
                    || ((howLongSinceModified >= 0) && (howLongSinceModified <= maxAgeInMillisecs))) {
                playlist = playlistFile.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // The audio service is told before broadcastLoadedPlaylist publishes the playlist
                // to sharedPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * A null playlist, null filename or empty filename skips the write and falls through to
     * ERROR_SAVING plus an error broadcast, just as an IOException does.
     */
    private void savePlaylist(Playlist toSavePlaylist, String filename) {
        if ((toSavePlaylist != null) && (filename != null) &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field, so while status is SAVING, onDestroy will not mark
            // this loader cancelled.
            playlistFile = new Playlist.PlaylistLoader(toSavePlaylist);

            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returns here so that the error status and broadcast below apply only to rejected
                // input or a failed write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastLoadedPlaylist(String filename, Playlist loadedPlaylist) {
        if (loadedPlaylist == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // sharedPlaylist is set before sending because LocalBroadcastManager delivers
        // asynchronously; receivers read the playlist through getSharedPlaylist, since only its id
        // travels in the intent.
        sharedPlaylist = loadedPlaylist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpandedPlaylist(Playlist expandedPlaylist) {
        if (expandedPlaylist == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same ordering as for loading: the expanded playlist replaces the source in
        // sharedPlaylist before receivers are notified.
        sharedPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which operation failed and why. The
     * filename and playlist id are added only when known, so absent extras mean null, not empty.
     */
    private void broadcastError(String filename, String expandedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandedPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the in-memory field and the saved copy together. commit writes synchronously, so a
     * readStatus call from another component right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null) {
            return;
        }

        editor.putString(PREF_PLAYLIST_STATUS, status.name());
        editor.commit();
    }

    /**
     * Returns UNKNOWN when nothing has been saved yet. The saved string is turned back into the
     * enum by name, so it must match a PlaylistStatus constant.
     */
    static private PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs == null) {
            return thisStatus;
        }

        if (prefs.contains(PREF_PLAYLIST_STATUS)) {
            thisStatus = PlaylistStatus.valueOf(
                    prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return thisStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus thisStatus = readStatus(contextWrapper);

        return thisStatus == PlaylistStatus.EXPANDING;
    }


    /**
     * Both helpers read only the saved status, so they reflect the last state written even after
     * this service instance has been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus thisStatus = readStatus(contextWrapper);

        if ((thisStatus == PlaylistStatus.LOADING)
                || (thisStatus == PlaylistStatus.EXPANDING)) {
            return true;
        }

        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus thisStatus = readStatus(contextWrapper);

        if ((thisStatus == PlaylistStatus.SAVING)
                || (thisStatus == PlaylistStatus.EXPANDING)) {
            return true;
        }

        return false;
    }

    /**
     * Maximum age 0 makes the loader accept the file whatever its age, so the only stale outcome
     * comes from LOAD intents built elsewhere with a positive age.
     */
    static Intent createLoadIntent(Context callerContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                callerContext, Audio416749_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audio416749_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio416749_PlaylistManager");
    }

}
