/*
 * Loads, expands and saves a playlist on an IntentService worker thread. It reports each step by
 * writing a status both to a field and to SharedPreferences, and by sending local broadcasts.
 * Every intent passes through onStartCommand on the main thread first, where CANCEL sets flags and
 * cancels the active serializer or builder; LOAD, EXPAND and SAVE then run one at a time in
 * onHandleIntent. A loaded or expanded playlist is registered with AudioService and kept in a
 * static field, and EXPAND and SAVE work from that field. Static helpers read the persisted status
 * so other components can query progress without binding to the service.
 */
package com.mivorio.dev403604.app370661;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600208_PlaylistManager extends IntentService {
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is persisted before the filename is checked, so callers of isLoading see
				// the request at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent. buildLoadIntent
				// stores 0, which turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hrs

				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// If any of the three cancellation flags is set, the result is discarded even
					// when a playlist was loaded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastLoaded(filename, playlist);
						} else {
							// The status sent is whatever loadPlaylist left behind: STALE,
							// NOT_FOUND or ERROR_LOADING. It stays LOADING if the serializer
							// failed or was cancelled without throwing.
							broadcastNotLoaded(filename, status);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
		        // Expansion starts from the static current playlist, so a load or an earlier
		        // expansion must already have set it.
		        final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// Any missing resource-id extra becomes 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires the extra to be true and the filename not to be empty. A
					// null filename still passes this check, but savePlaylist then reports
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					final Playlist playlist;
					if (!cancelled) {
						if (currentPlaylist != null) {
							final Resources r = getResources();						
							if (r != null) {
								// The builder is stored in the field so that onStartCommand and
								// onDestroy can cancel it while addTracks or build is running. It
								// starts from the current playlist's id and title, and the other
								// metadata is copied below.
								expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									final String[] files = r.getStringArray(filesResId);
									final String[] titles = r.getStringArray(titlesResId);
									final String[] descriptions = r.getStringArray(descriptionsResId);
									final String[] trackTypes = r.getStringArray(trackTypesResId);
									expander.author = currentPlaylist.author;
									expander.description = currentPlaylist.description;
									expander.artwork = currentPlaylist.artwork;
									expander.category = currentPlaylist.category;
	                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					// A cancel that arrives during addTracks or build overrides a non-null result
					// and reports CANCELLED_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
					
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

					        // Registration comes first, broadcastExpanded then replaces the
					        // current playlist, and saving happens last.
					        AudioService.registerPlaylist(playlist);
							
							broadcastExpanded(playlistId, playlist);
		
							if (save) savePlaylist(playlist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty filename ends as ERROR_SAVING with an error
				// broadcast.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled, and the
	 * status records which case occurred. For example, with a max age of 86400000 and a timestamp
	 * 90000000 ms before t, the age exceeds the limit and the status becomes STALE. A timestamp
	 * later than t gives a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Kept in a field so that a cancel on the main thread can set its state while load runs.
		loader = new Playlist.Serializer();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the age.
				final long t = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && (loader.state != Playlist.Serializer.State.FAILED )) {
					final long age = t - loader.timestamp;
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						// The playlist is only registered here; the static current playlist is set
						// later by broadcastLoaded.
						AudioService.registerPlaylist(playlist);
					}
				}
				return playlist;
			} catch (FileNotFoundException fne) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Serializer.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// If we're being destroyed while loading, flag the loader to
		// stop loading if it isn't already.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.state == Playlist.Serializer.State.PENDING || loader.state == Playlist.Serializer.State.RUNNING) {
					loader.state = Playlist.Serializer.State.CANCELLED;
				}
			}
		}
		// Stop an expansion that is still in progress.
		if (expander != null) {
			if (expander.state == Playlist.Builder.State.PENDING || expander.state == Playlist.Builder.State.RUNNING) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Every path ends either in SAVED with a saved broadcast, or in ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean failed = true;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces the loader field, so a cancel or destroy during the save targets this
				// serializer.
				loader = new Playlist.Serializer(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						failed = false;
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Writes both the field and the preferences, so the static read helpers can see the status
	 * from other components.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		persistStatus("STATUS", s);
	}

	private void persistStatus(String key, PlaylistStatus s) {
		final SharedPreferences sp = getSharedPreferences(STATE_PREFS_FILENAME, 0);
		if (sp != null) {
			final SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(key, s.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				e.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status starts as UNKNOWN and is only ever assigned a non-null value, so name() is safe
		// to call here.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(final String filename, final PlaylistStatus status) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(
			String playlistId,
			final Playlist p) {
		if (p != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is set before sending, so receivers that call getCurrentPlaylist
			// get the expanded one.
			setCurrentPlaylist(p);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastLoaded(
			final String filename,
			final Playlist p) {
		if (p != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(p);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager delivers these broadcasts only to receivers inside the same app
		// process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_PREFIX = "com.mivorio.dev403604.app370661.Audio600208.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev403604.app370661.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev403604.app370661.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev403604.app370661.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev403604.app370661.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev403604.app370661.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev403604.app370661.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev403604.app370661.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev403604.app370661.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.mivorio.dev403604.app370661.PlaylistManager.extra.STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String STATE_PREFS_FILENAME = "com.mivorio.dev403604.app370661.Audio600208.PlaylistManager";

	public Audio600208_PlaylistManager() {
		super(Audio600208_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the saved file regardless of its timestamp.
	 */
	static Intent buildLoadIntent(final Context ctx, final String filename) {

		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio600208_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Static, so it is shared across service instances and outlives each one for as long as the
	 * process lives.
	 */
	private static Playlist	currentPlaylist;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.Serializer	loader;
	private volatile Playlist.Builder	expander;
	private volatile boolean	cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx);
		// EXPANDING also counts as loading here.
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx);
		// EXPANDING also counts as saving, since an expansion may save afterwards.
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored text does
	 * not match any constant name.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = ctx.getSharedPreferences(STATE_PREFS_FILENAME, 0);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				final String status = sp.getString("STATUS", s.name());
				s = PlaylistStatus.valueOf(status);
			}
		}
		return s;
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
