/*
 * Loads, expands and saves a Playlist, one intent at a time on the IntentService worker thread,
 * with the action chosen by a shared prefix. Each outcome goes out as a local broadcast. Every
 * phase's status is kept in a volatile field and also written to SharedPreferences, so other
 * components can poll it through the static readers. A loaded or expanded playlist is held in a
 * static field, and EXPAND and SAVE act on whatever the last LOAD or EXPAND left there, so callers
 * must order their intents. CANCEL is handled in onStartCommand on the main thread, which marks
 * tasks cancelled so the worker's later checks abort.
 */
package com.belvevia.christmassonginstrumental;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.belvevia.christmassonginstrumental.Playlist.ExpandTask.ExpandTaskState;
import com.belvevia.christmassonginstrumental.Playlist.LoadTask;
import com.belvevia.christmassonginstrumental.Playlist.LoadTask.LoadTaskState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio103988_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread assigns these tasks while onStartCommand and onDestroy
	 * read and cancel them on the main thread.
	 */
	private volatile Playlist.ExpandTask expandTask;
	private volatile Playlist.LoadTask loadTask;

	private LocalBroadcastManager broadcaster;

	/**
	 * Only onStartCommand sets this, and nothing shown clears it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a service instance. LOAD and EXPAND replace it, and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * The prefix ends with a dot. The preferences file name is this prefix with the dot removed.
	 */
	public static String getActionPrefix() {
		return "com.belvevia.christmassonginstrumental.Audio103988.PlaylistManager.";
	}

	/**
	 * Builds an explicit intent aimed at this service class, with no data URI.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio103988_PlaylistManager.class);
		result.putExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.FILENAME", filename);
		// a maximum age of 0 disables the staleness check
		result.putExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Reuses a LoadTask wrapped around the playlist to serialize it into private app storage. A
	 * null playlist, or a null or empty filename, yields ERROR_SAVING at once. An IOException from
	 * opening, writing, flushing or closing reaches the outer catch and ends in the ERROR_SAVING
	 * report after it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		loadTask = new Playlist.LoadTask(playlist);
		try {
			// The task is marked RUNNING before the file opens. A failure leaves it FAILED before
			// the exception is rethrown.
			loadTask.state = LoadTask.LoadTaskState.RUNNING;
			DataOutputStream output = null;
			try {
				output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				loadTask.write(output);
				loadTask.state = LoadTask.LoadTaskState.FINISHED;
			} catch (IOException e) {
				loadTask.state = LoadTask.LoadTaskState.FAILED;
				throw e;
			} finally {
				// Flushing inside try/finally makes close run even when flush throws. Either
				// exception still escapes to the outer catch.
				if (output != null) {
					try {
						output.flush();
					} finally {
						output.close();
					}
				}
			}
			updateStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(intent);
			// Returning here keeps a successful save from falling through to the error report
			// below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null on cancellation, task failure, staleness or a missing file, each leaving its
	 * own status for the caller's broadcast. A cancelled load changes no status here, and
	 * onHandleIntent reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loadTask = new Playlist.LoadTask();
		Playlist result = null;
		try {
			long loadStartMillis = System.currentTimeMillis();
			loadTask.load(this, filename);
			if ((loadTask.isCancelled()) || (loadTask.state == LoadTask.LoadTaskState.FAILED)) {
				if (loadTask.state == LoadTask.LoadTaskState.FAILED) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// The age is measured from when loading began. For example, a start of 10,000 and a
			// file timestamp of 4,000 give 6,000, which is fresh under a one-day limit. A
			// timestamp later than the start gives a negative age, which counts as stale. A maxAge
			// of 0 or less skips the check.
			long deltaAge = loadStartMillis - loadTask.timestamp;
			if ((maxAge > 0) && ((deltaAge < 0) || (deltaAge > maxAge))) {
				updateStatus(PlaylistStatus.STALE);
				return null;
			}
			result = new Playlist(this.loadTask, this);
			updateStatus(PlaylistStatus.FRESH);
			// AudioService hears of the new playlist before onHandleIntent broadcasts
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * The field is set before the preferences write because broadcasts read it. commit is
	 * synchronous, so readStatus sees the new value as soon as this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}

	/**
	 * The intent carries the current status name, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	public Audio103988_PlaylistManager() {
		super(Audio103988_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		// Every branch below moves the status to a phase value first, so pollers see work in
		// progress before any file or resource access.
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.FILENAME");
			// Without the extra, files older than a day are rejected as stale.
			long maxAge = intent.getLongExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);
			// A cancel received during the load wins over whatever status loadPlaylist left,
			// including a successful FRESH.
			if (cancelled || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The NOT_LOADED broadcast carries the reason loadPlaylist recorded, such as
			// NOT_FOUND, STALE or ERROR_LOADING.
			if (playlist == null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.STATUS", status.name());
				loadedIntent.putExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(loadedIntent);
			} else {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared field is set before sending, so a receiver that calls
				// getSharedPlaylist sees the new playlist.
				sharedPlaylist = playlist;
				loadedIntent.putExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.FILENAME", filename);
				loadedIntent.putExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcaster.sendBroadcast(loadedIntent);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			Playlist playlistToExpand = sharedPlaylist;
			if (playlistToExpand == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String parentPlaylistId = playlistToExpand.id;
			Playlist expandedPlaylist = null;

			// Each ID must name a string-array resource. The default 0 names none, and
			// getStringArray would then throw.
			int filesResId = intent.getIntExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId = intent.getIntExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			boolean saveAfterExpanding = false;
			String filenameForSave = intent.getStringExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.FILENAME");
			// A missing filename is null, which is not equal to "", so the save flag is still
			// read. savePlaylist then reports ERROR_SAVING for the null name.
			if (!"".equals(filenameForSave)) {
				saveAfterExpanding = intent.getBooleanExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}

			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					expandTask = new Playlist.ExpandTask(playlistToExpand.id, playlistToExpand.name);
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] types = resources.getStringArray(typesResId);
					expandTask.title = playlistToExpand.title;
					expandTask.description = playlistToExpand.description;
					expandTask.author = playlistToExpand.author;
					expandTask.coverImage = playlistToExpand.coverImage;
					// Tracks from the four arrays are added to a playlist that keeps the parent's
					// id, name and metadata.
					expandedPlaylist = expandTask.addTracks(files, titles, descriptions, types).build();
				}
			}

			// This catches a cancel that arrived while tracks were being added.
			if ((expandTask != null) && expandTask.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, parentPlaylistId);
				return;
			}

			if (expandedPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, parentPlaylistId);
				return;
			}
			updateStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the shared one, so a later SAVE writes it.
			sharedPlaylist = expandedPlaylist;
			expandedIntent.putExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			broadcaster.sendBroadcast(expandedIntent);
			if (!saveAfterExpanding) {
				return;
			}
			// The save starts only after the EXPANDED broadcast, moving the status on to SAVING
			// and then SAVED or ERROR_SAVING.
			savePlaylist(expandedPlaylist, filenameForSave);
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			// With no shared playlist, savePlaylist turns this SAVING into ERROR_SAVING and
			// broadcasts an error.
			savePlaylist(sharedPlaylist, intent.getStringExtra("com.belvevia.christmassonginstrumental.PlaylistManager.extra.FILENAME"));
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// the 'cancelled' flag has already been set in onStartCommand
		}
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a stored
	 * name that is not an enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}
		return result;
	}

	/**
	 * EXPANDING counts as loading here, so an expansion also reports true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Audio103988_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier intent is still being handled. The CANCEL intent is still passed to super and
	 * reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null) {
				loadTask.state = LoadTask.LoadTaskState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled, except when the status is SAVING, because
		// a save also runs through a LoadTask and its state is left alone.
		if ((status != PlaylistStatus.SAVING) && (loadTask != null) && ((loadTask.state == LoadTaskState.PENDING) || (loadTask.state == LoadTaskState.RUNNING))) {
			loadTask.state = LoadTaskState.CANCELLED;
		}
		if ((expandTask != null) && ((expandTask.state == ExpandTaskState.PENDING) || (expandTask.state == ExpandTaskState.RUNNING))) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

}
