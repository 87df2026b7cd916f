/*
 * Runs the playback control panel for a JSON playlist sent to a cast device, and keeps its views
 * in step with a bound MediaPlayListService. startPlaylist parses the JSON, builds a
 * CastPlaylistPlayer, shows the panel and either starts and binds the service or reuses the one
 * already bound. The pendingStart flag makes playback begin exactly once, either in
 * onServiceConnected or straight away. Player callbacks for item, time, duration and stop are
 * posted to the main thread, where they update the seek bar, time labels, title, cover image and
 * playlist drawer. Showing the panel takes a wake lock and fetches an ad configuration; close
 * undoes the lock, the service, the controller playlist and the panel, in that order.
 */
package app.hotspot;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.teltetix.androidkit.mitenor.Api;
import com.teltetix.androidkit.mitenor.ConnectionManager;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.media.item.MediaItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.lorsato.miraapp.R;
import com.lorsato.miraapp.demo.DemoDeviceInfo;
import com.lorsato.miraapp.helper.AdsHelper;
import com.lorsato.miraapp.media.MediaPlayListService;

import player2.CastPlaylistPlayer;
import app.controller.MiteNorManager;
import app.ixralor.AppPreferences;
import app.ixralor.HostInfo;
import net.jalvovia.HttpClient;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpResponse;
import net.jalvovia.UrlRequest;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import player.control.PlayerControls;
import player.control.PlayerEventListener;
import playlist.PlaylistResponse;
import g2.CryptoUtils;
import g2.ImageLoaderHelper;
import ui.PanelVisibilityListener;
import app.util.Logger;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the stream controller in the constructor and with the service once bound,
 * so it hears player events from both sources.
 */
public class PlaybackPresenter
        implements ConnectionManager, MediaPlayerApi.MediaPlayerStateListener, PlayerEventListener {
    public static final String TAG = "PlaybackPresenter";
    private final Activity activity;
    private PanelVisibilityListener panelListener = null;
    private SeekBar seekBar;
    private View logoBackground;
    private TextView elapsedText, titleText, remainingText;
    /**
     * Length of the current item as reported by mediaPlayerDurationIsReady; it becomes the seek
     * bar maximum, and 0 marks it as unknown, which disables seeking.
     */
    private long duration;
    /**
     * Last time reported by the player. It is frozen while the user drags the seek bar and reset
     * to 0 by startPlaylist, and resumePendingPlayback seeks to it when it is not 0.
     */
    private long position;
    private ImageLoadingListener imageLoadListener;
    private String shortTimeFormat;
    private String longTimeFormat;
    /**
     * Raw playlist JSON that is kept for Pigeon devices, which get the whole text through playUrl
     * instead of an item index.
     */
    private String playlistJson;
    private ImageView coverImage = null;
    private DrawerLayout drawerLayout = null;
    private ListView playlistView = null;
    private ImageButton playlistButton = null;
    private PlayerControls player;
    /**
     * Non-null means a playlist is loaded; stopPlayback sets it to null, which blocks
     * resumePendingPlayback and isMediaLoaded until the next parse.
     */
    private String currentUrl = "playlist";
    private String currentTitle = "";
    private String currentPage = "";
    private String currentImage = "";
    /**
     * Item to start from, taken from start_index. playPlaylistItem uses it once and then puts it
     * back to 0.
     */
    private int startIndex = 0;
    /**
     * Both handlers post to the main looper. The ad fade runnable is queued on this one, so hideAd
     * removes it from here.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private ImageButton backButton, forwardButton, playButton, shrinkButton, closeButton, stopButton;
    private AdsHelper adsHelper = null;

    /**
     * Ad settings with built-in defaults; a successful loadAdConfig response overwrites all three
     * fields.
     */
    private class AdConfig {
        private String vendor = "admob";
        private String adUnitId = "ca-app-pub-0000000000000000/0000000000";

        /**
         * How long a loaded ad stays before the fade starts. The server sends seconds in
         * "display", so 8 becomes 8000 here.
         */
        private int displayMillis = 6000;
    }

    /**
     * Holds the current ad settings for showAd, createAdView and loadAd.
     */
    private AdConfig adConfig = new AdConfig();
    private AdView adView = null;
    private Runnable adHideRunnable = null;
    private RelativeLayout adContainer = null;
    /**
     * True while the user's finger is on the seek bar, so that player time updates do not move the
     * thumb away from the drag.
     */
    boolean seeking;
    private Animation fadeOut = null;
    private PowerManager.WakeLock wakeLock = null;
    protected boolean bound;
    protected MediaPlayListService playListService;
    /**
     * Set by startPlaylist and cleared by resumePendingPlayback, so one start request leads to one
     * playCurrentItem call however the bind turns out.
     */
    private boolean pendingStart = false;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection =
            new ServiceConnection() {

                // Takes the service from the local binder, registers this presenter for state and
                // playlist events, starts any pending playback and then sets the controls to match
                // the service.
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    Logger.logVerbose(TAG, "onServiceConnected");
                    // Bound to MediaPlayListService, get the service instance from the binder
                    MediaPlayListService.LocalBinder binder = (MediaPlayListService.LocalBinder) service;
                    playListService = binder.getService();
                    bound = true;
                    playListService.addStateListener(PlaybackPresenter.this);
                    playListService.addPlaylistListener(PlaybackPresenter.this);

                    // Must come after playListService and bound are set, because
                    // resumePendingPlayback does nothing unless isServiceBound is true.
                    resumePendingPlayback();

                    if (currentUrl != null) {
                        if (isServiceBound()) {
                            seekBar.setEnabled(true);
                            playButton.setEnabled(true);
                            playButton.setImageResource(R.drawable.button_play);
                            // Replaces the play icon set just above with pause when the service is
                            // already playing, for example on a rebind during playback.
                            if (playListService.getState() == MediaPlayerApi.State.PLAYING) {
                                playButton.setImageResource(R.drawable.button_pause);
                            } else {
                                playButton.setImageResource(R.drawable.button_play);
                            }
                        }
                    }
                }

                // Called by the system when the connection is lost. It unregisters both listeners
                // before dropping the reference.
                @Override
                public void onServiceDisconnected(ComponentName className) {
                    Logger.logVerbose(TAG, "onServiceDisconnected");
                    playListService.removeStateListener(PlaybackPresenter.this);
                    playListService.removePlaylistListener(PlaybackPresenter.this);
                    // unavoidable disconnection, including crashing
                    playListService = null;
                    bound = false;
                }
            };

    /**
     * Both the reference and the flag are checked, because stopPlayback and onServiceDisconnected
     * each clear them together, and a caller must see neither half on its own.
     */
    public boolean isServiceBound() {
        return playListService != null && bound;
    }

    /**
     * Views are looked up in the activity, so its content layout must already be set before this
     * runs. The activity gets panel visibility events only when it implements
     * PanelVisibilityListener.
     */
    public PlaybackPresenter(Activity activity, AdsHelper adsHelper) {
        this.activity = activity;
        this.adsHelper = adsHelper;
        MiteNorManager.getInstance().getStreamController().addMediaListener(this);
        initViews();
        if (this.activity instanceof PanelVisibilityListener) {
            panelListener = (PanelVisibilityListener) activity;
        }
    }

    /**
     * Finds every panel view in the activity and attaches the click, seek, drawer and list
     * listeners; each playback action first checks that the service is bound.
     */
    private void initViews() {
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        // The time format strings are read once and reused by updateProgress for every tick.
        if (shortTimeFormat == null) {
            shortTimeFormat = activity.getString(R.string.media_time_s_format);
        }
        if (longTimeFormat == null) {
            longTimeFormat = activity.getString(R.string.media_time_h_format);
        }
        logoBackground = activity.findViewById(R.id.logo_bg);
        titleText = activity.findViewById(R.id.title_text);
        titleText.setSelected(true); // force marquee
        elapsedText = activity.findViewById(R.id.elapsed_text);
        remainingText = activity.findViewById(R.id.remaining_text);
        playButton = activity.findViewById(R.id.play_button);
        playButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        togglePlayPause();
                    }
                });
        // The volume buttons do nothing until the service is bound.
        activity.findViewById(R.id.down_button)
                .setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (isServiceBound()) {
                                    playListService.decreaseVolume();
                                }
                            }
                        });
        activity.findViewById(R.id.up_button)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isServiceBound()) {
                            playListService.increaseVolume();
                        }
                    }
                });
        seekBar = activity.findViewById(R.id.seek_bar);
        // The seek listener only records the drag and sends the seek when the finger lifts.
        seekBar.setOnSeekBarChangeListener(new SeekListener(this));
        backButton = activity.findViewById(R.id.back_button);
        forwardButton = activity.findViewById(R.id.forward_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playPrevious();
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playNext();
            }
        });
        shrinkButton = activity.findViewById(R.id.shrink_button);
        shrinkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hidePanel();
            }
        });
        stopButton = activity.findViewById(R.id.stop_button);
        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }
        });
        closeButton = activity.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                close();
            }
        });
        coverImage = activity.findViewById(R.id.ad_image);
        adContainer = activity.findViewById(R.id.ad_container);
        // Replaces the cover with the logo when an image fails to load; the other loader events
        // are ignored.
        imageLoadListener = new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageResource(R.drawable.logo_screen);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };
        playlistView = activity.findViewById(R.id.playlist_listview);
        playlistView.setBackgroundColor(activity.getResources()
                .getColor(R.color.button_gray_dark));

        // Row divider with a red centre that fades to transparent toward both edges, one pixel
        // high.
        int divideColors[] = {0x0000000, 0xffff0000, 0x000000};
        playlistView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, divideColors));
        playlistView.setDividerHeight(1);
        // With these flags, image loading keeps going during a normal scroll and pauses only
        // during a fling.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoaderHelper.getImageLoader(activity), false, true);
        // Opening the drawer scrolls the checked row, which is the playing item, to the top of the
        // list.
        drawerLayout.setDrawerListener(new ActionBarDrawerToggle(activity, drawerLayout, null, 0, 0) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (isServiceBound()) {
                    playlistView.smoothScrollToPositionFromTop(playlistView.getCheckedItemPosition(), 0);
                }
            }
        });
        playlistView.setOnScrollListener(listener);
        playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Tapping the row already playing only closes the drawer; any other row asks the
            // service to play that index.
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                if (isServiceBound()) {
                    if (position != playListService.getCurrentIndex()) {
                        playListService.playItemAt(position);
                    }
                    drawerLayout.closeDrawer(playlistView);
                }
            }
        });
        playlistButton = activity.findViewById(R.id.playlist_button);
        playlistButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(playlistView);
            }
        });

    }

    /**
     * Visibility changes are posted to the UI handler, so this can be called from any thread.
     * Hiding also removes the ad and tells the activity.
     */
    public void hidePanel() {
        if (drawerLayout.getVisibility() != View.GONE) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.setVisibility(View.GONE);
                    hideAd();
                    if (panelListener != null) {
                        panelListener.onPanelVisibilityChanged(false);
                    }
                }
            });
        }
    }

    /**
     * True only for VISIBLE; INVISIBLE counts as hidden here.
     */
    public boolean isPanelVisible() {
        return drawerLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Releases the wake lock, stops and unbinds the service, clears currentUrl, closes the
     * controller's playlist and player, then hides the panel.
     */
    public void close() {
        releaseWakeLock();
        stopPlayback();
        MiteNorManager.getInstance().getStreamController().closePlaylist();
        MiteNorManager.getInstance().getStreamController().releasePlayer();
        hidePanel();
    }

    /**
     * Entry point for a new playlist. On a demo device the current item's page is opened in a
     * viewer activity and no player or service is used.
     */
    public void startPlaylist(String jsonString) {
        pendingStart = true;
        parseCurrentItem(jsonString);
        if (MiteNorManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(currentPage));
            activity.startActivity(intent);
        } else {
            // A new player is built on each call, and the service receives it later through
            // setPlayer.
            player = new CastPlaylistPlayer(activity, MiteNorManager.getInstance().getDeviceInfo(), null);
            try {
                JSONObject json = new JSONObject(jsonString);
                playlistJson = jsonString;
                ((CastPlaylistPlayer) player).loadPlaylistFromJson(activity, jsonString);
                // The same key that parseCurrentItem read; it defaults to the first item when the
                // key is missing.
                startIndex = json.optInt("start_index", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            position = 0;
            seekBar.setProgress(0);
            resetTitle();
            showPanel();

            updatePlaylist(player.getPlaylist());
            // On the first start the service is started with the foreground action and then bound,
            // and playback begins in onServiceConnected. When it is already bound, playback starts
            // here, after non-Pigeon devices stop the current media first.
            if (!isServiceBound()) {
                Intent bindIntent = new Intent(activity, MediaPlayListService.class);
                bindIntent.setAction("action_foreground");
                activity.startService(bindIntent);
                activity.bindService(bindIntent, serviceConnection, Context.BIND_NOT_FOREGROUND);
            } else {
                if (!MiteNorManager.getInstance().isPigeonDevice()) {
                    pauseIfPlaying();
                }
                resumePendingPlayback();
            }
        }
    }

    /**
     * Copies url, title, image and page of the item at start_index into the current fields. For
     * example, start_index 1 with a second item that has a title "B" and only a "src" sets
     * currentTitle to "B" and currentPage to that src. If the array or index is missing,
     * getJSONArray or getJSONObject throws and all four fields keep their old values.
     */
    public void parseCurrentItem(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            // The startIndex field is not updated here.
            int index = json.optInt("start_index", 0);
            JSONObject item = json.getJSONArray("playlist").getJSONObject(index);
            currentUrl = item.optString("url", "playlist");
            currentTitle = item.optString("title", "");
            currentImage = item.optString("image", "");
            currentPage = item.optString("page", "");
            if (currentPage.isEmpty()) {
                currentPage = item.optString("src", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pigeon devices are sent the whole playlist JSON; all other devices get the player and an
     * item index.
     */
    public void playCurrentItem() {
        if (MiteNorManager.getInstance().isPigeonDevice()) {
            playMediaUrl(playlistJson);
        } else {
            showTitleAndPlay(currentUrl);
        }
    }

    /**
     * Any start event from the player closes the whole panel and playback.
     */
    @Override
    public void onStart() {
        close();
    }


    /**
     * A non-empty list gets a new adapter on the main thread, with the first row checked. A null
     * or empty list clears the adapter at once on the calling thread.
     */
    private void updatePlaylist(final ArrayList playlist) {
        if (playlist != null && playlist.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    updateNavButtons(playlist);
                    MediaItemAdapter adapter = new MediaItemAdapter(activity, playlist);
                    playlistView.setAdapter(adapter);
                    playlistView.setItemChecked(0, true);
                }
            });
        } else {
            playlistView.setAdapter(null);
        }
    }

    /**
     * Previous and next are disabled only for a one-item list on the cast player; in every other
     * case both are enabled.
     */
    private void updateNavButtons(ArrayList playlist) {
        if (playlist.size() == 1 && player instanceof CastPlaylistPlayer) {
            backButton.setEnabled(false);
            forwardButton.setEnabled(false);
        } else {
            backButton.setEnabled(true);
            forwardButton.setEnabled(true);
        }
    }

    /**
     * Used to decide whether a seek may be sent to the service.
     */
    final boolean isMediaLoaded() {
        return isServiceBound() && currentUrl != null;
    }

    private int getAdDisplayInterval() {
        return adConfig.displayMillis;
    }

    /**
     * Shows the cover again, cancels any pending fade and removes and destroys the current ad
     * view.
     */
    private void hideAd() {
        coverImage.setVisibility(View.VISIBLE);
        if (adView != null) {
            mainHandler.removeCallbacks(adHideRunnable);
            adHideRunnable = null;
            adContainer.removeView(adView);
            adView.destroy();
        }
    }

    /**
     * Runs only when the service is bound, a URL is set and a start is pending; the flag is
     * cleared before playing so that a repeat call does nothing. With position 0, as set by
     * startPlaylist, no seek is sent.
     */
    private void resumePendingPlayback() {
        if (isServiceBound() && currentUrl != null) {
            if (pendingStart) {
                pendingStart = false;
                playCurrentItem();
                if (position != 0L && isMediaLoaded()) {
                    playListService.seek((int) position);
                }
            }
        }
    }

    /**
     * Creates a new ad view that fills the container. The 3-second fade-out animation is loaded
     * only once and shared by later ads.
     */
    private void showAd() {
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adParams.addRule(RelativeLayout.CENTER_VERTICAL);

        createAdView(adParams, getAdUnitId());
        adContainer.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (fadeOut == null) {
            fadeOut = AnimationUtils.loadAnimation(drawerLayout.getContext(), android.R.anim.fade_out);
            fadeOut.setDuration(3000);
        }
    }

    /**
     * Hides the cover so the ad behind it shows, and resumes the ad view if there is one.
     */
    private void resumeAd() {
        coverImage.setVisibility(View.INVISIBLE);
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Brings the cover back over the ad and pauses the ad view; this runs at the end of the fade.
     */
    private void pauseAd() {
        coverImage.setVisibility(View.VISIBLE);
        if (adView != null) {
            adView.pause();
        }
    }

    private void playPrevious() {
        if (isServiceBound()) {
            playListService.previous();
        }
    }

    /**
     * Shows the parsed title right away, before the service reports the item.
     */
    private void showTitleAndPlay(String mediaUrl) {
        titleText.setText(currentTitle);
        playPlaylistItem(mediaUrl);
    }

    /**
     * After the first play startIndex goes back to 0, so a later call without a new parse starts
     * from the first item.
     */
    private void playPlaylistItem(final String mediaUrl) {
        if (mediaUrl != null && isServiceBound()) {
            playListService.setPlayer(player);
            playListService.playItemAt(startIndex);
            startIndex = 0;
        }
    }

    /**
     * Builds a medium rectangle ad view for the given unit. The fade runnable is made once and
     * reads the adView field when it runs, so it always acts on the newest ad.
     */
    private void createAdView(RelativeLayout.LayoutParams adParams, String adUnitId) {
        adView = new AdView(activity);
        adView.setLayoutParams(adParams);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        if (adHideRunnable == null) {
            // Fades the ad out once its display time is over
            adHideRunnable = new Runnable() {
                @Override
                public void run() {
                    adView.startAnimation(fadeOut);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (adView != null) {
                                adView.setVisibility(View.GONE);
                            }
                            pauseAd();
                        }
                    });
                }
            };

        }


    }

    /**
     * Default unit until a successful ad configuration response replaces it.
     */
    private String getAdUnitId() {
        return adConfig.adUnitId;
    }

    /**
     * Builds the ad configuration request from the base URL plus os, user token, app id, version,
     * first launch time and country. A device id is added only for Pigeon devices. The request
     * times out after 3 seconds.
     */
    private void loadAdConfig() {
        String url = HostInfo.getAdsBaseUrl(activity.getApplicationContext());
        url += "&os=android";
        url += "&user_identifier_token=" + AppPreferences.getToken(activity.getApplicationContext());
        DeviceInfo device = MiteNorManager.getInstance().getDeviceInfo();
        if (device instanceof PigeonDeviceInfo) {
            url += "&device_id=" + ((PigeonDeviceInfo) device).getParameter("deviceid");
        }
        url += "&app_id=" + HostInfo.getAppId(activity.getApplicationContext());

        url += "&app_version=" + CryptoUtils.getVersionName(activity.getApplicationContext());
        url += "&app_first_launch_time=" + AppPreferences.getFirstLaunchTime(activity.getApplicationContext());
        String country = Locale.getDefault().getCountry();
        url += "&country_code=" + country;

        Logger.logVerbose(TAG, "Ads URL=" + url);
        HttpRequest request = new UrlRequest(url);
        request.setTimeout(3000);
        HttpClient.getInstance().execute(request, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception error, HttpResponse response, JSONObject result) {
                // The unit is reset before the response is checked, so an error or a missing
                // "adunitid" leaves the default unit and no ad is scheduled.
                adConfig.adUnitId = "ca-app-pub-0000000000000000/0000000000";
                if (error != null) {
                    error.printStackTrace();
                } else if (result != null && !result.isNull("adunitid")) {
                    try {
                        adConfig.vendor = result.getString("advendor");
                        adConfig.adUnitId = result.getString("adunitid");
                        // Converts seconds to milliseconds. A missing "advendor", "adunitid" or
                        // "display" throws here, skipping scheduleAd, but fields already assigned
                        // keep their new values.
                        adConfig.displayMillis = result.getInt("display") * 1000;
                        scheduleAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * On the UI thread, in this order: removes the old ad, adds a new view, hides the cover and
     * starts the request.
     */
    private void scheduleAd() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                hideAd();
                showAd();
                resumeAd();
                loadAd();
            }
        });
    }

    /**
     * The view becomes visible only after a successful load, and the fade is then queued after
     * displayMillis. Failed or opened ads trigger nothing beyond the base class.
     */
    private void loadAd() {
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
                mainHandler.postDelayed(adHideRunnable, getAdDisplayInterval());
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
    }

    /**
     * Refreshes the drawer from the service's own playlist when the service is bound and has one.
     */
    @Override
    public void onStop() {
        if (isServiceBound() && playListService.getPlaylist() != null)
            updatePlaylist(playListService.getPlaylist());
    }


    @Override
    public void onStatus(PlaylistResponse playlistResponse) {

    }

    /**
     * The item's data is read on the calling thread, and all view changes are posted to the main
     * thread.
     */
    @Override
    public void onItemChanged(final MediaItem item, final int position) {
        final String title = item.getTitle();
        final String coverImageUrl = item.getImage();

        this.mainHandler.post(new Runnable() {

            @Override
            public void run() {
                // The checked row is moved only while the drawer is unlocked; the adapter row,
                // title and cover are updated in every case.
                if (drawerLayout.getDrawerLockMode(playlistView) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                    playlistView.clearChoices();
                    playlistView.setItemChecked(position, true);
                }
                if (playlistView.getAdapter() != null) {
                    ((MediaItemAdapter) playlistView.getAdapter()).setItem(item, position);
                }
                titleText.setText(title);
                // A null or empty image URL leaves the previous cover in place; a failed load
                // falls back to the logo.
                if (coverImageUrl != null && !coverImageUrl.isEmpty()) {
                    ImageLoaderHelper.getImageLoader(activity).displayImage(coverImageUrl, coverImage, imageLoadListener);
                }
            }
        });
    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi api) {

    }

    /**
     * Clears duration at once. After 500 ms it resets the icon and progress, so the seek bar is
     * disabled and the remaining time hidden because duration is 0.
     */
    @Override
    public void mediaPlayerDidStop(MediaPlayerApi api, MediaPlayerApi.Cause cause) {
        duration = 0;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playButton != null) {
                    playButton.setImageResource(R.drawable.button_play);
                }
                updateProgress(0);
            }
        }, 500);
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi api, int what, String extra) {

    }

    /**
     * Stores the duration on the main thread and redraws with the current position, which enables
     * the seek bar when the value is above 0.
     */
    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi api, final long duration) {
        this.mainHandler.post(new Runnable() {

            @Override
            public void run() {
                PlaybackPresenter.this.duration = duration;
                updateProgress(position);
            }
        });

    }

    /**
     * Time ticks are dropped while the user is dragging, so the bar does not jump under the
     * finger.
     */
    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi api, final long time) {
        this.mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (!seeking) {
                    position = time;
                    updateProgress(position);
                }
            }
        });

    }

    /**
     * Stops the service's playback only when it reports PLAYING; any other state is left as it is.
     */
    public void pauseIfPlaying() {
        if (isServiceBound()) {
            if (playListService.getState() == MediaPlayerApi.State.PLAYING) {
                playListService.stop();
            }
        }
    }


    /**
     * Keeps the last position dragged by the user and sends it to the service when the drag ends.
     */
    class SeekListener implements SeekBar.OnSeekBarChangeListener {


        final PlaybackPresenter presenter;
        int progress;


        SeekListener(PlaybackPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are handled, so the setProgress calls from updateProgress do not
            // feed back here.
            if (fromUser) {
                this.progress = progress;
                updateProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            presenter.seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            presenter.seeking = false;
            if (isMediaLoaded()) {
                // The seek runs on a new background thread instead of the UI thread.
                new Thread(new SeekTask(this)).start();
            }
        }

        class SeekTask implements Runnable {
            final SeekListener seekListener;

            SeekTask(SeekListener seekListener) {
                this.seekListener = seekListener;
            }

            @Override
            public void run() {
                seekListener.presenter.playListService.seek(seekListener.progress);
            }
        }

    }

    private void playNext() {
        if (isServiceBound()) {
            playListService.next();
        }
    }

    /**
     * Draws the seek bar and both labels from duration and the given position. For example,
     * duration 4000 and progress 100 gives an elapsed label in the short format and a remaining
     * label of 3900 in the long format, since 3900 is not below 3600. A duration of 0 disables the
     * bar and hides the remaining label.
     */
    final void updateProgress(long progress) {
        if (seekBar != null) {
            seekBar.setMax((int) duration);
            seekBar.setProgress((int) progress);
            if (duration > 0) {
                seekBar.setEnabled(true);
            } else {
                seekBar.setEnabled(false);
            }
        }
        if (elapsedText != null) {
            elapsedText.setText(StringUtils.formatTime((progress < 3600) ? shortTimeFormat : longTimeFormat, progress));
        }
        if (remainingText != null) {
            remainingText.setText("-"
                    + StringUtils.formatTime((duration - progress < 3600) ? shortTimeFormat : longTimeFormat, duration - progress));
            if (duration > 0) {
                remainingText.setVisibility(View.VISIBLE);
            } else {
                remainingText.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Shows the title parsed from the playlist until the service reports its own.
     */
    private void resetTitle() {
        titleText.setText(currentTitle);
    }

    @Override
    public void onConnectionFailed(Api controller, Exception e) {

    }

    /**
     * Takes a partial wake lock once, while the panel is in use; later calls do nothing until
     * releaseWakeLock clears it.
     */
    private void lock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ezmira:mediaplayer");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Stops and releases playback while the service reference is still held, then unbinds. The
     * service is stopped as well, because startPlaylist also started it with startService.
     */
    private void stopPlayback() {
        if (isServiceBound()) {
            playListService.stop();
        }
        if (isServiceBound()) {
            playListService.release(null);
        }
        // Checks the flag alone, so unbinding still happens while the binding is recorded even if
        // the reference is already gone.
        if (bound) {
            activity.unbindService(serviceConnection);
            bound = false;
            playListService = null;
        }
        Intent intent = new Intent(activity, MediaPlayListService.class);
        activity.stopService(intent);
        currentUrl = null;
    }

    /**
     * The wake lock is requested on every call. The ad configuration is fetched each time the
     * panel goes from hidden to visible.
     */
    public void showPanel() {
        lock();
        if (drawerLayout.getVisibility() != View.VISIBLE) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.setVisibility(View.VISIBLE);
                    loadAdConfig();
                    if(panelListener != null){
                        panelListener.onPanelVisibilityChanged(true);
                    }
                }
            });
        }
    }

    /**
     * The icon changes only when pause or resume reports success; in a state other than PLAYING or
     * PAUSED a tap changes nothing.
     */
    private void togglePlayPause() {
        if (isServiceBound()) {
            if (playListService.getState() == MediaPlayerApi.State.PLAYING) {
                if (playListService.pause()) {
                    playButton.setImageResource(R.drawable.button_play);
                }
            } else if (playListService.getState() == MediaPlayerApi.State.PAUSED) {
                if (playListService.resume()) {
                    playButton.setImageResource(R.drawable.button_pause);
                }
            } else {
                playListService.getState();
            }
        }
    }

    /**
     * Used only for Pigeon devices, where the value passed is the full playlist JSON text, not a
     * single media URL.
     */
    private void playMediaUrl(final String mediaUrl) {
        if (mediaUrl != null && isServiceBound()) {
            titleText.setText(currentTitle);
            playListService.setPlayer(player);
            playListService.playUrl(mediaUrl);
        }
    }
}
