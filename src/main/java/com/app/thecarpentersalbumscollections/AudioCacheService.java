/*
 * Keeps a map of audio items keyed by source URI, drives their downloads through a separate
 * downloader service, and persists the map to named cache files through separate saver, loader and
 * updater services. Public methods such as download, cancelDownload and switchCache start those
 * services with intents. Four local broadcast receivers take the results back, update item state
 * in the current map and re-broadcast AudioCache events to the rest of the app. A static registry
 * maps cache file names to in-memory maps, so a map can be swapped or merged by name. A counter of
 * active downloads keeps the service in the foreground with one progress notification; when it
 * drops to zero, a save is started if anything changed and the notification is removed.
 */
package com.app.thecarpentersalbumscollections;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {

	/**
	 * Name of the cache file the current map belongs to; empty until switchCache or setCurrentFile
	 * sets it. Download requests are tagged with it so their results can be matched back to this
	 * file.
	 */
	private String currentFileName = "";
	/**
	 * URIs whose download this service started or saw begin. The set is null rather than empty,
	 * and removePendingDownload and isDownloading both rely on that.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of startForegroundWith calls not yet balanced by finishDownload; finishDownload
	 * clamps it so it never stays below zero.
	 */
	private int activeDownloadCount;
	private FileDownloaderReceiver downloaderReceiver;
	private StatusListener listener;
	
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name currently being saved, or empty; a second save of the same name is skipped while this
	 * holds it.
	 */
	private String savingFileName;
	/**
	 * Wall-clock time of the last SAVED result for the awaited save; compared against
	 * lastChangeTime by hasUnsavedChanges.
	 */
	private long lastSaveTime;
	/**
	 * Wall-clock time of the last item status change or completed load.
	 */
	private long lastChangeTime;
	/**
	 * A name whose load starts once the running save ends, whatever its outcome; cleared when that
	 * load starts.
	 */
	private String pendingFileName = "";
	
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in flight, or empty; startLoad ignores repeats of it.
	 */
	private String loadingFileName;
	
	/**
	 * Set in onCreate; every broadcast this class sends or listens for goes through it and stays
	 * inside the process.
	 */
	LocalBroadcastManager localBroadcastManager;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Process-wide registry from cache file name to map, created lazily on the first putCache. A
	 * ConcurrentHashMap rejects null keys and values, so putCache filters both before touching it.
	 */
	private static Map<String, AudioCacheMap> sCaches;

	/**
	 * Capacity passed to every AudioCacheMap this class creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Each call raises the active count and re-posts the same notification id, so concurrent
	 * downloads share one notification. Every call must be matched by one finishDownload.
	 */
	private void startForegroundWith(Notification notification) {
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Asks AudioCacheUpdater to record a finished download in a cache file other than the current
	 * one. Nothing is sent unless the file name, key and path are all non-empty. The back intent's
	 * extras are copied first, so the autoplay flag and pending intent travel with the request,
	 * and the three explicit extras then override any same-named copies.
	 */
	private static void startUpdater(AudioCacheService serv, String fileName, String key, String path, Intent back_intent) {
		if(fileName != null && !fileName.isEmpty()) {
			if(key != null && !key.isEmpty()) {
				if(path != null && !path.isEmpty()) {
					Intent intent = new Intent("com.app.thecarpentersalbumscollections.AudioCacheUpdater.action.SET_DOWNLOADED", null,
												serv.getApplicationContext(),
												AudioCacheUpdater.class);
					if (back_intent != null) {
						intent.putExtras(back_intent.getExtras());
					}
					intent.putExtra("com.app.thecarpentersalbumscollections.extra.AUDIO_CACHE_FILENAME", fileName);
					intent.putExtra("com.app.thecarpentersalbumscollections.extra.KEY", key);
					intent.putExtra("com.app.thecarpentersalbumscollections.extra.PATH", path);
					ContextCompat.startForegroundService(serv, intent);
				}
			}
		}
	}

	/**
	 * A null map removes the entry for fileName, and a null or empty name is ignored. Example:
	 * putCache("a", m) followed by putCache("a", null) leaves no entry for "a".
	 */
	public static void putCache(String fileName, AudioCacheMap amap) {
		if(fileName != null) {
			if(fileName.length() > 0) {
				if(sCaches == null) {
					sCaches = new ConcurrentHashMap<>();
				}
				if(sCaches != null) {
					if(amap != null) {
						sCaches.put(fileName, amap);
					} else {
						sCaches.remove(fileName);
					}
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, before the registry exists, or when no map is
	 * registered under the name.
	 */
	public static AudioCacheMap getCache(String fileName) {
		AudioCacheMap amap = null;
		if(fileName != null) {
			if(fileName.length() > 0) {
				if(sCaches != null) {
					amap = sCaches.get(fileName);
				}
			}
		}
		return amap;
	}

	/**
	 * Records in private preferences, under "notfound_" plus the name, that a cache file is gone.
	 * loadAndMerge reads the same key and then skips that file. apply writes asynchronously.
	 */
	private static void markNotFound(Context cxt, String fileName) {
		if(fileName != null) {
			if(fileName.length() > 0) {
				SharedPreferences prefs = cxt.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
				if(prefs != null) {
					SharedPreferences.Editor edit = prefs.edit();
					if(edit != null) {
						edit.putBoolean("notfound_"+fileName, true);
						edit.apply();
					}
				}
			}
		}
	}
	
	
	/**
	 * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast naming the
	 * path when the delete failed.
	 */
	private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String file, String path, boolean delete_status) {
			if(delete_status) {
				broadcastDeleted(file, path);
			} else {
				broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
			}
		};
	};
	
	/**
	 * Initial map created with the instance; its status listener is attached only in onCreate.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
	
	/**
	 * Every status change stamps lastChangeTime, which makes hasUnsavedChanges true. It then
	 * re-broadcasts the change with the enum name of the status and notifies the optional
	 * listener.
	 */
	private AudioCache.StatusListener cacheStatusListener = new AudioCache.StatusListener() {
		@Override
		public final void onStatusChanged(String file, CacheItem.ItemState status) {
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("com.app.thecarpentersalbumscollections.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.app.thecarpentersalbumscollections.extra.STATUS", status.name());
			intent.putExtra("com.app.thecarpentersalbumscollections.extra.FILE", file);
			localBroadcastManager.sendBroadcast(intent);
			if(listener != null) {
				listener.onStatusChanged(file, status);
			}
		};
	};
	
	/**
	 * Handles FileDownloader broadcasts. Each action touches the map only when same_file holds or
	 * the map knows the URI. CANCELLED and ERROR still release a tracked download in the other
	 * cases, so the active count can return to zero.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			
			String fileName = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.AUDIO_CACHE_FILENAME");
			// same_file means the download was started for the cache file that is current now.
			// Otherwise a broadcast is only handled when the current map already holds its key;
			// a download of another file that this service tracks still gives back its slot.
			boolean same_file = fileName != null && fileName.equals(currentFileName);
			
			// Marks the item, tracks the URI even if the download was started elsewhere, and
			// forwards the event with the target path.
			if("com.app.thecarpentersalbumscollections.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(same_file || cache.hasItem(fromUri)) {
						final String toPath = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.TO_PATH");
						cache.setStatus(fromUri, CacheItem.ItemState.DOWNLOADING);
						trackDownload(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			
			if("com.app.thecarpentersalbumscollections.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(same_file || cache.hasItem(fromUri)) {
						final String toPath = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.TO_PATH");
						cache.setCached(fromUri, true);
						cache.setStatus(fromUri, CacheItem.ItemState.DOWNLOADED);
						
						// The pending intent supplied with the download request is fired once the
						// file is in place; if that pending intent was cancelled, nothing happens.
						if(intent.getBooleanExtra("com.app.thecarpentersalbumscollections.extra.AUTOPLAY", false)) {
							final PendingIntent rintent = intent.getParcelableExtra("com.app.thecarpentersalbumscollections.extra.AUTOPLAY_INTENT");
							if(rintent != null) {
								try {
									rintent.send();
								} catch(PendingIntent.CanceledException cex) {
									// do nothing
								}
							}
						}
						
						// need_finish must be read before removePendingDownload, because the
						// removal makes isDownloading false and would leave the active count
						// raised. Example: a tracked URI from another file gives need_finish true;
						// the URI is removed, then finishDownload takes the count from 1 to 0.
						boolean need_finish = same_file || isDownloading(fromUri);
						removePendingDownload(AudioCacheService.this, fromUri);
						
						broadcastDownloaded(fromUri, toPath);
						if(need_finish) {
							finishDownload(AudioCacheService.this);
						}
					}
					// A download tagged with another cache file also goes to AudioCacheUpdater, so
					// that file's stored map can be marked downloaded. Same-file downloads are
					// recorded in the current map above.
					if (!same_file) {
						String path = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.TO_PATH");
						startUpdater(AudioCacheService.this, fileName, fromUri, path, intent);
					}
				}
			}

			// Progress only updates the notification text and bar; item state and the active count
			// stay unchanged. The text is the last path segment of the target.
			if("com.app.thecarpentersalbumscollections.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					
					if(same_file || cache.hasItem(fromUri)) {
						final long progress_bytes = intent.getLongExtra("com.app.thecarpentersalbumscollections.extra.PROGRESS_BYTES", 0);
						final long total_bytes = intent.getLongExtra("com.app.thecarpentersalbumscollections.extra.TOTAL_BYTES", 0);
						final String toPath = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.TO_PATH");
						final String statusText;
						if(toPath != null) {
							statusText = getFileName(toPath);
						} else {
							statusText = "";
						}
						final NotificationCompat.Builder builder = getNotificationBuilder();
						builder.setContentText(statusText);
						builder.setProgress((int) total_bytes, (int) progress_bytes, false);
						
						final Notification notification = builder.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			
			// Three cases. A known item is marked CANCELLED and released if tracked, an unknown
			// but tracked URI is only released, and anything else is ignored. Example: a same-file
			// cancel for a URI the map lacks still releases the slot, because same_file alone
			// satisfies both checks.
			if("com.app.thecarpentersalbumscollections.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(same_file || cache.hasItem(fromUri)) {
						cache.setStatus(fromUri, CacheItem.ItemState.CANCELLED);
						if(same_file || isDownloading(fromUri)) {
							removePendingDownload(AudioCacheService.this, fromUri);
							finishDownload(AudioCacheService.this);
						}
					} else if(isDownloading(fromUri)) {
						removePendingDownload(AudioCacheService.this, fromUri);
						finishDownload(AudioCacheService.this);
					}
				}
			}
			
			if("com.app.thecarpentersalbumscollections.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(same_file || cache.hasItem(fromUri)) {
						cache.setStatus(fromUri, CacheItem.ItemState.ERROR);
						// A non-empty message from the downloader is forwarded with the URI;
						// otherwise a generic error with an empty FILE extra is sent.
						final String msg = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.ERROR_MESSAGE");
						if(msg != null && msg.length() > 0) {
							final Intent errorIntent = new Intent();
							errorIntent.setAction("com.app.thecarpentersalbumscollections.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.app.thecarpentersalbumscollections.extra.ERROR_MESSAGE", msg);
							errorIntent.putExtra("com.app.thecarpentersalbumscollections.extra.FILE", fromUri);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if(same_file || isDownloading(fromUri)) {
							removePendingDownload(AudioCacheService.this, fromUri);
							finishDownload(AudioCacheService.this);
						}
					} else if(isDownloading(fromUri)) {
						removePendingDownload(AudioCacheService.this, fromUri);
						finishDownload(AudioCacheService.this);
					}
				}
			}
		}
	}

	/**
	 * Starts a save of the current map only when a change is newer than the last save.
	 */
	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			startSaving(currentFileName, cache);
		}
	}

	/**
	 * The broadcast helpers below send AudioCache events with CATEGORY_DEFAULT and the URI or file
	 * name as extras, for receivers elsewhere in the app.
	 */
	final void broadcastDownloading(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.app.thecarpentersalbumscollections.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.thecarpentersalbumscollections.extra.FROM_URI", fromUri);
		intent.putExtra("com.app.thecarpentersalbumscollections.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.app.thecarpentersalbumscollections.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.thecarpentersalbumscollections.extra.FROM_URI", fromUri);
		intent.putExtra("com.app.thecarpentersalbumscollections.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.app.thecarpentersalbumscollections.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.thecarpentersalbumscollections.extra.FROM_URI", fromUri);
		intent.putExtra("com.app.thecarpentersalbumscollections.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.app.thecarpentersalbumscollections.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.thecarpentersalbumscollections.extra.FROM_URI", fromUri);
		intent.putExtra("com.app.thecarpentersalbumscollections.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String msg) {
		final Intent intent = new Intent();
		intent.setAction("com.app.thecarpentersalbumscollections.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.thecarpentersalbumscollections.extra.ERROR_MESSAGE", msg);
		intent.putExtra("com.app.thecarpentersalbumscollections.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries no message and an empty FILE extra, unlike broadcastErrorMessage.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.app.thecarpentersalbumscollections.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.thecarpentersalbumscollections.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Example: a last change at 5000 ms and a last save at 4000 ms give true; a SAVED at 6000 ms
	 * makes it false until the next change. Both fields start at zero, so the result is false
	 * before any change.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Built once and reused, so PROGRESS updates and new downloads edit the same builder. Its
	 * channel id matches the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Drops the URI and resets the set to null when it empties, keeping null as the only empty
	 * state.
	 */
	private static void removePendingDownload(AudioCacheService srv, String fromUri) {
		if(srv.pendingDownloads != null) {
			srv.pendingDownloads.remove(fromUri);
			if(srv.pendingDownloads.isEmpty()) {
				srv.pendingDownloads = null;
			}
		}
	}
	
	/**
	 * Releases one foreground slot. At zero or below, the count is clamped to zero, a save is
	 * started if needed, and the notification is removed. Example: going from 2 to 1 keeps the
	 * foreground; going from 1 to 0 stops it; an extra call at 0 leaves the count at 0.
	 */
	private static void finishDownload(AudioCacheService srv) {
		srv.activeDownloadCount--;
		if(srv.activeDownloadCount <= 0) {
			srv.activeDownloadCount = 0;
			srv.saveIfChanged();
			srv.stopForeground(true);
		}
	}
	
	/**
	 * Returns the part after the last '/', or after the last backslash only when there is no '/'.
	 * Examples: "/a/b/song.mp3" gives "song.mp3", "c\d.mp3" gives "d.mp3", "song" stays as it is,
	 * and null gives an empty string.
	 */
	private static String getFileName(String path) {
		String name;
		if(path != null) {
			int slash = path.lastIndexOf('/');
			if(slash < 0) {
				slash = path.lastIndexOf('\\');
			}
			if(slash >= 0) {
				++slash;
				name = path.substring(slash);
			} else {
				name = path;
			}
		} else {
			name = "";
		}
		return name;
	}
	
	/**
	 * Saves regardless of changes. startSaving still ignores null or empty names and a name
	 * already being saved, and it also registers the current map under this name.
	 */
	private void saveFile(String fileName) {
		startSaving(fileName, cache);
	}
	
	/**
	 * Set semantics make repeated tracking of the same URI harmless, as when DOWNLOADING arrives
	 * for a download this service started.
	 */
	private void trackDownload(String fromUri) {
		if(pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}
	
	final void broadcastCancelled(String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.app.thecarpentersalbumscollections.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.thecarpentersalbumscollections.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.app.thecarpentersalbumscollections.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.thecarpentersalbumscollections.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles AudioCacheSaver results. Only the save this service is waiting for counts. All three
	 * outcomes free savingFileName and then start any pending load, while only SAVED moves
	 * lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if("com.app.thecarpentersalbumscollections.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.FILENAME");
				// A result for any other name is ignored, so a stale result can't end the current
				// save.
				if(fileName != null && fileName.equals(savingFileName)) {
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					savingFileName = "";
					
					if(pendingFileName != null) {
						if(pendingFileName.length() > 0) {
							startLoad(pendingFileName);
							pendingFileName = "";
						}
					}
				}
			}
			
			if("com.app.thecarpentersalbumscollections.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					
					if(pendingFileName != null) {
						if(pendingFileName.length() > 0) {
							startLoad(pendingFileName);
							pendingFileName = "";
						}
					}
				}
			}
			
			if("com.app.thecarpentersalbumscollections.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					
					if(pendingFileName != null) {
						if(pendingFileName.length() > 0) {
							startLoad(pendingFileName);
							pendingFileName = "";
						}
					}
				}
			}

		}
	}

	/**
	 * True only for a non-null URI in the pending set; false whenever the set is null.
	 */
	final boolean isDownloading(String fromUri) {
		boolean downloading = false;
		if(pendingDownloads != null) {
			if(fromUri != null) {
				downloading = pendingDownloads.contains(fromUri);
			}
		}
		return downloading;
	}

	final void broadcastSaved(String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.app.thecarpentersalbumscollections.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.thecarpentersalbumscollections.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Registers the map under fileName before starting AudioCacheSaver, whose intent carries only
	 * the name. The save is skipped for a null or empty name, a null map, or a name already being
	 * saved, until that save's result clears savingFileName.
	 */
	private void startSaving(String fileName, AudioCacheMap map) {
		if(fileName != null) {
			if(fileName.length() > 0) {
				if(map != null) {
					if(!fileName.equals(savingFileName)) {
						final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
						putCache(fileName, map);
						intent.putExtra("com.app.thecarpentersalbumscollections.extra.FILENAME", fileName);
						savingFileName = fileName;
						ContextCompat.startForegroundService(this, intent);
					}
				}
			}
		}
	}

	/**
	 * Starts AudioCacheLoader for a name unless it is null, empty or already loading; the result
	 * comes back to AudioCacheLoaderReceiver.
	 */
	final void startLoad(String fileName) {
		if(fileName != null) {
			if(fileName.length() > 0) {
				if(!fileName.equals(loadingFileName)) {
					final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
					intent.putExtra("com.app.thecarpentersalbumscollections.extra.FILENAME", fileName);
					loadingFileName = fileName;
					startService(intent);
					if(fileName.equals(pendingFileName)) {
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * This setter and the ones below forward to the current map and do nothing once onDestroy has
	 * cleared it.
	 */
	public final void setItemSize(String fromUri, int sizeBytes) {
		if(cache != null) {
			cache.setSize(fromUri, sizeBytes);
		}
	}

	public final void setItemSizeAndStatus(String fromUri, int sizeBytes, CacheItem.ItemState status) {
		if(cache != null) {
			cache.setSizeAndStatus(fromUri, sizeBytes, status);
		}
	}

	public final void setItemStatus(String fromUri, CacheItem.ItemState status) {
		if(cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	public final void setItemCached(String fromUri, boolean cached) {
		if(cache != null) {
			cache.setCached(fromUri, cached);
		}
	}

	/**
	 * Handles AudioCacheLoader results. In LOADED, FILE_NOT_FOUND and ERROR, a load requested with
	 * MERGE_AND_DELETE follows its own path and leaves loadingFileName alone.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if("com.app.thecarpentersalbumscollections.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.FILENAME");
				if(fileName != null) {
					if(fileName.length() > 0) {
						// Example: the current file is "a" and a merge load of "b" finishes. The
						// map of "b" absorbs the entries of "a" and becomes current, and "b" is
						// deleted and marked not found. lastChangeTime moves only when the merge
						// happened.
						if(intent.getBooleanExtra("com.app.thecarpentersalbumscollections.extra.MERGE_AND_DELETE", false)) {
							if(mergeAndDelete(AudioCacheService.this, fileName)) {
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						} else if(fileName.equals(currentFileName)) {
							setCurrentFile(fileName, true);
							if(fileName.equals(pendingFileName)) {
								pendingFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						} else if(fileName.equals(loadingFileName)) {
							loadingFileName = "";
						}
					}
				}
			}
			
			if("com.app.thecarpentersalbumscollections.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			
			if("com.app.thecarpentersalbumscollections.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.FILENAME");
				// For a merge load, a missing file is remembered so loadAndMerge won't ask for it
				// again. For a normal load of the awaited name, it is reported as an error.
				if(intent.getBooleanExtra("com.app.thecarpentersalbumscollections.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if(fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			
			if("com.app.thecarpentersalbumscollections.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.FILENAME");
				if(!intent.getBooleanExtra("com.app.thecarpentersalbumscollections.extra.MERGE_AND_DELETE", false)) {
					if(fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}

		}
	}

	/**
	 * With no map registered under fileName, a fresh empty map becomes current (with loaded true,
	 * the current map is kept and registered instead) and a load is started. When LOADED comes
	 * back, this runs again with loaded true. When a registered map exists and loaded is true, the
	 * current map is merged into it, so entries gathered meanwhile are kept. With loaded false
	 * there is no merge, because the current entries belong to the file being left.
	 */
	private void setCurrentFile(String fileName, boolean loaded) {
		AudioCacheMap map = getCache(fileName);
		if(map == null) {
			if(!loaded || cache == null) {
				cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
				cache.statusListener = cacheStatusListener;
			}
			putCache(fileName, cache);
			startLoad(fileName);
		} else {
			// The registered map takes over this service's listeners, so its later status changes
			// and deletes are broadcast from here.
			map.deleteListener = cacheDeleteListener;
			map.statusListener = cacheStatusListener;
			if(loaded && cache != null) {
				if(map != cache) {
					map.merge(cache);
				}
			}
			cache = map;
		}
		currentFileName = fileName;
		
	}

	/**
	 * Folds a separately stored cache file into the current one. It works only for a non-empty
	 * name other than the current file that has a registered map, and returns false otherwise. The
	 * loaded map absorbs the current map's entries, becomes current and is registered under the
	 * current name. The other file is then deleted from private storage, marked not found and
	 * dropped from the registry, so loadAndMerge won't request it again.
	 */
	private static boolean mergeAndDelete(AudioCacheService srv, String fileName) {
		if(fileName != null && fileName.length() > 0 && !fileName.equals(srv.currentFileName)) {
			AudioCacheMap map = getCache(fileName);
			if(map != null) {
				if(map != null) {
					map.deleteListener = srv.cacheDeleteListener;
					map.statusListener = srv.cacheStatusListener;
					if(map != srv.cache) {
						if(srv.cache != null) {
							map.merge(srv.cache);
						}
					}
					srv.cache = map;
					putCache(srv.currentFileName, srv.cache);
				}
				// getFileStreamPath resolves the name inside the app's private files directory.
				// The delete runs in FileDeleteTask and its result is ignored.
				final File file = srv.getFileStreamPath(fileName);
				final String path = file.getAbsolutePath();
				if(file.exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public void onFileDeleted(boolean status) {
						}
					});
					task.execute(path);
				}
				AudioCacheService.markNotFound(srv, fileName);
				if(fileName != null) {
					if(fileName.length() > 0) { 
						if(sCaches != null) {
							sCaches.remove(fileName);
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Same name does nothing. With no current name yet, the new file adopts the current map with
	 * loaded true, so nothing gathered so far is lost. Otherwise the current map is registered and
	 * saved under its old name first, then the new file becomes current with loaded false.
	 * fileName must not be null, since its length is read first.
	 */
	public final void switchCache(String fileName) {
		if(fileName.length() > 0) {
			if(cache != null) {
				if(fileName.equals(currentFileName)) {
					return;
				}
				if(currentFileName == null || currentFileName.length() <= 0) {
					setCurrentFile(fileName, true);
					return;
				}
				putCache(currentFileName, cache);
				saveFile(currentFileName);
			}
			setCurrentFile(fileName, false);
		}
	}

	/**
	 * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE, so its entries end
	 * up merged by mergeAndDelete when LOADED arrives. Skipped for the current file and for names
	 * previously marked not found.
	 */
	public final void loadAndMerge(String fileName) {
		if(fileName.length() > 0) {
			boolean not_found = false;
			if(fileName.length() > 0) {
				final SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
				if(prefs != null) {
					not_found = prefs.getBoolean("notfound_"+fileName, false);
				}
			}
			if(!not_found) {
				if(!fileName.equals(currentFileName)) {
					final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
					intent.putExtra("com.app.thecarpentersalbumscollections.extra.FILENAME", fileName);
					intent.putExtra("com.app.thecarpentersalbumscollections.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results keyed by the download URI. SAVED fires the autoplay
	 * pending intent and always re-broadcasts DOWNLOADED. Every outcome releases the foreground
	 * slot if the URI is still tracked.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if("com.app.thecarpentersalbumscollections.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.KEY");
				if(fromUri != null && fromUri.length() > 0) {
					final String toPath = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.PATH");
					if(intent.getBooleanExtra("com.app.thecarpentersalbumscollections.extra.AUTOPLAY", false)) {
						final PendingIntent rintent = intent.getParcelableExtra("com.app.thecarpentersalbumscollections.extra.AUTOPLAY_INTENT");
						if(rintent != null) {
							try {
								rintent.send();
							} catch(PendingIntent.CanceledException cex) {
								// do nothing
							}
						}
					}
					if (isDownloading(fromUri)) {
						removePendingDownload(AudioCacheService.this, fromUri);
						broadcastDownloaded(fromUri, toPath);
						finishDownload(AudioCacheService.this);
					} else {
						// broadcast even if not downloading
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}

			else if("com.app.thecarpentersalbumscollections.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String file = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.KEY");
				if (file != null && file.length() > 0) {
					if(isDownloading(file)) {
						removePendingDownload(AudioCacheService.this, file);
						finishDownload(AudioCacheService.this);
					}
				}
			}
			
			else if("com.app.thecarpentersalbumscollections.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String file = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.KEY");
				if (file != null && file.length() > 0) {
					if(isDownloading(file)) {
						removePendingDownload(AudioCacheService.this, file);
						finishDownload(AudioCacheService.this);
					}
				}
			}
		}
	}

	/**
	 * Plain download: no overwrite, no autoplay, no pending intent.
	 */
	public final boolean queueDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when a download is already tracked, when the file is already cached on disk, or
	 * when a new FileDownloader request was sent. Returns false for a null or empty URI, a cleared
	 * map or no connection. A foreground slot is taken before any check and released at the end
	 * unless the URI ended up tracked, which keeps startForegroundWith and finishDownload
	 * balanced.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pi) {
		boolean status = false;
		if (isDownloading(fromUri)) {
			status = true;
		} else {
			NotificationCompat.Builder nbuild = getNotificationBuilder();
			String statusText = "";
			nbuild.setContentText(statusText);
			Notification notification = nbuild.build();
			startForegroundWith(notification);
			if(cache != null) {
				if(fromUri != null) {
					if(fromUri.length() > 0) {
						boolean download = true;
						// Without overwrite, an item marked cached whose file still exists is set
						// READY and reported as ALREADY_IN_CACHE. If its file has vanished, it is
						// downloaded again.
						if(!overwrite) {
							if(cache.isCached(fromUri)) {
								String path = cache.getPath(fromUri);
								File file = new File(path);
								if (file.exists()) {
									cache.setStatus(fromUri, CacheItem.ItemState.READY);
									broadcastAlreadyInCache(fromUri, path);
									download = false;
									status = true;
								}
							}
						}
						if(download) {
							if(NetworkUtils.isConnected()) {
								cache.setStatus(fromUri, CacheItem.ItemState.QUEUED);
								final File cache_dir = new File(cache.getDirectory());
								cache_dir.mkdirs();
								// A fresh file name is generated and stored before getPath is
								// called, so TO_PATH points at the new name.
								final String newFileName = cache.generateFileName(fromUri);
								cache.setFileName(fromUri, newFileName);
								final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
								intent.putExtra("com.app.thecarpentersalbumscollections.extra.FROM_URI", fromUri);
								intent.putExtra("com.app.thecarpentersalbumscollections.extra.TO_PATH", cache.getPath(fromUri));
								intent.putExtra("com.app.thecarpentersalbumscollections.extra.ACCEPT_HEADER", "audio/*");
								intent.putExtra("com.app.thecarpentersalbumscollections.extra.AUTOPLAY", autoplay);
								// The current cache file name tags the request.
								// FileDownloaderReceiver compares it with currentFileName to tell
								// same-file results from others.
								intent.putExtra("com.app.thecarpentersalbumscollections.extra.AUDIO_CACHE_FILENAME", currentFileName);
								intent.putExtra("com.app.thecarpentersalbumscollections.extra.TIMESTAMP", System.currentTimeMillis());
								if (pi != null) {
									intent.putExtra("com.app.thecarpentersalbumscollections.extra.AUTOPLAY_INTENT", pi);
								}
								intent.putExtra("com.app.thecarpentersalbumscollections.extra.OVERWRITE", false);
								ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
								unacceptableMimeTypes.add("text/html");
								intent.putStringArrayListExtra("com.app.thecarpentersalbumscollections.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
								startService(intent);
								status = true;
								trackDownload(fromUri);
							}
						}
					}
				}
			}
			// Example of a cache hit: the count is 1 after startForegroundWith and the URI is not
			// tracked, so finishDownload takes the count back to 0 and stops the foreground.
			if(!isDownloading(fromUri)) {
				finishDownload(this);
			}
		}
		return status;
	}

	/**
	 * Only QUEUED or DOWNLOADING items send a CANCEL to FileDownloader. The outcome arrives later
	 * as its CANCELLED broadcast, which releases the slot.
	 */
	public final void cancelDownload(String fromUri) {
		if(cache != null) {
			if (fromUri != null) {
				if(fromUri.length() > 0) {
					CacheItem.ItemState status = cache.getStatus(fromUri);
					if (status == CacheItem.ItemState.QUEUED || status == CacheItem.ItemState.DOWNLOADING) {
						Intent cancel_intent = new Intent("com.app.thecarpentersalbumscollections.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
						cancel_intent.putExtra("com.app.thecarpentersalbumscollections.extra.FROM_URI", fromUri);
						cancel_intent.putExtra("com.app.thecarpentersalbumscollections.extra.TIMESTAMP", System.currentTimeMillis());
						cancel_intent.putExtra("com.app.thecarpentersalbumscollections.extra.AUDIO_CACHE_FILENAME", currentFileName);
						startService(cancel_intent);
					}
				}
			}
		}
	}

	/**
	 * Returns true for any item the map reports cached, even when its path is empty, and before an
	 * asynchronous delete has finished. A failed delete then only broadcasts an error and leaves
	 * the item cached.
	 */
	public final boolean deleteItem(String fromUri) {
		boolean status = false;
		if(cache != null) {
			if(fromUri != null) {
				if(fromUri.length() > 0) {
					if(NetworkUtils.isConnected()) {
						if(cache.isCached(fromUri)) {
							String path = cache.getPath(fromUri);
							if(path != null) {
								if(path.length() > 0) {
									File file = new File(path);
									if(file.exists()) {
										FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
											@Override
											public void onFileDeleted(boolean delete_status) {
												if(delete_status) {
													cache.setCached(fromUri, false);
													cache.setStatus(fromUri, CacheItem.ItemState.READY);
													broadcastDeleted(fromUri, path);
												} else {
													broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
												}
											}
										});
										task.execute(path);
									} else {
										cache.setCached(fromUri, false);
										cache.setStatus(fromUri, CacheItem.ItemState.READY);
									}
								}
							}
							status = true;
						}
					}
				}
			}
		}
		return status;
	}

	/**
	 * Falls back to CacheItem.empty() only when the map has been cleared; otherwise the result is
	 * whatever the map returns for the URI.
	 */
	public final CacheItem getItem(String fromUri) {
		CacheItem item = null;
		if (cache != null) {
			item = cache.getItem(fromUri);
		} else {
			item = CacheItem.empty();
		}
		return item;
	}

	public final boolean isCached(String fromUri) {
		boolean cached = false;
		if (cache != null) {
			cached = cache.isCached(fromUri);
		}
		return cached;
	}

	public final boolean hasItem(String fromUri) {
		boolean has = false;
		if (cache != null) {
			has = cache.hasItem(fromUri);
		}
		return has;
	}
	
	public final String getItemPath(String fromUri) {
		String path = "";
		if (cache != null) {
			path = cache.getPath(fromUri);
		}
		return path;
	}

	public final String getItemName(String fromUri) {
		String name = "";
		if (cache != null) {
			name = cache.getName(fromUri);
		}
		return name;
	}

	public final String getCacheDirectory() {
		String cache_dir = "";
		if (cache != null) {
			cache_dir = cache.getDirectory();
		}
		return cache_dir;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<AudioCacheService>(this);
	}



	/**
	 * Sets up broadcasting, the notification channel, the current map and the four receivers. Each
	 * receiver is registered only if its field is null, and the saver and loader markers start
	 * empty.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// On Android 8.0 (Oreo) or higher we need to set up the notification channel
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			CharSequence channelName = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel =
					new NotificationChannel(channelId, channelName, importance);

			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			
			notificationManager.createNotificationChannel(mChannel);
		}
		
		// A map already held by this instance is kept unless it is the shared EMPTY map.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
		}
		
		cache.statusListener = cacheStatusListener;
		
		if(downloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.app.thecarpentersalbumscollections.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.app.thecarpentersalbumscollections.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.app.thecarpentersalbumscollections.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.app.thecarpentersalbumscollections.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.app.thecarpentersalbumscollections.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		
		if(saverReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.app.thecarpentersalbumscollections.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.app.thecarpentersalbumscollections.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.app.thecarpentersalbumscollections.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFileName = "";
			}
		}
		
		if(loaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.app.thecarpentersalbumscollections.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.app.thecarpentersalbumscollections.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.app.thecarpentersalbumscollections.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.app.thecarpentersalbumscollections.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}

		if(updaterReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.app.thecarpentersalbumscollections.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.app.thecarpentersalbumscollections.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.app.thecarpentersalbumscollections.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Unregisters the receivers, starts a last save if needed, and detaches the listeners from the
	 * map, which may stay reachable through the static registry. The saver receiver is already
	 * unregistered at that point, so this instance doesn't observe the outcome of that final save.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if(cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * Dispatches on the intent action; START, SET_ITEM and unknown actions do nothing.
	 * START_NOT_STICKY tells the system not to recreate the service after killing it unless
	 * intents are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		if(action.equals("com.app.thecarpentersalbumscollections.AudioCache.action.START")) {
			// Nothing to do on start
		}
		
		else if(action.equals("com.app.thecarpentersalbumscollections.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.FILENAME");
			// A missing name falls back to the current file; if both are empty, startSaving
			// ignores the request.
			if(fileName == null || fileName.length() == 0) {
				if(currentFileName != null) {
					if(currentFileName.length() > 0) {
						fileName = currentFileName;
					}
				}
			}
			// With ONLY_IF_CHANGED, the save happens only when hasUnsavedChanges is true.
			if(intent.getBooleanExtra("com.app.thecarpentersalbumscollections.extra.ONLY_IF_CHANGED", false)) {
				if(hasUnsavedChanges()) {
					saveFile(fileName);
				}
			} else {
				saveFile(fileName);
			}
		}
		
		else if(action.equals("com.app.thecarpentersalbumscollections.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.FILENAME");
			if(fileName == null || fileName.length() == 0) {
				if(currentFileName != null) {
					if(currentFileName.length() > 0) {
						fileName = currentFileName;
					}
				}
			}
			// Same fallback as SAVE_CACHE; startLoad then ignores an empty name or a load already
			// running.
			startLoad(fileName);
		}

		else if(action.equals("com.app.thecarpentersalbumscollections.AudioCache.action.SET_ITEM")) {
			// Nothing to do for this action
		}

		else if(action.equals("com.app.thecarpentersalbumscollections.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.FROM_URI");
			download(fromUri, intent.getBooleanExtra("com.app.thecarpentersalbumscollections.extra.OVERWRITE",  false), intent.getBooleanExtra("com.app.thecarpentersalbumscollections.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.app.thecarpentersalbumscollections.extra.AUTOPLAY_INTENT"));
		}

		else if(action.equals("com.app.thecarpentersalbumscollections.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.app.thecarpentersalbumscollections.extra.FROM_URI");
			deleteItem(fromUri);
		}
		
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds.
		return true; // allow rebind
	}
	
}
