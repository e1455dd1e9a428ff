/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, drives a bound AudioService
 * through start intents, and mirrors that service's state from local broadcasts. The playlist
 * comes from one of two places. It is built at once from resource arrays, or it is loaded or
 * expanded by the Audio622119_PlaylistManager service, whose result arrives through
 * PlaylistManagerReceiver. A bound AudioCacheService, checked by PlaylistCacheTask, supplies each
 * row's download and playback state. Shuffle and repeat choices are kept in shared preferences and
 * pushed to both the activity's playlist and the service's. onCreate builds the views and requests
 * a playlist. onStart binds both services and registers the receivers, and onStop undoes all of
 * it.
 */
package com.mivorio.dev731714.app796868;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev731714.app796868.Playlist.RepeatMode;
import com.mivorio.dev731714.app796868.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Implements the view, row-click and row-context-menu callbacks, so the control buttons and the
 * PlaylistAdapter rows all route their events back to this activity.
 */
public class Audio622119 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background pass over the activity's playlist that reconciles each track's cache record with
     * the files on disk and with what the audio service is playing. It returns a Boolean telling
     * onPostExecute whether any record changed. The activity field must be set before execute, as
     * startCacheTask does.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Set by startCacheTask before execute; the background thread reads this activity's
         * playlist, audioService and audioCacheService through it.
         */
        Audio622119 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true as soon as any record's status or completion is rewritten; it decides
            // whether the list is redrawn.
            boolean notifyChanged = false;

            Playlist playlist = activity.playlist;
            // Without a cache service no record can be consulted, so the pass returns false and
            // nothing is redrawn.
            if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per pass. With the cache disabled, fileExists is
                // false for every record, so each downloaded record is marked incomplete.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloaderEnabled();
                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    // A row can only be the current track when the service holds a playlist with
                    // this one's id. Otherwise AudioItem.empty() is used for the comparison, and
                    // the later current-track branch also needs serviceIsPlayingCurrentPlaylist,
                    // so it never runs.
                    boolean serviceIsPlayingCurrentPlaylist = playlist.hasSameId(playerService.getPlaylist());
                    AudioItem current = serviceIsPlayingCurrentPlaylist ? playerService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // startCacheTask and onStop cancel the task. The loop then stops at the
                        // next item, and changes already written to the cache service stay in
                        // place.
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrentTrack = item.isSameTrack(current);
                            // Only tracks that already have a cache record are reconciled or
                            // re-queued; tracks without one may still get a playback status below.
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged downloaded whose file is missing, or whose
                                // cache is disabled, is marked incomplete. For example, a record
                                // naming "a.mp3" whose file was deleted becomes incomplete, and
                                // the rows are redrawn.
                                if (cacheItem.downloaded) {
                                    String fileName = cacheItem.fileName;
                                    // A file counts only when caching is on, the record has a
                                    // non-empty file name, and that name exists inside the cache
                                    // directory.
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), fileName).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        notifyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    String fileName = cacheItem.fileName;
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), fileName).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    notifyChanged = true;
                                }
                                // The state is read from the record fetched at the top of this
                                // item, after any status writes made above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued records are handed to
                                // queueDownload again. Tracks that are not cacheable, or are live
                                // streams, are left queued.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!serviceIsPlayingCurrentPlaylist || !itemIsCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        notifyChanged = true;
                                    }
                                }
                            }
                            // The current track's record takes its status from the service:
                            // STREAMING or PLAYING while playing, or PAUSED. Any other service
                            // state leaves the record as the checks above left it.
                            if (serviceIsPlayingCurrentPlaylist && itemIsCurrentTrack) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    notifyChanged = true;
                                } else if (playerService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    notifyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the file-on-disk checks run. Nothing is
                    // re-queued and no playback status is written.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    String fileName = cacheItem.fileName;
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), fileName).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        notifyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    String fileName = cacheItem.fileName;
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), fileName).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    notifyChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            // Boxed so onPostExecute can read it back from the untyped AsyncTask result.
            return Boolean.valueOf(notifyChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. The whole list is redrawn only when the pass changed
            // something and the task was not cancelled in the meantime.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

	/**
	 * Registered in onStart for the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED
	 * broadcasts, and unregistered in onStop.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			// A loaded cache file's records are checked against the files on disk; any other
			// change redraws the rows' cache state.
			if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheTask();
			} else if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Non-null only while registered; onStart creates it and onStop unregisters it and sets it
	 * back to null.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Starts a new PlaylistCacheTask; one still running is cancelled first.
	 */
	private void startCacheTask() {
		// Cancelling first keeps two passes from writing statuses at once. The old task's
		// onPostExecute is skipped because it checks isCancelled.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new PlaylistCacheTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

    /**
     * Updates the transport controls from AudioService broadcasts. Every broadcast is ignored
     * unless the service holds a playlist with this activity's playlist id.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The check happens before any action is read, so broadcasts about another activity's
            // playlist leave these controls untouched.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the extra is missing or is not one of PlaybackState's
                // constant names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetProgressBlink();
                        break;
                    }
                    // Paused starts the blink timer, which toggles the current-time label;
                    // Playing, Stopped and Preparing stop it again through resetProgressBlink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    }
                    // The seek bar may not be cached yet, because onStop clears it, so it is
                    // looked up before being reset to 0.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetProgressBlink();
                        // The title is cleared only when it shows something other than the
                        // no-track text, so the no-track text stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the pause button right away and resets progress, before the
                    // service reports Playing.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetProgressBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                }
                // Every state change redraws all rows, so the current row's status indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's max, which
                    // updatePlaybackUi sets from getDuration.
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A text arriving while the service is
                // stopped and the title shows something else is blanked instead of shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {

                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

	/**
	 * Receives the outcome of load, expand, save and error requests sent to
	 * Audio622119_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if ("com.mivorio.dev731714.app796868.Audio622119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {

                // Worked out before the playlist field is replaced, because hasSameId compares
                // against the old list. A service with no playlist also counts, so it is handed
                // the new one.
                boolean playingCurrentList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                // The stored preferences win over whatever modes the loaded file carried, so the
                // user's last shuffle and repeat choice survives a reload.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio622119_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    // Takes the manager's static current playlist as this activity's list.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current selection into the new list before the adapter
                    // shows it.
                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back through the manager, now with the current modes.
                    savePlaylist();

                    // The service switches to the new instance only if it was on this list or had
                    // none, so another activity's playback is not replaced.
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null) {
                        // Resumes the blinking time label if the service is paused on this list.
                        if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev731714.app796868.Audio622119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from resources; the result
                // comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, except there is no save here, because
                // expandPlaylist asks the manager to save after expanding. The spinner is hidden
                // even when no list came back.
                boolean playingCurrentList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio622119_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev731714.app796868.Audio622119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev731714.app796868.Audio622119.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum valueOf throws if the extra does not name a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						// Only a failed expand needs action: stopping the spinner that
						// expandPlaylist started. Other statuses are ignored.
						case ERROR_EXPANDING: {
							hideRefreshSpinner();
						} break;
					}
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
			}

		}
	}

	/**
	 * Builds the share text for a track. Take title "Song", year "1999", artist "Band" and no
	 * album: the result is "Song (1999, Band)" inside the listening_to string. A remote item adds
	 * " " and its uri, a track with no title uses its uri alone, and an item with neither gives
	 * "".
	 */
	private String describeTrack(AudioItem item) {
		String title = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				// The first part inside the brackets comes from item.year, although the variable
				// is called metadataTitle.
				String metadataTitle = item.year;
				String metadataArtist = item.artist;
				String metadataAlbum = item.album;
				boolean hasMetadataTitle = metadataTitle != null && metadataTitle.length() > 0;
				boolean hasMetadataArtist = metadataArtist != null && metadataArtist.length() > 0;
				boolean hasMetadataAlbum = metadataAlbum != null && metadataAlbum.length() > 0;
				// The brackets appear only if at least one of the three parts is non-empty; the
				// parts are joined with ", " in a fixed order.
				if (hasMetadataTitle || hasMetadataArtist || hasMetadataAlbum) {
					title = trackTitle + " (";
					if (hasMetadataTitle) {
						title += metadataTitle;
						if (hasMetadataArtist) {
							title += ", " + metadataArtist;
						}
						if (hasMetadataAlbum) {
							title += ", " + metadataAlbum;
						}
					} else if (hasMetadataArtist) {
						title += metadataArtist;
						if (hasMetadataAlbum) {
							title += ", " + metadataAlbum;
						}
					} else if (hasMetadataAlbum) {
						title += metadataAlbum;
					}
					title += ")";
				} else {
					title = trackTitle;
				}

				// Remote items get their uri appended after a space, so the recipient can open the
				// stream itself.
				if (item.isRemote())
				{
					if (title.length() > 0)
						title = title + " ";
					title = title + item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					title = item.uri;
				}
			}
		}

		// An empty description stays empty rather than becoming a bare "listening to" string, so
		// callers can test length and fall back to the station name.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * True when there is no TelephonyManager or its phone type is anything but NONE. It hides and
	 * refuses the ringtone option on devices without a phone.
	 */
	private boolean hasPhoneRadio()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Stores the first fully visible row (0 if none is fully visible), plus the playlist's player
	 * state and current index, in this activity's private preferences. It is called from onPause
	 * and before a manual refresh. commit writes synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION)
				firstItem = 0;

			final SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
			if (activityPrefs != null) {
				SharedPreferences.Editor editor = activityPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					if (playlist != null) {

						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls back to the row saved under listIndex, or the top if nothing was saved. The other
	 * saved values are not read here.
	 */
	private void restoreListPosition()
	{
		final SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
		if (activityPrefs != null) {
			int index = activityPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

    /**
     * Asks the manager to rebuild the list from the track resource arrays. A fresh playlist,
     * carrying the current modes and this class name, is placed in the manager's current slot
     * before the request is sent. The result comes back as PLAYLIST_EXPANDED or ERROR, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev731714.app796868.Audio622119.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622119_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.templateName = "Audio622119/playlist_109";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio622119_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622119_track_files);
        i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622119_track_titles);
        i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622119_track_descriptions);
        i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622119_track_types);
        i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622119_playlist.json");
        // The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again.
        i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        showRefreshSpinner();
    }

    /**
     * Attaches the playlist to the adapter, creating the adapter the first time, and gives it the
     * cache service. It then restarts the cache pass, restores the scroll position and consumes
     * any pending auto-start.
     */
    private void refreshList() {
	    if (recyclerView == null)
	        return;
	    if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622119));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        startCacheTask();
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack index beats the generic auto-start, which plays row 0.
            // Playback starts only if the service is stopped, or paused on another list, so a
            // running track is never interrupted. Both flags are cleared either way so this
            // happens once.
            if (autoPlayTrack >= 0)
            {
                boolean playingCurrentList = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStartPending = false;
            }
            else if (autoStartPending) {
                boolean playingCurrentList = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList)) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * Makes index current and hands this playlist to the service, then sends a play intent naming
     * that index. If the service is not bound yet, it binds, and onServiceConnected refreshes the
     * controls. Otherwise the controls refresh at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so nothing is played when the adapter is missing or the
        // index has no row.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Cleared so setTrackTitle looks the title view up again.
            titleView = null;
            if (!serviceBound) {
                bindingPending = true;
                // The same intent used to start playback also serves to bind, and bindingPending
                // stops onStart from binding a second time.
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
	public final void onItemClick(int index) {
	    // A negative index means no row was resolved for the click.
	    if (index < 0)
	        return;
		playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone option also needs a phone radio; notification and alarm sounds do not.
			if (showRingtoneOption && hasPhoneRadio()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent activity counts as reachable when the shared checker accepts this activity
		// for "material".
		return activityHelper.check(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622119_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Play, pause and stop send intents to the service. Previous and next go through the service
	 * only when it holds this list, and otherwise just move this list's selection. Shuffle
	 * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play) {
		    if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
		        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays this list's current index, or row 0 when there is no playlist.
                startIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
		} else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays another list, the selection moves locally and only the rows
            // are redrawn; nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
			RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                } break;
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                } return;
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                } break;
            }
		}
	}

	/**
	 * Before Android M, apps could change system settings without asking, so this is true; from M
	 * it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
	    boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
	}

	/**
	 * While a sound-setting request waits on a permission, these hold the ringtone type code (1, 2
	 * or 3) and the row index; -1 means nothing is pending. The type code doubles as the
	 * permission request code.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionIndex = -1;

	/**
	 * Needs external-storage write permission before a sound can be set. When it is missing, a
	 * rationale dialog may come first, and the result returns to onRequestPermissionsResult with
	 * ringtoneType as the request code. When it is granted, codes 1, 2 and 3 map to
	 * RingtoneManager's ringtone, notification and alarm types.
	 */
	private void setRingtoneWithPermission(final int ringtoneType, final int index) {
		pendingPermissionCode = ringtoneType;
		pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                            } break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Requested with the pending code, which equals ringtoneType, so
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio622119.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                            } break;
                            default: {
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                            } break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Any code other than 1, 2 or 3 sets nothing, but still clears the pending state.
            switch (ringtoneType) {
                case 1: {
                    setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
                } break;
                case 2: {
                    setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
                } break;
                case 3: {
                    setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
                } break;
            }
            pendingPermissionCode = -1;
            pendingPermissionIndex = -1;
        }
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50. onActivityResult resumes with the saved type and index. Declining or cancelling
	 * clears the pending state.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
        pendingPermissionCode = ringtoneType;
        pendingPermissionIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionCode = -1;
                        pendingPermissionIndex = -1;
                    } break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app, so the settings screen opens on its
                        // own toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        startActivityForResult(intent, 50);
                    } break;
                    default: {
                        pendingPermissionCode = -1;
                        pendingPermissionIndex = -1;
                    } break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A color of -1 means no swatch color; the controls keep their background, but the theme is
	 * still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int theme) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(theme);
	}
	
	/**
	 * Picks two colors. A themeId of -1 derives the highlight from the toolbar_theme attribute's
	 * control color; if that attribute is missing, the highlight keeps its previous value. Any
	 * other themeId is used directly as the highlight. The tint is the inactive variant of the
	 * highlight, or the highlight itself when the attribute is missing. Buttons and time labels
	 * get the highlight; the shuffle and repeat indicators get the tint.
	 */
	private void applyToolbarTheme(int themeId) {
		int toolbarColor = -1;
		if (themeId == -1) {
			int themeAttr = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				toolbarColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeAttr));
				highlightColor = toolbarColor;
			}
		} else {
			highlightColor = themeId;
		}
		// The tint starts as the highlight, so it has a value even when the attribute lookup below
		// finds nothing.
		tintColor = highlightColor;
		int tintAttr = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if (tintAttr != 0) {
			tintColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, tintAttr), highlightColor);
		}
		
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(highlightColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(highlightColor);
		}
		
		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Both indicators start in the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator recolor them with the highlight when a mode is on.
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(highlightColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With showShareMenu on, share always shows as a toolbar action with its share icon;
		// otherwise the item is removed.
		if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh exists only for manager-backed lists. If showRefreshSpinner ran before this menu
		// existed, progressPending replays it now that the item is available.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Runs each time the menu opens, checking the submenu entries that match the stored shuffle
	 * and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem = null;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					subItem = subMenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					subItem = subMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					subItem = subMenu.findItem(R.id.repeat_mode_all);
					break;
				}
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}    

	/**
	 * Share text is chosen in this order: the service's now-playing text (plus the uri of a remote
	 * track), then this list's current track, then the station name. Refresh saves the scroll
	 * position and re-expands the list. Unhandled items go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.share: {
			String toSend = "";
			if (audioService != null && audioService.isPrepared()) {
				String trackDescription = audioService.getNowPlayingText();
				// The no-track placeholder is not worth sharing, so it is skipped.
				if (trackDescription != null && trackDescription.length() > 0 && !trackDescription.equals(getString(R.string.no_track))) {
					toSend = getString(R.string.listening_to, trackDescription);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (toSend.length() > 0) {
						toSend += " ";
					}
					toSend += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Used only when the service has no prepared track and this list has a selection.
				toSend = describeTrack(playlist.getCurrentItem());
			}
			if (toSend.length() == 0) {
				// Nothing describable was found, so the station name for themeIndex is shared
				// instead.
				toSend = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
				
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, toSend);
			startActivity(intent);
			
			handled = true;
		} break;
		case R.id.refresh: {
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} break;
		// handled stays false for both shuffle items, so the selection also goes to super.
		case R.id.shuffle_mode_on: {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
		} break;
		case R.id.shuffle_mode_off: {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		} break;
		// The repeat items count as handled only when a playlist exists; otherwise the selection
		// goes to super.
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} break;
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} break;
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} break;
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} break;
		case R.id.stop: {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		} break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the two managed dialogs. The track-info dialog's inflated view is kept in
	 * trackInfoView so onPrepareDialog can fill it; OK and cancel both clear showingTrackInfo. The
	 * progress dialog, when cancelled, cancels the running metadata task.
	 */
	@Override 
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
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
			})
			.create();
		} break;
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						// Removing the dialog makes the next showDialog build a fresh one, and
						// onPrepareDialog then starts a new lookup.
						Audio622119.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progress;
		} break;
		default:
			dialog = super.onCreateDialog(id);
		    break;
		}
		return dialog;
	}

    /**
     * Runs before each showing. For the track-info dialog it fills the title and shows each
     * section (artist, album, year, trackInfoShoutcast, description) only when that text is
     * non-empty. For the progress dialog it starts a metadata task for pendingItem, chosen by
     * track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, when the restored
                                // offset from onSaveInstanceState can take effect. Only a visible
                                // description restores the scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            } break;
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem item = pendingItem;
                // Can be null if onCreateDialog's cancel handler cleared it; a toast is posted
                // rather than shown inside dialog preparation.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoUnavailableToast(this));
                    }
                    break;
                }

                if (item.trackType.isLiveStream()) {
                    // A stream is queried only if its uri differs from lastBadHtml, the last
                    // stream whose lookup gave no metadata. A repeat request for that stream shows
                    // basic info at once.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Audio622119TrackLoadListener callback = new Audio622119TrackLoadListener(this, item);
                        metadataTask = new ShoutcastInfoTask(callback);
                        ((ShoutcastInfoTask) metadataTask).execute(new String[]{(item.uri)});
                        break;
                    }
                    StreamMetadata info = StreamMetadata.empty();
                    showTrackInfo(item, info);
                } else {
                    pendingItem = item;
                    Audio622119TrackInfoLoadListener callback = new Audio622119TrackInfoLoadListener(this, item);
                    // Assets are opened relative to the playlist's folder. For example, folder
                    // "audio" and uri "a.mp3" open "audio/a.mp3". If the open fails, the task
                    // state is cleared and a fallback is posted.
                    if (item.isAsset()) {
                        metadataTask = new AssetInfoTask(callback);
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;
                            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                            ((AssetInfoTask) metadataTask).execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio622119TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Any other track has its uri read by StreamInfoTask; the callback
                        // receives the result.
                        metadataTask = new StreamInfoTask(callback);
                        ((StreamInfoTask)metadataTask).execute(new String[]{(item.uri)});
                    }
                }
            } break;
        }
    }

	/**
	 * The group id chooses the action and the item id is the row index. Group 6 shows track info,
	 * 1 to 3 set a sound, 4 shares, 11 downloads then plays, 12 queues a download, 13 cancels one,
	 * 18 rewinds, 19 deletes the cached file, 16 pauses, 17 stops, and 14 and 15 play. Unknown
	 * groups and item id -1 go to super.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int index = 0;
			boolean playingCurrentList = false;
			int headerValue = item.getGroupId();		    
		    switch (headerValue) {
            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        // onPrepareDialog reads pendingItem, so it must be set before showDialog.
                        pendingItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } break;
		    case 1: {
		        if (showRingtoneOption) {
		            // Write-settings access is checked first; only after it is granted does the
		            // storage-permission step run, and both paths end in setRingtoneFor.
		            if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
		                requestWriteSettingsPermission(1, itemId);
                    }
                }
            } break;
			case 2: {
			    if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
            } break;
			case 3: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
            } break;
			case 4: {
			    if (showShareOption) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null) {
						String toSend = describeTrack(item2);
						if (toSend.length() == 0) {
							toSend = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
							
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, toSend);
					} else {

						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			    }
			}  break;
			// Builds a play intent for AudioService naming this row, this playlist's id, the
			// manager's action prefix and the title. It adds a PendingIntent that reloads the
			// saved playlist file, then wraps it all in a PendingIntent that the cache service
			// fires once the download completes. The download goes to the bound cache service, or
			// to a DOWNLOAD start intent when none is bound.
			case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null && item2.isCacheable() && !item2.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code; equal intents under one
                        // code and flags 0 would reuse an existing PendingIntent and its old
                        // extras.
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
						String trackTitle = item2.title;
                        Intent i = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                        i.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", itemId);
                        i.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            i.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", p.id);
                        }
						i.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622119_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							i.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", trackTitle);
						}
                        Intent loadIntent = Audio622119_PlaylistManager.createLoadIntent(this, "Audio622119_playlist.json");
                        i.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, requestCode, i, 0);
                        if (pi != null) {
                            if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, true, pi);
                            } else {

                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
							getEventName();
							getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;
			// Same download request without autoplay. The bound service queues it; otherwise a
			// DOWNLOAD intent is sent with AUTOPLAY false.
			case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null && item2.isCacheable() && !item2.trackType.isLiveStream()) {
                        if (audioCacheService != null) {

                            audioCacheService.queueDownload(item2.uri);
                        } else {

                            Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            } break;
			// Needs the bound cache service; without one the choice does nothing.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
			} break;
			// When the row is the service's current track on this list, the service seeks to 0. In
			// every case the cache service's saved position for that uri is reset to 0, and the
			// rows are redrawn so progress indicators match.
			case 18: {
				boolean needRefresh = false;
				if (audioService != null && playlist != null) {

					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {

						audioService.playerType = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String fromUri = playlist.getUri(itemId);

							audioCacheService.setPlaybackPosition(fromUri, 0);
						}
						needRefresh = true;
					} else if (audioCacheService != null) {
						String fromUri = playlist.getUri(itemId);

						audioCacheService.setPlaybackPosition(fromUri, 0);
						needRefresh = true;
					}
					if (needRefresh && recyclerView.getAdapter() != null) {
						recyclerView.getAdapter().notifyDataSetChanged();
					}
				}
			} break;
			case 19: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item2.uri);
						} else {

							Intent deleteIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item2.uri);
							startService(deleteIntent);
						}
					}
				}
			} break;
			// Pause and stop act only when the row is the service's current track on this list,
			// because the intents act on whatever the service is playing.
			case 16: {
		    	index = itemId;
                playingCurrentList = audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index);
		    	if (playingCurrentList) {
	                audioService.playerType = 0;
					audioService.setAutoResume(false);

                	Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
            	}
            } break;
			case 17: {
		    	index = itemId;
				playingCurrentList = audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index);
		    	if (playingCurrentList) {
	                audioService.playerType = 0;
					audioService.setAutoResume(false);

                	Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
            	}
            } break;
			// Both play options start the chosen row with playTrack.
			case 14:
			case 15: {
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
            } break;
			default: return super.onContextItemSelected(item);
			}
			// Any recognised group reports handled, even when its conditions stopped it from
			// acting.
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Puts this playlist in the manager's current slot, then sends SAVE with the file name;
	 * completion arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev731714.app796868.Audio622119.PlaylistManager.action.SAVE", null, this, Audio622119_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622119_playlist.json");
		Audio622119_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
    }

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this list, so another activity's playback still shows play here. The buttons
	 * are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
        boolean playTrack = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
		    if (playTrack) {
                playButton.setVisibility(View.GONE);
            } else {
		        playButton.setVisibility(View.VISIBLE);
            }
        }
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
        }
	}

	/**
	 * Defaults used until applyToolbarTheme computes colors from the theme or swatch.
	 */
	private int highlightColor =0xDfffffff;
	private int tintColor = 0xDfffffff;

	/**
	 * statusText is recorded even if the view is missing, because other methods compare it with
	 * the no-track text and onSaveInstanceState saves it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	private void setCurrentTime(String time) {
	    if (currentTimeView == null)
	        currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
	}
	
	private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
	}
	
	/**
	 * Stops the paused-state blink and leaves the time label visible. It does nothing until
	 * currentTimeView has been looked up.
	 */
	private void resetProgressBlink() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before the menu is created there is no refresh item, so the request is remembered in
	 * progressPending and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}
	
	/**
	 * With the service on this list, the seek bar is enabled and sized to the duration, times and
	 * title are filled, polling starts if playing, and user drags become seeks. Otherwise every
	 * control is reset to the no-track state. The seek bar is looked up every time because onStop
	 * clears it.
	 */
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
		    if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown or it shows the no-track text,
                    // so an error message from the service stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeString;
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position or duration; both show as
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    position = audioService.getDuration();
                    timeString = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTotalTime(timeString);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set from code also fires this
                        // listener. The time label follows the thumb even if the list has changed
                        // in between.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetProgressBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
	}

    /**
     * "Playing" here means only that the service holds a playlist with this list's id, whatever
     * its playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
    }

    /**
     * Applies the mode to this list and to the service's list. The service's list is shuffled
     * separately only when it is a different instance, so a shared instance is not shuffled twice.
     * The mode is stored under PLAYLIST_MODE. Menu paths pass a null message, so no toast appears.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist(): null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !serviceList.isSameInstance(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

	/**
	 * SHUFFLE keeps the current image and colors it with the highlight; every other mode resets
	 * the image and uses the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL: {
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            } break;
			case SHUFFLE: {
			    shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
            } break;
			default: {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }  break;
			}
		}
	}

	/**
	 * Sends the mode to the service and this list, updates the indicator and stores it under
	 * REPEAT_MODE, so getRepeatMode returns it from then on.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
		updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain repeat icon but in the
	 * highlight color, and OFF uses it in the tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			} break;
			case ONE_TRACK: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
			} break;
			case ALL_TRACKS: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
			} break;
			default: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            } break;
			}
		}
	}

	/**
	 * Before handing the item, its playlist folder and the RingtoneManager type to
	 * SetRingtoneService, it checks that external storage is mounted, a playlist exists, the index
	 * is valid and the track is not a live stream. A ringtone also needs a phone radio. Each
	 * failure shows a specific toast and stops.
	 */
	private void setRingtoneFor(int index, int ringtoneType) {

		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only a fully mounted state counts; read-only or absent storage returns false.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Lower-cases "Audio", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display strings. Any other value throws, and
	 * callers pass only these three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: {
			id = R.string.ringtone;
		} break;
		case RingtoneManager.TYPE_NOTIFICATION: {
			id = R.string.notification_sound;
		} break;
		case RingtoneManager.TYPE_ALARM: {
			id = R.string.alarm_sound;
		} break;
		default: {
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		}
		return getString(id);
	}

	/**
	 * Despite the parameter name it receives a track uri. A null uri is never new, and the uri of
	 * the last stream with no metadata is not new either.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Shows the track-info dialog for item. The task state is cleared at once; the dialog work is
	 * posted to the handler, where the progress dialog is removed, the trackInfo fields are filled
	 * and the info dialog is shown. With metadata, the song title goes under the track title after
	 * two line breaks, and the status, listener and bitrate lines fill trackInfoShoutcast.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		Audio622119.this.metadataTask = null;
		Audio622119.this.pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio622119.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Metadata counts as present only when info is non-null and is not
					// StreamMetadata.empty().
					if (info != null && info != StreamMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0? (item.title + separator + separator + info.getSongTitle()) : item.title;
						trackInfoShoutcast = (Audio622119.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator)
                                + (Audio622119.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator)
                                + (Audio622119.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator)
                                + (Audio622119.this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator)
                                + Audio622119.this.getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared here, so those dialog sections
					// stay hidden for items shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio622119.this.showDialog(DIALOG_TRACK_INFO);
					// A live stream that yielded no metadata is remembered, so isNewHtml skips the
					// lookup next time for that uri.
					if (item.trackType.isLiveStream() && (info == null || info == StreamMetadata.empty())) {
						Audio622119.this.lastBadHtml = item.uri;
					}
				}
			});
		}
	}

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The dialog's state and text. onSaveInstanceState saves these and onCreate restores them, so
	 * an open dialog survives recreation.
	 */
	boolean showingTrackInfo = false;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched; null when no lookup is running.
	 */
	AudioItem pendingItem;
	TrackInfoTask metadataTask;
	private View trackInfoView;
	/**
	 * volatile makes each write visible to any thread that reads it.
	 */
	volatile String lastBadHtml;

    /**
     * Request codes 1, 2 and 3 are the ringtone type codes used when asking for storage
     * permission. On a grant, the saved row index gets that sound. The pending state is cleared
     * afterwards for every request code, including those passed to super.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFor(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
            }
			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFor(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
			break;
		}
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFor(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
            }
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionCode = -1;
		pendingPermissionIndex = -1;
	}    
	
	/**
	 * One listener serves both buttons and tells them apart by the which argument. The separate
	 * cancel listener covers back and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
	    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
	}

	/**
	 * One Toast is reused, so fast repeated shuffle or repeat clicks replace the text instead of
	 * queuing toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
			    toast.setText(text);
				toast.show();
			}
		}
	}
	private Toast toast = null;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Ads are set up again in the content ad layout once the delayed load fires.
		AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Static, so all instances share one checker.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Passed to StationNames for the share fallback; -1 unless assigned elsewhere.
	 */
	int themeIndex = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner was asked for before the refresh item existed; saved across recreation
	 * with refreshNeeded.
	 */
	private boolean progressPending;
	/**
	 * True only for manager-backed lists; it keeps the refresh item in the options menu.
	 */
	private boolean refreshNeeded;
	/**
	 * May be replaced by the service's own instance in onServiceConnected, after which both sides
	 * share and change one object.
	 */
	private Playlist playlist;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Last title text set, kept even when no view exists; compared with the no-track string and
	 * saved across recreation.
	 */
	private String statusText;
	/**
	 * Read from PodcastPreferences in every onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * serviceBound becomes true on connection; bindingPending marks a bind request in flight so
	 * onStart does not bind twice. onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
    /**
     * True only on a fresh launch not from a notification; the first refreshList or connection
     * that finds both a playlist and a service consumes it.
     */
    private boolean autoStartPending;
	private AudioService audioService;

	/**
	 * Show the ringtone, notification, alarm and share options in menus; all start enabled.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;

	/**
	 * Whether the playlist comes from the manager (load, expand, save) rather than straight from
	 * resources; saved across recreation.
	 */
	private boolean playlistExpandable;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Row to play on first launch, from the AutoPlayTrack extra; -1 means none, and it is reset
	 * once used.
	 */
	private int autoPlayTrack = -1;

	private boolean blinkVisible = false;
	/**
	 * Toggles the current-time label's visibility on each tick while paused. resetProgressBlink
	 * and onDestroy stop it.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
		    if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
		}
		
	});
	/**
	 * Created with the activity on the main thread, so posted work such as the track-info dialog
	 * runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The display rotation when the activity was created.
	 */
	private int displayRotation = -1;
	
	/**
	 * Refreshes position and time about once a second. It reschedules itself only while the
	 * service plays, so the loop ends by itself on pause or stop. SeekBar clamps a -1 position to
	 * its minimum.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
		    if (audioService == null)
		        return;
		    if (seekBar == null)
		        return;
			int position = audioService.getCurrentPosition();
			String timeString = null;
			if (position != -1) {
				timeString = TimeFormatter.format(position);
				seekBar.setProgress(position);
			} else {
				timeString = "0:00";
				seekBar.setProgress(position);
			}
			setCurrentTime(timeString);
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * On connection, the activity takes the service from binder.serviceReference and refreshes the
	 * controls. If the service's non-empty playlist has the same id, the activity adopts that
	 * instance; if the service has none, the activity hands over its own. Any pending auto-start
	 * runs after that, once per launch.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {

                Playlist stationList = audioService.getPlaylist();
                // An empty service playlist counts as none, so the activity's list is handed over.
                if (stationList != null && stationList.size() != 0) {
                    if (playlist.hasSameId(stationList)) {

						// Both sides now share one instance, so selection changes made by the
						// service show in the adapter directly.
						playlist = stationList;
						audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(stationList);
                        }
                    }
                } else {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }

                // Worked out after the handover, with the same rule as refreshList: start only
                // from stopped, or from paused on another list.
                boolean canAutoPlay = audioService.isStopped()
                		|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                {
				if (canAutoPlay)
					playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending) {
                    if (canAutoPlay)
                    	playTrack(0);
                    autoStartPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
		public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
		}
	};

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * On connection, the cache service gets its shared file selected and this activity's cache
     * file merged in. When that merge finishes, the LOADED broadcast starts another cache pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio622119_cache.dat");
            // The rows show the tracks' cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The references are dropped, but cacheServiceBound stays true until onStop unbinds.
            audioCacheService = null;
            loadingTask = null;
        }
    };
	
	/**
	 * Binds the audio service unless a bind is bound or pending, and binds the cache service. It
	 * then registers the four local receivers, each only if not already registered, and refreshes
	 * the controls, which show the no-track state until the service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Intent intent;
		playerType = PodcastPreferences.getPlaybackMode(this);
		if (!serviceBound) {
			if (!bindingPending) {
				bindingPending = true;
				intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}


		// The cache service is bound with its START action.
		if (!cacheServiceBound) {
			// bindService reports whether the bind was accepted; on false the flag stays false and
			// the next onStart tries again.
			cacheServiceBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
		}
		if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622119.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622119.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Runs before any connection callback, so it usually resets the controls;
		// onServiceConnected fills them in afterwards.
		updatePlaybackUi();
    }

	/**
	 * Saves a manager-backed list unless the manager is already saving or expanding, and cancels
	 * the cache pass. It also unbinds both services and unregisters every receiver. The cached
	 * title view and seek bar are dropped so they are looked up again after a restart.
	 */
	@Override
	public void onStop() {
		
        super.onStop();

		if (playlistExpandable) {
			if (!Audio622119_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// A bind still in flight is also unbound, so its connection cannot arrive after the
		// activity has stopped.
		if (serviceBound || bindingPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshSpinner();


	}

	/**
	 * The stored preference wins. The playlist's mode, then the service's, then OFF are used only
	 * when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            // otherwise, sync to whatever repeat mode the current list is using
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                // lastly, sync to repeat mode the audio service is using
                mode = audioService.getRepeatMode();
            } else {
                // or, if all else fails, use the default, Off.
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws if the stored text is not a constant
     * name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // use the remembered value or default to Off
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            // otherwise, sync to whatever shuffle mode the current list is using
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                // lastly, sync to shuffle mode the audio service is using
                mode = audioService.getShuffleMode();
            } else {
                // or, if all else fails, use the default, Sequential.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; the same valueOf rule applies.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // use the remembered value or default to Sequential
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Every call opens the same named private file, so the modes stored there are shared with any
     * code that opens that name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Saves the metadata request in flight, the last stream without metadata and the dialog's
     * contents. The scroll offset is saved only while the dialog shows. Spinner, refresh and
     * expandable flags and the title text are saved too. The keys must match the reads in
     * onCreate, including "LastBad7Html".
     */
    @Override
	public void onSaveInstanceState(Bundle bundle) {
    	super.onSaveInstanceState(bundle);
    	if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
    	bundle.putString("LastBad7Html", lastBadHtml);
    	bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo) {
    		if (trackInfoView != null) {
    			View scrollView = trackInfoView.findViewById(R.id.scrollview);
    			if (scrollView != null) {
    				trackInfoScrollY = scrollView.getScrollY();
    				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
    			}
			}
    	}
    	bundle.putString("TrackInfoTitle", trackInfoTitle);
    	bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    	bundle.putString("TrackInfoArtist", trackInfoArtist);
    	bundle.putString("TrackInfoYear", trackInfoYear);
    	bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	bundle.putString("TrackInfoDescription", trackInfoDescription);
    	bundle.putBoolean("StartProgressWhenActionReady", progressPending);
    	bundle.putBoolean("NeedRefreshAction", refreshNeeded);
    	bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	bundle.putString("StatusText", statusText);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
        super.onPause();
        // Saved at every pause so a later refreshList can restore the scroll position.
        saveListPosition();
        configChanging = false;
    }

	/**
	 * For a manager-backed list, the last manager status decides what happens: an expanded list is
	 * expanded again, and a saved one is reloaded if no more than a day old. Ad state is reset
	 * first.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622119_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // TimeUnit.DAYS.toMillis(1) is 86400000, the same age limit onCreate uses.
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
	}

	@Override
	protected void onUserLeaveHint() {

	}

	
	private boolean configChanging = false; 

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the framework retains state for a configuration change, and cleared again in
		// onPause.
		configChanging  = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any running metadata lookup, drops the pending item and the service reference, and
	 * stops the blink timer before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

        audioService = null;
        blinkHandler.stop();
        super.onDestroy();
    }

    /**
     * Hands currentPlaylist to the service. If the service holds a different list with the same
     * id, the selection is carried over: the service's index is kept if it still names the
     * service's current item, otherwise that item is found by identity and then by uri. A list
     * with another id makes this return without any handover.
     */
    private void syncPlaylistWithService(Playlist currentPlaylist) {
        if (audioService == null)
            return;

	    if (currentPlaylist == null)
	        return;
        Playlist stationList = audioService.getPlaylist();
        if (stationList != null) {
            // Static check run before the two lists are compared.
            Playlist.verify();
            if (!stationList.isEqualTo(playlist)) {
                if (stationList.hasSameId(currentPlaylist)) {

                    // sync current selection first
                    int curSel = stationList.getCurrentIndex();
                    // For example, if the service's current item is X, its own index is -1 and X
                    // sits at row 5 here, then row 5 becomes current.
                    if (curSel == -1
                            || !AudioItem.areSame(stationList.getItem(curSel), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            curSel = currentPlaylist.indexOf(curItem);
                            if (curSel == -1) {
                                curSel = currentPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            curSel = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves this list's selection as it was.
                    if (currentPlaylist.isValidIndex(curSel)) {
                        currentPlaylist.setCurrentIndex(curSel);
                    }
                } else {
                    // playing a different playlist
                    return;
                }
            }
            // The list takes the service's playback state as its playerState; saveListPosition
            // stores it.
            currentPlaylist.playerState = audioService.getPlaybackState();
        }

        // update the active playlist
        audioService.setPlaylist(currentPlaylist);
		audioService.playerType = 0;

	}


	/**
	 * Inflates the control bar from its stub, wires the buttons and sets up the list. Saved dialog
	 * and flag state is restored and the launch extras are read. Then the playlist is built from
	 * resources or requested from the manager; if the manager is already busy, only the spinner
	 * and flags are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622119_activity_title);

		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps whatever id its own layout gives it.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
				controlsStub.setVisibility(View.GONE);
		}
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
		
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when the adapter's data changes but its
        // own size does not.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // On recreation AutoPlayTrack is ignored, so rotating the screen does not restart
            // playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch starts row 0 automatically unless it came from a notification, which
        // means playback is already under way.
        autoStartPending = (savedInstanceState == null && !fromNotification);

        // Only when the manager is idle is a new load or build started; otherwise its result will
        // arrive by broadcast once onStart registers the receiver.
        if (!Audio622119_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622119_track_types, R.array.Audio622119_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Saved lists up to a day old (86400000 ms) are accepted.
                long maxAge = 86400000L;
                // a restored track info request or dialog needs a fresh playlist
                if (pendingItem != null || showingTrackInfo)
                {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.templateName = "Audio622119/playlist_109";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio622119_track_files, R.array.Audio622119_track_titles, R.array.Audio622119_track_descriptions, R.array.Audio622119_track_types);
                resourceBuilder.source = Playlist.Source.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
		} else {
		    if (savedInstanceState == null) {
		        playlistExpandable = Playlist.isExpandable(this, R.array.Audio622119_track_types, R.array.Audio622119_track_files);
                // Restored instances keep their saved flags; fresh ones work out expandability
                // because no load was started.
                refreshNeeded = playlistExpandable;
            }
            if (Audio622119_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Colors come from the theme until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
    }

	private PlaylistCacheTask cacheTask;

    /**
     * Asks the manager to load the saved file, accepting it only if newer than maxAge
     * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers an expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622119.PlaylistManager.action.LOAD", null, this, Audio622119_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622119_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

	private PlaylistLoadTask loadingTask;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write-settings screen. Its result code is ignored:
        // access is checked directly, and if it was granted the pending sound setting moves on to
        // the storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionCode, pendingPermissionIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionIndex = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
	}
}
