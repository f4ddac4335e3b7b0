/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * mirroring its state in play and pause buttons, a seek bar, time labels and a title line. The
 * playlist is either built directly from string-array resources or loaded and expanded by the
 * Audio600208_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver applies. AudioServiceReceiver reacts to playback broadcasts only while
 * the service holds this screen's playlist. Shuffle and repeat modes are persisted in
 * SharedPreferences and pushed to both the local and the service playlist. Per-track context
 * actions set ringtones through SetRingtoneService after permission checks, share text, show a
 * track-info dialog filled by background tag readers, and manage downloads through
 * AudioCacheService. Binding and receiver registration happen in onStart and are undone in onStop.
 */
package com.mivorio.dev403604.app370661;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * Receives clicks on the transport buttons and indicators, and the adapter's track taps and
 * context-menu requests. Nearly all state lives in fields shared by lifecycle callbacks, the two
 * ServiceConnections and the broadcast receivers, which Android runs on the main thread; only
 * CacheSyncTask.doInBackground reads these fields from a worker thread.
 */
public class Audio600208 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.TrackContextMenuListener {

    private static boolean logEnabled = true;

    @Override
    protected final boolean isRefreshable() {
        // Always false, so the base class is told this screen is not refreshable; the playlist
        // here is refreshed only through the refresh menu item, which calls expandPlaylist.
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio600208_activity_title); }

    @Override
    protected final boolean checkLicense() {
        // Delegates to the single static checker shared by every instance of this activity.
        return accessChecker.check(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 is the sentinel for "not resolved yet"; onCreate replaces it from ThemeUtils.getThemeId,
     * and the share actions pass it to ThemeUtils.getTitle for the fallback text.
     */
    int themeColor = -1;
    private static MivorioActivity.LicenseChecker accessChecker = new MivorioActivity.LicenseChecker();

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether the title may be replaced or blanked,
     * and it is saved in the instance state.
     */
    private String statusText;
    /**
     * The list this screen shows. It can be replaced by the service's own object when the
     * connection finds the same playlist, or by the manager's current playlist on a load or expand
     * broadcast, so identity checks against the service playlist depend on which of these happened
     * last.
     */
    private Playlist playlist;

    private LocalBroadcastManager broadcastManager;

    private DialogHelper dialogHelper;

    private boolean cacheBound;
    /**
     * Set by cacheConnection; null until that connection is made, and every use checks for null or
     * falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cancelled and cleared in onStop so a running reconciliation stops once the screen is no
     * longer visible.
     */
    private CacheSyncTask cacheSyncTask;

    private int controlsColor;

    /**
     * View inflated for the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved across recreation and reapplied after the
     * dialog is laid out; reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;

    /**
     * The six trackInfo strings are written by showTrackInfo, saved and restored through the
     * bundle, and read by onPrepareDialog, where a null or empty value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; non-null while the progress dialog should be
     * active. It is saved as a Parcelable, so after recreation onPrepareDialog starts a new fetch
     * for it.
     */
    AudioItem pendingTrackItem;
    /**
     * Background reader started by onPrepareDialog; cancelled when the progress dialog is
     * cancelled or in onDestroy, and cleared by showTrackInfoDialog once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's path by isDifferentHtml; when they are equal the stream lookup
     * is skipped and empty metadata is shown. Saved in the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports so; then the playlist comes from the manager
     * service, is saved in onStop, and onRestart resets the ad loader.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track is played once both the playlist and the service are ready;
     * onServiceConnected and refreshPlaylistView each reset it after acting on it.
     */
    private boolean loadPending;
    /**
     * Set when the activity is retained for a configuration change and cleared on every onPause.
     */
    private boolean retained;

    /**
     * Cached view references, looked up lazily because the controls come from a ViewStub; onStop
     * and playTrack null some of them so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * -1 means no pending request. Together with pendingTrackIndex this carries a ringtone,
     * notification or alarm request across the permission dialog and the round trip to the system
     * write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refresh menu item whose action view serves as a progress spinner; null when the menu has not
     * been created or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that the spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it later; saved in the instance state.
     */
    private boolean refreshProgress;
    /**
     * Decides whether the refresh item stays in the options menu; set when the playlist is
     * expandable.
     */
    private boolean refreshAction;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Builds the share text for one item. The title comes first, followed by the non-empty ones of
     * album, artist and year in parentheses, comma separated. With title "Song", no album, artist
     * "Band" and year "1999" the inner text is "Song (Band, 1999)". Remote items get their path
     * appended after a space; an item with no title uses the bare path. The result is always
     * wrapped in the listening_to format string, also when item is null.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                text = audioItem.title;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                // The parentheses appear only if at least one part is present, and commas go only
                // between parts that exist.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += audioItem.album;
                        if (hasArtist) {
                            text += ", " + audioItem.artist;
                        }
                        if (hasYear) {
                            text += ", " + audioItem.year;
                        }
                    } else if (hasArtist) {
                        text += audioItem.artist;
                        if (hasYear) {
                            text += ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        text += audioItem.year;
                    }
                    text += ")";
                }

                // Appends the location for remote items so the shared text names the stream; text
                // is never empty at this point because the title was non-empty.
                if (audioItem.isRemote()) {
                    text = text.length() > 0 ? text + " " + audioItem.path : audioItem.path;
                }
            } else if (audioItem.path != null && audioItem.path.length() > 0) {
                text = audioItem.path;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Only fills the trackInfo fields; the dialog shows them when onPrepareDialog runs. With
     * stream metadata the title becomes the item title, two line breaks and the current song
     * title, and the stream section gets one line each for status, current and unique listeners,
     * peak, maximum and bitrate. Artist, album and year are always cleared, so those sections stay
     * hidden for every item shown through here.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata shoutcastInfo) {
        String shoutcastText = "";
        // A reference comparison against the object returned by TrackMetadata.empty(), so that
        // object is treated exactly like null.
        if (shoutcastInfo != null && shoutcastInfo != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            // When the stream reports no song title, only the item title is shown.
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? item.title + newline + newline + shoutcastInfo.getSongTitle() : item.title;

            int currentListeners = shoutcastInfo.currentListeners;
            int streamStatus = shoutcastInfo.streamStatus;
            int peakListeners = shoutcastInfo.peakListeners;
            int maxListeners = shoutcastInfo.maxListeners;
            int bitRate = shoutcastInfo.bitrate;

            // A stream status of 0 reads as offline; any other value reads as online.
            String onlineText = getString(streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastText = onlineText + newline + getString(R.string.metadata_current_listeners, currentListeners, shoutcastInfo.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, maxListeners) + newline +
                    getString(R.string.metadata_bitrate, bitRate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Reached from a tag-reader listener or directly when no lookup is needed. Clearing the task
     * and pending item first keeps a later onPrepareDialog of the progress dialog from starting
     * another fetch. The dialog work is posted to the handler, which was created with the activity
     * on the main thread, so it runs there whatever thread called this.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed before the result dialog is shown, so the two
                    // are never on screen together.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog fills the info view
                    // only while this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentHtml(item.path);
                }
            });
        }
    }

    /**
     * Set in onServiceConnected and dropped in onDestroy; every caller checks it for null because
     * commands are sent only while a service is attached.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * True from bindService until onStop; stops onStart from issuing a second bind while the first
     * connection is still pending.
     */
    private boolean serviceBinding;

    /**
     * A single Toast is reused, so quick repeated toggles replace the text instead of queuing
     * several messages.
     */
    private Toast toast = null;

    /**
     * Starting colours until applyThemeColors runs; accentColor marks active controls and
     * tintColor inactive indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * Dialog ids for the framework-managed showDialog, onCreateDialog and onPrepareDialog calls.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True while the track-info dialog is meant to be visible; saved in the bundle and cleared by
     * that dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * Feature switches that gate both the context-menu entries and their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * The shuffle indicator shows the on state with the accent colour and the off state with the
     * tint colour; a missing view, for instance before the controls stub is inflated, is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The SHUFFLE case keeps the current drawable and only recolours it.
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the local playlist, the service's playlist, the
     * indicator, the stored preference and an optional toast. The local list is shuffled first so
     * its new order can be copied into the service's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffles on every switch to SHUFFLE, also when shuffle was already on.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getCurrentPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // reuse the local shuffle order when it fits the service's playlist
                if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.items == null
                        || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // Copied into a new list, so later changes to one playlist's order do not
                    // alter the other. For example, a local order of 10 entries is copied to a
                    // 10-item service playlist, while a 12-item service playlist is reshuffled on
                    // its own instead.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                } else {
                    // Taken when the sizes differ or there is no local order, so the service never
                    // receives an order whose entries do not match its own items.
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor pref = prefs.edit();
            if (pref != null) {
                // The enum name is stored and read back with valueOf, so renaming a ShuffleMode
                // constant would make existing saved values fail to load.
                pref.putString(PREFKEY_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so resolveShuffleMode called right afterwards
                // already sees the new value.
                pref.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the tint colour, ONE_TRACK shows the repeat-one icon in
     * the accent colour and ALL_TRACKS shows the plain icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told through its setRepeatMode method, while the local playlist field is set
     * directly; both then agree with the persisted preference that resolveRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor pref = prefs.edit();
            if (pref != null) {
                pref.putString(PREFKEY_REPEAT_MODE, repeatMode.name());
                pref.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant;
     * pressing Back or touching outside calls only the cancel listener.
     */
    private void showConfirmDialog(String dialogText, DialogInterface.OnClickListener clickListener,
                                          DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(dialogText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        confirmDialog.show();
    }

    /**
     * The pause button appears only when the caller asks for it and the service holds this
     * screen's playlist. If another playlist is playing, this screen keeps showing play.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean useStop = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            // Looked up lazily because the buttons exist only after the controls stub is inflated;
            // a missing view is simply skipped.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (useStop) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (useStop) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only if the cache service is bound, the name is non-empty and a file exists at the path
     * the cache service gives for it. CacheSyncTask calls this from its worker thread.
     */
    private boolean hasCachedFile(String fileName) {
        boolean hasFile = cacheService != null && fileName != null && fileName.length() > 0;
        if (hasFile) {
            File file = new File(cacheService.getFilePath(fileName));
            if (!file.exists()) {
                hasFile = false;
            }
        }
        return hasFile;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false. The
     * result hides the ringtone entry and rejects ringtone requests.
     */
    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The first three codes are used both as runtime-permission request codes and as
     * pendingRequestCode values; the last identifies the write-settings screen's result in
     * onActivityResult. They must stay distinct.
     */
    private final static int REQUEST_ID_SET_RINGTONE = 1;
    private final static int REQUEST_ID_SET_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_ID_SET_ALARM_SOUND = 3;
    private final static int REQUEST_ID_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Compares with "mounted", the value of Environment.MEDIA_MOUNTED, so read-only media count as
     * not mounted here.
     */
    private static boolean isExternalStorageMounted() {
        boolean isMounted = false;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * Null input returns false; otherwise true unless the value equals lastBadHtml.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Final step before setting a sound. The request is stored first so onRequestPermissionsResult
     * knows which type and track to use. With the permission already granted the sound is set at
     * once and the pending values are cleared. Otherwise either a rationale dialog comes first or
     * the system prompt is shown directly, and the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSet(int requestId, int index) {
        pendingRequestCode = requestId;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, so the result is routed to
                                // the same case that was recorded.
                                ActivityCompat.requestPermissions(Audio600208.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the rationale drops the pending request, so a later
                                // permission result cannot act on a stale index.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String dialogText = getString(R.string.file_save_permission_request);
                showConfirmDialog(dialogText, buttonClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {
            // Maps the request code to a RingtoneManager type; an unknown code does nothing, but
            // the pending values are still cleared.
            switch (requestId) {
                case REQUEST_ID_SET_RINGTONE:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_ID_SET_NOTIFICATION_SOUND:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ID_SET_ALARM_SOUND:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the check is needed only
     * on newer versions.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Opens the system screen where the user allows this app to modify settings. The answer comes
     * back through onActivityResult with REQUEST_ID_WRITE_SETTINGS_PERMISSION, where the check is
     * repeated and the flow continues to the storage permission step.
     */
    private void requestWriteSettings(int requestId, int index) {
        pendingRequestCode = requestId;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI tells the settings screen which app's switch to show.
                        intent.setData(Uri.parse("package:com.mivorio.dev403604.app370661"));
                        Audio600208.this.startActivityForResult(intent, REQUEST_ID_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String dialogText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(dialogText, buttonClickListener, cancelListener);
    }

    /**
     * Turns a RingtoneManager type into its display label for error toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks in order: storage mounted, a playlist present, a valid item, not a live stream, and
     * for ringtones a phone radio. Each failure shows a long toast and stops there. On a device
     * without a phone a notification or alarm sound is still accepted while a ringtone is refused.
     * Success starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void startSetRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            // The index check comes first because the pending index may be -1 or outside a
            // playlist that has since changed.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
            } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev403604.app370661.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev403604.app370661.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev403604.app370661.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * Ignores every broadcast unless the bound service holds this screen's playlist, so playback
     * started from another screen does not change these controls. It handles state changes, seek
     * positions, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev403604.app370661.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev403604.app370661.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or is not a PlaybackState name, so
                // senders must always include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // On stop the progress is zeroed, play is offered, blinking ends, and the
                        // title is blanked unless it already shows the no_track text.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showStatusView();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // While preparing, the title shows the service's notification text and the
                        // progress restarts from zero before any position arrives.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNotificationText());
                        }
                        updatePlayPauseButtons(true);
                        showStatusView();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blinking current-time label.
                        progressHider();
                        break;
                    case Playing:
                        // refreshControls reloads the duration as the seek bar maximum and
                        // restarts the once-a-second progress updates.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        showStatusView();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev403604.app370661.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (progressBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshControls takes from getDuration; a missing extra reads as 0.
                    position = intent.getIntExtra("com.mivorio.dev403604.app370661.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeUtils.formatTime(position));
                }
            } else if ("com.mivorio.dev403604.app370661.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while the service is stopped, other
                // text is blanked, just as the Stopped state does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev403604.app370661.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev403604.app370661.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Only checks that the service's current playlist is this screen's playlist, not whether
     * anything is actually playing; false when either side is null.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getCurrentPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev403604.app370661.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev403604.app370661.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both replace the playlist with the manager's current one, reapply the
     * stored modes, refresh the list and indicators, and hand the playlist to the service when
     * allowed. NOT_LOADED falls back to expanding from resources, and an ERROR while expanding
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev403604.app370661.Audio600208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean audioServiceAttached = false;
                if (audioService != null) {
                    // Evaluated against the old playlist, before the replacement, so the service
                    // is handed the new one only if it had no playlist or was holding what this
                    // screen showed.
                    audioServiceAttached = audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist);
                }
                // Modes are resolved before the swap, so the stored preferences win over whatever
                // the loaded playlist carried.
                Playlist.RepeatMode pendingRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode pendingShuffleMode = resolveShuffleMode();
                Playlist pl = Audio600208_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = pendingRepeatMode;
                    playlist.shuffleMode = pendingShuffleMode;

                    // Aligns the new list's current index with the service's current track before
                    // the list is redrawn.
                    setPlaylistFromBroadcast(Audio600208.this, playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    // A freshly loaded playlist is written straight back; the expand path relies
                    // on the SAVE_AFTER_EXPANDING extra set by expandPlaylist instead.
                    savePlaylistFile();
                    if (audioServiceAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshControls();
                    // A paused track restarts the blinking time label after the reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            progressHider();
                    }
                }
            } else if ("com.mivorio.dev403604.app370661.Audio600208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so it is built from resources through the
                // manager instead.
                expandPlaylist();
            } else if ("com.mivorio.dev403604.app370661.Audio600208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioServiceAttached = false;
                if (audioService != null) {
                    audioServiceAttached = audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode pendingRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode pendingShuffleMode = resolveShuffleMode();
                Playlist pl = Audio600208_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = pendingRepeatMode;
                    playlist.shuffleMode = pendingShuffleMode;

                    setPlaylistFromBroadcast(Audio600208.this, playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (audioServiceAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Runs even when no playlist arrived, so the spinner never stays up after an
                // expand broadcast.
                stopRefreshProgress();
            } else if ("com.mivorio.dev403604.app370661.Audio600208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev403604.app370661.Audio600208.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev403604.app370661.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on names that are not PlaylistStatus constants; statuses
                    // other than ERROR_EXPANDING are ignored.
                    PlaylistStatus stat = PlaylistStatus.valueOf(statusStr);
                    switch (stat) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Decides whether the service may take the given playlist. A service without a playlist always
     * receives it. Otherwise the activity's playlist is checked against the service's one, by
     * identity or field by field. When they differ, the service still receives it only if
     * isSamePlaylist accepts it, after moving the current index onto the service's track, searched
     * first by equals and then by case-insensitive path. For example, if the service is playing
     * "a.mp3" at index 3 and the reloaded list has it at index 5, the current index becomes 5. Any
     * other playlist is not handed to the service.
     */
    private static void setPlaylistFromBroadcast(final Audio600208 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist servicePlaylist = activity.audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                boolean sameList = false;
                Playlist.usePlaylistBackup();
                if (activity.playlist == servicePlaylist) {
                    sameList = true;
                } else if (activity.playlist instanceof Playlist) {
                    if (!ObjectUtils.areEqual(servicePlaylist.name, ((Playlist)activity.playlist).name)) {
                        sameList = false;
                    } else if (!ObjectUtils.areEqual(servicePlaylist.id, ((Playlist)activity.playlist).id)) {
                        sameList = false;
                    } else if (!ObjectUtils.areEqual(servicePlaylist.ownerClass, ((Playlist)activity.playlist).ownerClass)) {
                        sameList = false;
                    } else if (!ObjectUtils.areEqual(servicePlaylist.folder, ((Playlist)activity.playlist).folder)) {
                        sameList = false;
                    } else if (!ObjectUtils.areEqual(servicePlaylist.shuffleMode, ((Playlist)activity.playlist).shuffleMode)) {
                        sameList = false;
                    } else if (!ObjectUtils.areEqual(servicePlaylist.updateMode, ((Playlist)activity.playlist).updateMode)) {
                        sameList = false;
                    } else if (!ObjectUtils.areEqual(servicePlaylist.repeatMode, ((Playlist)activity.playlist).repeatMode)) {
                        sameList = false;
                    } else if (!ObjectUtils.areEqual(servicePlaylist.lastUpdated, ((Playlist)activity.playlist).lastUpdated)) {
                        sameList = false;
                    } else if (!ObjectUtils.areEqual(servicePlaylist.items, ((Playlist)activity.playlist).items)) {
                        sameList = false;
                    } else if (!ObjectUtils.areEqual(servicePlaylist.shuffleOrder, ((Playlist)activity.playlist).shuffleOrder)) {
                        sameList = false;
                    } else {
                        sameList = true;
                    }
                }

                if (!sameList) {
                    if (servicePlaylist.isSamePlaylist(playlist)) {
                        // The service's own index is kept when it still points at the track the
                        // service is playing; otherwise the track is searched for in the new list.
                        int idx = servicePlaylist.getCurrentIndex();
                        if (idx == -1 || !AudioItem.isSame(servicePlaylist.getItem(idx), activity.audioService.getCurrentItem())) {
                            idx = -1;
                            AudioItem audioItem = activity.audioService.getCurrentItem();
                            if (audioItem != null) {
                                idx = -1;
                                int size;
                                if (playlist.items != null && audioItem != null) {
                                    size = playlist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (audioItem.equals(playlist.items.get(i))) {
                                            idx = i;
                                            break;
                                        }
                                    }
                                }
                                // Falls back to comparing paths ignoring case when no item is
                                // equal to the playing one.
                                if (idx == -1) {
                                    String path = audioItem.path;
                                    if (playlist.items != null && path != null) {
                                        size = playlist.items.size();
                                        for (int i = 0; i < size; i++) {
                                            AudioItem item = playlist.items.get(i);
                                            if (path.equalsIgnoreCase(item.path)) {
                                                idx = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // An index of -1 means the track was not found, which leaves the
                        // playlist's current index unchanged.
                        if (playlist.isValidIndex(idx)) {
                            playlist.setCurrentIndex(idx);
                        }
                    } else {
                        return;
                    }
                }
                // Copies the service's playback state into the playlist so the list shows it.
                playlist.playerState = activity.audioService.getPlaybackState();
            }
            activity.audioService.setPlaylist(playlist);
            activity.audioService.playerType = 0;
        }
    }

    /**
     * Called on the main thread once the bind completes; the service is taken from the
     * LocalServiceBinder's reference, which is checked for null afterwards.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalServiceBinder binder = (LocalServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshControls();

            // Onstop stopped the blink, so a paused track needs it started again here.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    progressHider();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's own object means both refer to one playlist, so index
                    // changes made by either side are seen by both and the identity check in
                    // setPlaylistFromBroadcast can succeed.
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                    AudioListAdapter adapter2 = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.setPlaylist(servicePlaylist);
                    }
                }
                // The launch-intent autoplay request takes priority over loadPending; each is
                // acted on once and then reset.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    loadPending = false;
                } else if (loadPending) {
                    playTrack(0);
                    loadPending = false;
                }
            }

            // Indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Selects "audio_cache.dat" as the cache service's current file. With no cache loaded it is
     * selected directly. With another file loaded, the old cache is stored under its old name and
     * saved before switching, unless the old name is empty. Afterwards, if "Audio600208_cache.dat"
     * is not reported as not found and is not the current file, AudioCacheLoader is started to
     * merge that file into the cache, with the merge-and-delete flag set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalServiceBinder binder = (LocalServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            final AudioCacheService svc = cacheService;
            String newCacheFile = "audio_cache.dat";
            String newInDevCacheFilePath;
            String oldCacheFilePath;
            if (newCacheFile.length() > 0) {
                if (svc.cache == null) {
                    svc.setCurrentFile(newCacheFile, false);
                } else {
                    if (!newCacheFile.equals(svc.currentFileName)) {
                        oldCacheFilePath = svc.currentFileName;
                        if (oldCacheFilePath == null || oldCacheFilePath.length() <= 0) {
                            svc.setCurrentFile(newCacheFile, true);
                        } else {
                            // The old cache is kept in memory and written to disk before
                            // switching, so its contents are not lost.
                            AudioCacheService.putCache(oldCacheFilePath, svc.cache);
                            svc.saveCache(oldCacheFilePath);
                            svc.setCurrentFile(newCacheFile, false);
                        }
                    }
                }
            }

            final AudioCacheService service2 = cacheService;
            newInDevCacheFilePath = "Audio600208_cache.dat";
            if (newInDevCacheFilePath.length() > 0) {
                if (!AudioCacheService.isNotFound(service2, newInDevCacheFilePath)) {
                    oldCacheFilePath = service2.currentFileName;
                    if (oldCacheFilePath == null || !newInDevCacheFilePath.equals(oldCacheFilePath)) {
                        final Intent intent = new Intent(service2, AudioCacheLoader.class);
                        intent.putExtra("com.mivorio.dev403604.app370661.extra.FILENAME", newInDevCacheFilePath);
                        intent.putExtra("com.mivorio.dev403604.app370661.extra.MERGE_AND_DELETE", true);
                        service2.startService(intent);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            dialogHelper = null;
        }
    };

    private boolean blinkVisible = false;

    // blinks the current time while playback is paused
    private RepeatingTask progressHider = new RepeatingTask(new Runnable() {
        // Each run shows or hides the current-time label according to blinkVisible and then flips
        // the flag, so successive runs alternate.
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Posts the blink runnable once after the task's interval and marks the task running; the flag
     * stops a second copy from being posted while one is already scheduled.
     */
    private void progressHider() {
        if (progressHider != null) {
            RepeatingTask blinker = progressHider;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Stops the blinking and makes sure the label is visible, since stopping during the hidden
     * phase would otherwise leave the time hidden.
     */
    private void showStatusView() {
        if (progressHider != null && currentTimeView != null) {
            progressHider.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity on the main thread, so work posted from task callbacks runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the service position and reposts itself one second later only while the service is
     * playing, so the chain ends on its own after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || progressBar == null) {
                return;
            }
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                progressBar.setProgress(pos);
                setCurrentTime(TimeUtils.formatTime(pos));
            } else {
                progressBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying())
                progressBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * If the refresh item exists, its action view is expanded at once and no request is left
     * pending; otherwise refreshProgress records the request for onCreateOptionsMenu.
     */
    private void toggleRefreshProgress() {
        boolean startProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        refreshProgress = startProgress;
    }

    /**
     * Collapses the spinner if the item exists and always clears any pending request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgress = false;
    }

    private void restoreListScroll() {
        // Uses the activity's own preferences file, which is separate from the PREFS_NAME file
        // that holds the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved the list starts at position 0.
            int index = prefs.getInt(PREFKEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when there is none such as for an empty list,
     * along with the playlist's player state and current track index. Runs on every pause.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor pref = prefs.edit();
                if (pref != null) {
                    pref.putInt(PREFKEY_LIST_INDEX, index);
                    if (playlist != null) {
                        pref.putString(PREFKEY_PLAYER_STATE, playlist.playerState.name());
                        pref.putInt(PREFKEY_LAST_TRACK, playlist.getCurrentIndex());
                    }
                    pref.commit();
                }
            }
        }
    }

    /**
     * Rebuilds the control strip from the service. When the service holds this playlist, the seek
     * bar is enabled and, if the service is active, gets the duration as maximum, the current
     * position, both time labels and a title when none is set. Otherwise everything resets to zero
     * with the no_track title. The seek bar is looked up on every call because onStop clears it.
     */
    private void refreshControls() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            progressBar.setEnabled(true);

            if (audioService.isActive()) {
                // The maximum is set before the progress so a position beyond the old maximum is
                // not clamped.
                progressBar.setMax(audioService.getDuration());

                int pos;
                // The title is replaced only when there is no view yet, no text, or the no_track
                // placeholder, so an error or status text already shown is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNotificationText());
                }
                pos = audioService.getCurrentPosition();
                String posStr;
                if (pos != -1) {
                    progressBar.setProgress(pos);
                    posStr = TimeUtils.formatTime(pos);
                } else {
                    progressBar.setProgress(0);
                    posStr = "0:00";
                }
                setCurrentTime(posStr);
                pos = audioService.getDuration();
                setTotalTime(pos != -1 ? TimeUtils.formatTime(pos) : "0:00");

                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                progressBar.setProgress(0);
            }
            // Set again on each refresh; a drag seeks the service only while it holds this
            // playlist, but the time label follows the thumb as long as a service is attached.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeUtils.formatTime(progress));
                        }
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showStatusView();
            // The list is redrawn so rows drop any playback state they showed.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Zeroes the seek bar and time label without touching the maximum or the total time.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Every track menu entry uses the track index as its item id and the group to pick the action,
     * so the index arrives here as the id. An id of -1 and unknown groups are passed to the base
     * class; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the ringtone, notification or alarm sound. Without
                // write-settings access the settings screen comes first; both paths end in
                // requestStoragePermissionAndSet.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_ID_SET_RINGTONE, id);
                        } else {
                            requestWriteSettings(REQUEST_ID_SET_RINGTONE, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_ID_SET_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettings(REQUEST_ID_SET_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_ID_SET_ALARM_SOUND, id);
                        } else {
                            requestWriteSettings(REQUEST_ID_SET_ALARM_SOUND, id);
                        }
                    }
                    break;
                // Shares the text built for the chosen track; a missing playlist or item shows an
                // error toast and nothing is sent.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        int index = id;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String listeningText = buildListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    String appName = ThemeUtils.getTitle(this, themeColor);
                                    listeningText = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // matching background reader.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads a track and plays it afterwards. A PendingIntent to AudioService
                // carries the PLAY action with the track index, playlist id, manager prefix, title
                // and a nested PendingIntent that reloads the saved playlist file, so playback can
                // resume after the download even if this screen is gone. Live streams and
                // non-downloadable items are ignored.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int rqCode = RequestCodes.nextCode();
                            final Playlist targetPlaylist = playlist;
                            final String title = audioItem.title;
                            Intent resumeIntent = new Intent("com.mivorio.dev403604.app370661.audio.action.PLAY", null, this,
                                    AudioService.class);
                            resumeIntent.putExtra("com.mivorio.dev403604.app370661.extra.TRACK_INDEX", id);
                            resumeIntent.putExtra("com.mivorio.dev403604.app370661.extra.PLAYER_TYPE", 0);
                            if (targetPlaylist != null) {
                                resumeIntent.putExtra("com.mivorio.dev403604.app370661.extra.PLAYLIST_ID", targetPlaylist.id);
                            }
                            resumeIntent.putExtra("com.mivorio.dev403604.app370661.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio600208_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                resumeIntent.putExtra("com.mivorio.dev403604.app370661.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio600208_PlaylistManager.buildLoadIntent(this,
                                    "Audio600208_playlist.json");
                            resumeIntent.putExtra("com.mivorio.dev403604.app370661.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
                            // Android treats PendingIntents with the same action, component, data
                            // and request code as one and, with flags 0, returns the existing one
                            // with its old extras; fresh request codes keep each request's extras.
                            PendingIntent resumePendingIntent = PendingIntent.getService(this, rqCode,
                                    resumeIntent, 0);
                            if (resumePendingIntent != null) {
                                // A bound cache service queues the download directly; otherwise
                                // the same request is sent to AudioCacheService as a DOWNLOAD
                                // intent with the autoplay extras.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.path, false, true,
                                            resumePendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev403604.app370661.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev403604.app370661.extra.FROM_URI", audioItem.path);
                                    intent.putExtra("com.mivorio.dev403604.app370661.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev403604.app370661.extra.AUTOPLAY_INTENT", resumePendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getString(R.string.Audio600208_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download with autoplay off, using the bound service or a DOWNLOAD intent
                // as above.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.path);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev403604.app370661.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev403604.app370661.extra.FROM_URI", audioItem.path);
                                intent.putExtra("com.mivorio.dev403604.app370661.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancels only entries that are queued or downloading, by sending CANCEL to
                // FileDownloader with the URI, a timestamp and the current cache file name; it
                // needs a bound cache service.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            AudioCacheService service = cacheService;
                            String fileName = audioItem.path;
                            if (service.cache != null && fileName != null && fileName.length() > 0) {
                                CacheItem.CacheStatus status = service.cache.getStatus(fileName);
                                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.mivorio.dev403604.app370661.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.mivorio.dev403604.app370661.extra.FROM_URI", fileName);
                                    cancelIntent.putExtra("com.mivorio.dev403604.app370661.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.mivorio.dev403604.app370661.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFileName);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                // Both groups play the chosen track.
                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getString(R.string.Audio600208_activity_title);
                    break;
                // Pause, stop and reset act only when the chosen index is the current track of the
                // playlist the service holds.
                case 16:
                    boolean playingThisTrack = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getCurrentPlaylist())) {
                            if (playlist.isCurrentIndex(id)) {
                                playingThisTrack = true;
                            }
                        }
                        if (playingThisTrack) {
                            audioService.playerType = 0;
                            audioService.setCacheEnabled(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    playingThisTrack = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getCurrentPlaylist())) {
                            if (playlist.isCurrentIndex(id)) {
                                playingThisTrack = true;
                            }
                        }
                        if (playingThisTrack) {
                            audioService.playerType = 0;
                            audioService.setCacheEnabled(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    playingThisTrack = false;
                    boolean eraseCache = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getCurrentPlaylist())) {
                            if (playlist.isCurrentIndex(id)) {
                                playingThisTrack = true;
                            }
                        }
                        if (playingThisTrack) {
                            audioService.playerType = 0;
                            audioService.setCacheEnabled(false);
                            // The track being played is rewound to the start and its cached size
                            // is set to 0.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getFileName(id), 0);
                            }
                            eraseCache = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getFileName(id), 0);
                            eraseCache = true;
                        }
                        if (eraseCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the track's cached file, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.path);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev403604.app370661.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev403604.app370661.extra.FROM_URI", audioItem.path);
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
        return super.onContextItemSelected(item);
    }

    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none, and it is reset to
     * -1 once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflates the controls stub, wires the buttons and the list, restores dialog and refresh
     * state from the bundle, and reads the autoplay extra. Then it either asks the manager service
     * to load the saved playlist file or builds the playlist from resources at once; if the
     * manager is already loading, it only restores the flags and spinner and waits for the
     * broadcast. Finally it sets the volume stream, loads the ad and applies the colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio600208_activity_title);

        final ViewStub controlsContainer = (ViewStub) findViewById(R.id.music_controls);
        if (controlsContainer != null) {
            controlsContainer.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated view keep the id from its own layout instead of taking a
            // new one from the stub.
            controlsContainer.setInflatedId(ViewStub.NO_ID);
            final View controls = controlsContainer.inflate();
            if (controls == null) {
                controlsContainer.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeUtils.getThemeId(this);
        }

        boolean restoring = false;
        if (savedInstanceState != null) {
            // Restoring counts as true when the info dialog was showing or a fetch was pending,
            // which later forces a fresh load.
            restoring = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoring;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                restoring = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // Puts the saved title back right away, before the service reconnects.
                setTrackTitle(statusText);
            }

            refreshProgress = savedInstanceState.getBoolean(KEY_REFRESH_PROGRESS);
            refreshAction = savedInstanceState.getBoolean(KEY_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(INTENT_KEY_AUTOPLAY_TRACK, -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        loadPending = false;

        // Skips a second load while the manager is still busy from an earlier instance; its
        // broadcast will deliver the playlist.
        if (!Audio600208_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshAction = true;
                // 86400000 ms is 24 hours, passed as the maximum age of the saved playlist file;
                // it drops to 0 when dialog state is being restored.
                long maxAge = 86400000L;
                if (showingTrackInfo || restoring) {
                    maxAge = 0;
                }
                Intent intent2 = new Intent("com.mivorio.dev403604.app370661.Audio600208.PlaylistManager.action.LOAD",
                        null, this, Audio600208_PlaylistManager.class);
                intent2.putExtra("com.mivorio.dev403604.app370661.PlaylistManager.extra.FILENAME", "Audio600208_playlist.json");
                intent2.putExtra("com.mivorio.dev403604.app370661.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent2);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same id and owner class as in expandPlaylist, so both construction paths
                // describe the same playlist.
                builder.id = "Audio600208/playlist_164";
                builder.source = Playlist.Builder.Source.RESOURCES;

                Resources res = getResources();
                // Files, titles, descriptions and track types come from four string-array
                // resources.
                builder.setTracks(res.getStringArray(R.array.Audio600208_track_files),
                        res.getStringArray(R.array.Audio600208_track_titles),
                        res.getStringArray(R.array.Audio600208_track_descriptions),
                        res.getStringArray(R.array.Audio600208_track_types));
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // Modes come from the stored preferences, so the new list starts in the user's
                // last chosen modes.
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the bundle already
            // restored them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshAction = playlistExpandable;
            }
            // An expand already running brings the spinner back.
            if (Audio600208_PlaylistManager.isExpanding(this)) {
                toggleRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The accent is either the given colour or the primary text colour of the toolbar theme; the
     * tint is that theme's secondary text colour, with the accent passed as fallback. Because -1
     * is the "derive" sentinel, a caller cannot request the colour whose int value is -1.
     * Transport buttons and time and title labels get the accent, and both indicators get the tint
     * until the update methods recolour an active one.
     */
    private void applyThemeColors(final int attributeColor) {
        if (attributeColor == -1) {
            int id = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (id != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, id));
            }
        } else {
            accentColor = attributeColor;
        }
        tintColor = accentColor;

        int id = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (id != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, id), accentColor);
        }

        ImageView controlButton = (ImageView) findViewById(R.id.play);
        if (controlButton != null) controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        controlButton = (ImageView) findViewById(R.id.pause);
        if (controlButton != null) controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);

        controlButton = (ImageView) findViewById(R.id.prev);
        if (controlButton != null) controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        controlButton = (ImageView) findViewById(R.id.next);
        if (controlButton != null) controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);
    }

    /**
     * A colour of -1 leaves the control background unchanged, and a title colour of -1 makes
     * applyThemeColors derive the accent from the theme.
     */
    @Override
    protected final void applyToolbarColors(int color, int titleColor) {
        if (color != -1) {
            controlsColor = color;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    public final void finalizeAdSetup() {
        super.finalizeAdSetup();
        // Loads the ad into the content slot again after the base class finishes its ad setup.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * statusText is updated even when the view is not found, so saved state and later comparisons
     * reflect the intended text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Moves the local current index first, so it changes even with no service. With both an
     * adapter item and a service, the service is given the playlist and started with the play
     * action and index, and the controls refresh or, if not yet bound, a bind is started with the
     * same intent. The title view is dropped so the next setTrackTitle looks it up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setCacheEnabled(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev403604.app370661.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;

            if (serviceBound) {
                refreshControls();
            } else {
                serviceBinding = true;
                // Binding with the play intent means onServiceConnected refreshes the controls
                // once it connects.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onTrackClicked(int index) {
        // Negative indices, which the adapter can report for positions without a track, are
        // ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio600208_activity_title);
    }

    /**
     * Adds group 6 for track info when the item exists, group 1 for the ringtone only on phones,
     * and groups 2 to 4 for notification, alarm and share; every entry's id is the track index
     * read back in onContextItemSelected.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if access is now granted, the stored request
        // continues to the storage permission step, otherwise it is dropped. Other request codes
        // go only to the base class.
        if (requestCode == REQUEST_ID_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play hands the playlist to the service and starts it at the current index, or 0 without a
     * playlist. Pause and stop forward the service's actions. Previous and next go to the service
     * while it holds this playlist, otherwise they only move the local index and redraw. The
     * shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the repeat indicator cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the PLAY intent so the index it carries
                    // refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.mivorio.dev403604.app370661.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev403604.app370661.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String label = getString(R.string.Audio600208_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle starts from the stored preference, not from the indicator's look.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Launch-intent extra name, followed by bundle keys written in onSaveInstanceState and read in
     * onCreate; changing a value orphans state saved under the old key.
     */
    static final String INTENT_KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
    static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String KEY_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    static final String KEY_REFRESH_ACTION = "NeedRefreshAction";
    static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Only the first result is checked because a single permission is requested; a grant sets the
     * sound for the stored track index. The pending request is cleared whatever the answer, also
     * for codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_ID_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ID_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The dialog's scroll position is read from the live view only while the dialog is showing;
     * all other fields are saved every time.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        bundle.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(KEY_REFRESH_PROGRESS, refreshProgress);
        bundle.putBoolean(KEY_REFRESH_ACTION, refreshAction);
        bundle.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        bundle.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Loads the play mode, binds the audio service with a START intent unless bound or binding,
     * registers the three receivers on the local broadcast manager, and refreshes the controls.
     * Each receiver is created only when its field is null, so a repeated onStart never registers
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.loadPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev403604.app370661.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev403604.app370661.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev403604.app370661.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev403604.app370661.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev403604.app370661.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev403604.app370661.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev403604.app370661.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev403604.app370661.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev403604.app370661.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev403604.app370661.Audio600208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev403604.app370661.Audio600208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev403604.app370661.Audio600208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev403604.app370661.Audio600208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev403604.app370661.Audio600208.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses whatever service reference is held now; onServiceConnected refreshes again once the
        // bind completes.
        refreshControls();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, unbinds, unregisters the receivers, stops the blink, drops cached views and
     * collapses the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while a save is in progress, so a second SAVE is not queued behind it.
        if (playlistExpandable && !(Audio600208_PlaylistManager.isSaving(this))) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink is started again by onServiceConnected after the next bind.
        if (progressHider != null) {
            progressHider.stop();
        }

        // Dropped so the next refresh looks these views up again.
        titleView = null;
        progressBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels any running tag reader and forgets the pending item and service before the base
        // class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears it.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding the shuffle and repeat modes, separate from
        // getPreferences used for the list scroll.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The values are enum names; the key strings must stay as they are for stored modes to be
     * found.
     */
    final static String PREFKEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    final static String PREFKEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Defaults to SEQUENTIAL when nothing is stored; valueOf throws on a stored name that is not a
     * ShuffleMode constant. Since getSharedPreferences returns a file on a normal Context, this is
     * normally non-null.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(PREFKEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(PREFKEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * Order of precedence: stored preference, then the playlist's mode, then the service's, then
     * SEQUENTIAL; the later fallbacks apply only when no preference is read.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same precedence as for shuffle, ending with OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Checks the submenu entry that matches each stored mode every time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * stopService marks the item as handled; when it is true the method returns without calling
     * the base class. The repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean stopService = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.stop:
                stopService = true;
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    stopService = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    stopService = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    stopService = true;
                }
                break;
            case R.id.goto_current_track:
                stopService = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh saves the list position and rebuilds the playlist through the manager,
            // showing the spinner.
            case R.id.refresh:
                stopService = true;
                saveListScroll();
                expandPlaylist();
                String eventName = getEventName();
                String label = getString(R.string.Audio600208_activity_title);
                break;
            case R.id.share:
                stopService = true;
                String listeningText = "";
                // Prefers the service's live text, so sharing names what is actually playing, even
                // from another playlist; a remote current item adds its path. Otherwise the
                // playlist's current item is used, and the app title is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    final String nowPlaying = audioService.getNotificationText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.path;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    String appName = ThemeUtils.getTitle(this, themeColor);
                    listeningText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                break;
            default:
                break;
        }

        if (stopService) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The share item is shown as an always-visible action with its icon, or removed when not
     * wanted. The refresh item is kept only when refreshAction is set, and a spinner requested
     * earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        final int menuId = R.menu.audio_list_options_menu;
        inflater.inflate(menuId, menu);
        if (!shareAsAction) {
            final int id = R.id.share;
            menu.removeItem(id);
        } else {
            final int id = R.id.share;
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        if (!refreshAction) {
            refreshItem = null;
            final int id = R.id.refresh;
            menu.removeItem(id);
        } else {
            final int id = R.id.refresh;
            refreshItem = menu.findItem(id);
            if (refreshProgress) {
                toggleRefreshProgress();
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Empty or null text shows nothing.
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

    /**
     * The intent carries only the file name; the playlist itself is placed in
     * Audio600208_PlaylistManager.setCurrentPlaylist before the service is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev403604.app370661.Audio600208.PlaylistManager.action.SAVE", null,
                this, Audio600208_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev403604.app370661.PlaylistManager.extra.FILENAME", "Audio600208_playlist.json");
        Audio600208_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter the first time, with this activity as context, click listener and menu
     * listener, otherwise swaps in the new playlist, then restores the scroll position. An
     * autoplay or loadPending request then plays only if the service is stopped, or paused on
     * another playlist, so active playback is never interrupted. The request is cleared either
     * way, so a skipped autoplay is lost.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Without a playlist or a service the pending requests are kept for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playlistMatches = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            loadPending = false;
        } else if (loadPending) {
            boolean playlistMatches = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                playTrack(0);
            }
            loadPending = false;
        }
    }

    /**
     * Seeds the manager with an empty playlist that carries the id, stored modes and owner class,
     * passes the resource array ids and the file name with a save-after-expanding flag, and starts
     * the spinner. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev403604.app370661.Audio600208.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio600208_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio600208/playlist_164";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClass = getClass().getName();
        Playlist pl = builder.build();
        Audio600208_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.mivorio.dev403604.app370661.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600208_track_files);
        intent.putExtra("com.mivorio.dev403604.app370661.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600208_track_titles);
        intent.putExtra("com.mivorio.dev403604.app370661.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600208_track_descriptions);
        intent.putExtra("com.mivorio.dev403604.app370661.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600208_track_types);
        intent.putExtra("com.mivorio.dev403604.app370661.PlaylistManager.extra.FILENAME", "Audio600208_playlist.json");
        intent.putExtra("com.mivorio.dev403604.app370661.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        toggleRefreshProgress();
    }

    private int rotation = -1;

    /**
     * Preference file name and keys; PREFKEY_LIST_INDEX, PREFKEY_PLAYER_STATE and
     * PREFKEY_LAST_TRACK are written by saveListScroll into the activity's own preferences file.
     */
    private final static String PREFS_NAME = "com.mivorio.dev403604.app370661.AudioActivity";
    private final static String PREFKEY_LIST_INDEX = "listIndex";
    private final static String PREFKEY_PLAYER_STATE = "playerState";
    private final static String PREFKEY_LAST_TRACK = "currentTrack";

    /**
     * Track info inflates its layout into trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach its fields, and both OK and cancel clear showingTrackInfo. The progress dialog is
     * indeterminate, and cancelling it cancels a running reader and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        LayoutInflater inflater = LayoutInflater.from(this);
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Runs each time a dialog is shown. Track info sets the title, or the no-title text, and shows
     * each optional section's heading, divider and text only when its string is non-empty. The
     * progress dialog starts the reader that fits the pending item: a stream lookup for live
     * streams, an asset reader for assets and a file tag reader otherwise. Each one ends in
     * showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (text != null) {
                            String binding = "";
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                binding = trackInfoTitle;
                            } else {
                                binding = getString(R.string.track_has_no_title);
                            }
                            text.setText(binding);
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                            if (artistLine != null) artistLine.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                            if (albumLine != null) albumLine.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                            if (yearLine != null) yearLine.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll is applied after the dialog lays out
                                    // its text; before layout there is no height to scroll into.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;
                    if (audioItem.type.isLiveStream()) {
                        // A path equal to lastBadHtml skips the network lookup and shows empty
                        // metadata at once.
                        if (!isDifferentHtml(audioItem.path)) {
                            showTrackInfoDialog(audioItem, TrackMetadata.empty());
                        } else {
                            pendingTrackItem = audioItem;
                            final TrackInfoTask.Listener taskHandler = new TrackInfoTask.Listener() {
                                public void onTrackInfoTaskCompleted(boolean success, TrackMetadata info) {
                                    showTrackInfoDialog(audioItem, info);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(taskHandler);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.path});
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        final TrackInfoTask.Listener taskHandler = new TrackInfoTask.Listener() {
                            public void onTrackInfoTaskCompleted(boolean success, TrackMetadata info) {
                                showTrackInfoDialog(audioItem, info);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetTagReaderTask task = new AssetTagReaderTask(taskHandler);
                            trackInfoTask = task;
                            try {
                                String filePath = audioItem.path;
                                final String folderPath = playlist.folder;
                                // For example, folder "music" and path "a.mp3" open "music/a.mp3";
                                // an empty or null folder uses the path as given.
                                if (folderPath != null && !"".equals(folderPath)) {
                                    filePath = folderPath + "/" + filePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfoDialog(audioItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            TagReaderTask task = new TagReaderTask(taskHandler);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.path});
                        }
                    }
                } else if (handler != null) {
                    // No item to fetch, so the progress dialog is removed in a post, after the
                    // current show call has finished.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and player state on every pause.
        saveListScroll();
        retained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reset the ad loader when the screen comes back.
        if (playlistExpandable) {
            AdLoader.reset();
        }
    }

    /**
     * Reconciles each playlist item's cache entry with storage and playback on a worker thread. An
     * enabled entry whose file is gone or unreadable is disabled; a disabled DOWNLOADED entry is
     * re-enabled if its file exists, otherwise reset to NONE. With a service bound, queued entries
     * are downloaded again, stale PLAYING or STREAMING marks become STOPPED, and the current track
     * gets STREAMING, PLAYING or PAUSED. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio600208 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist pl = activity.playlist;
            boolean modified = false;
            if (pl != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only media still allow playing cached files, so both mounted states count
                // as readable.
                boolean canRead = "mounted".equals(state) || "mounted_ro".equals(state);
                boolean canDownload = StorageChecker.isAvailable();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getCurrentPlaylist());
                    AudioItem playing;
                    if (playingThisPlaylist) {
                        playing = activity.audioService.getCurrentItem();
                    } else {
                        // With another playlist playing, an empty item is used, so a row matches
                        // only through the path comparison below.
                        playing = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileName = item.path;
                        boolean isPlaying;
                        if (playing != null && item.path != null && playing.path != null) {
                            // Paths are normalized and compared ignoring case, so the same file
                            // written with different case still counts as playing.
                            isPlaying = AudioItem.normalizePath(item.path).equalsIgnoreCase(
                                    AudioItem.normalizePath(playing.path));
                        } else {
                            isPlaying = false;
                        }
                        if (activity.cacheService.containsItem(fileName)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fileName);
                            if (cacheItem.enabled) {
                                if (!(canRead && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.cacheService.setItemEnabled(fileName, false);
                                    modified = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (canRead && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemEnabled(fileName, true);
                                } else {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheStatus.NONE);
                                }
                                modified = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // A queued entry is resumed only when storage allows downloading and
                            // the item is a downloadable non-live file.
                            if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.path);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) &&
                                    (!playingThisPlaylist || !isPlaying)) {
                                // A row still marked PLAYING or STREAMING that is no longer the
                                // current track is set to STOPPED.
                                activity.cacheService.setItemStatus(fileName, CacheItem.CacheStatus.STOPPED);
                                modified = true;
                            }
                        }
                        if (playingThisPlaylist && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isBuffering()) {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheStatus.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(fileName, CacheItem.CacheStatus.PAUSED);
                            } else {
                                // A service that is neither playing nor paused writes no status
                                // for the current track.
                                continue;
                            }
                            modified = true;
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileName = item.path;
                        if (activity.cacheService.containsItem(fileName)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fileName);
                            if (cacheItem.enabled) {
                                // A readable enabled file needs no change, so the item does not
                                // mark the result modified.
                                if (canRead && activity.hasCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemEnabled(fileName, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (canRead && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemEnabled(fileName, true);
                                } else {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheStatus.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService svc = activity.cacheService;
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
