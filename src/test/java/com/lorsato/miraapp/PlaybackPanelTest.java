package com.lorsato.miraapp;

import static com.teltetix.androidkit.mitenor.DeviceFinderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorsato.miraapp.media.MediaPlayListService;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.VideoMediaItem;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import app.controller.MiteNorManager;
import java.util.ArrayList;

import app.hotspot.MediaItemAdapter;
import app.ixralor.AppPreferences;
import cloud.CloudStandIn;
import player2.CastPlaylistPlayer;
import player2.CastPlaylistPlayerTest;
import standin.StandInReceiver;

/** A web page's playlist cast from the main screen, and the now-playing panel that controls it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackPanelTest {
    /**
     * Three video items titled One, Two and Three. Their index fields run from 1 to 3 while
     * start_index is 0, and start waits for title One, so start_index counts from the first item.
     */
    private static final String PLAYLIST = "{\"playlist\":["
            + "{\"src\":\"one.mp4\",\"page\":\"http://localhost/one\",\"title\":\"One\",\"image\":\"\",\"type\":\"video\",\"index\":\"1\"},"
            + "{\"src\":\"two.mp4\",\"page\":\"http://localhost/two\",\"title\":\"Two\",\"image\":\"\",\"type\":\"video\",\"index\":\"2\"},"
            + "{\"src\":\"three.mp4\",\"page\":\"http://localhost/three\",\"title\":\"Three\",\"image\":\"\",\"type\":\"video\",\"index\":\"3\"}"
            + "],\"start_index\":0}";
    /**
     * Robolectric's application, used for preferences, intents and shadow lookups in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by start, so tests that never call it leave this null, which is why tearDown checks
     * before stopping it.
     */
    private StandInReceiver receiver;
    /**
     * Like receiver, set only by start and null otherwise.
     */
    private CloudStandIn cloud;
    /**
     * The started service whose binder start registers for bindService, so the activity binds to
     * this very instance.
     */
    private MediaPlayListService service;
    private MainActivity activity;

    @After
    public void tearDown() {
        // Runs for every test, including those that never set receiver or cloud.
        CastPlaylistPlayerTest.reset();
        if (receiver != null) {
            receiver.stop();
        }
        if (cloud != null) {
            cloud.stop();
        }
    }

    /** The main screen with the stand-in receiver selected, its ads from the cloud stand-in, and the playback service bindable. */
    private void start(String name, boolean playsPlaylists, int itemLength) throws Exception {
        cloud = new CloudStandIn(0);
        AppPreferences.setStageSite(cloud.getUrl(), app);
        // itemLength is the length each item runs; with 100 here the first test expects the seek
        // bar's max to be 100.
        receiver = CastPlaylistPlayerTest.receiver(name, playsPlaylists, itemLength, 200);
        // The receiver becomes the selected device before any activity exists, so the activity
        // casts to it.
        CastPlaylistPlayerTest.select(receiver, name, playsPlaylists);
        // The service is created and started by hand with the foreground action, not through the
        // activity.
        service = Robolectric.buildService(MediaPlayListService.class,
                new Intent(app, MediaPlayListService.class).setAction("action_foreground")).create().startCommand(0, 1).get();
        // Keeps Robolectric from calling onServiceDisconnected when the activity unbinds, so
        // closing the panel does not also report a disconnect.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Any bindService for this component gets the binder of the service built above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayListService.class), service.onBind(null));
        // Built only after the binding is registered, so a bind made during setup finds the
        // service.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.handleMedia(PLAYLIST);
        // Every test that calls start begins with the receiver playing the first item and the
        // panel titled One.
        waitFor(() -> "PLAYING".equals(receiver.getMediaState()) && "One".equals(text(R.id.title_text)));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Resource id the play button's current drawable came from, which tells the play icon from the
     * pause icon.
     */
    private int icon() {
        return shadowOf(((ImageButton) activity.findViewById(R.id.play_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aPlaylistIsCastToTheReceiverAndPlaysInTheForegroundUntilStopped() throws Exception {
        start("Cast Rx", true, 100);
        View panel = activity.findViewById(R.id.drawer_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Expects a recorded startService call carrying the foreground action, and a foreground
        // notification whose tap opens MainActivity.
        assertEquals("action_foreground", shadowOf(app).getNextStartedService().getAction());
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName());

        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        // The elapsed text must match the progress, so progress 3 must read 00:03. The fixed 00:0
        // prefix matches only single-digit progress, so this must hold before progress reaches 10.
        waitFor(() -> seekBar.getProgress() >= 1 && text(R.id.elapsed_text).equals("00:0" + seekBar.getProgress()));
        assertEquals(100, seekBar.getMax());
        // One child in the ad container counts as the ad being shown, while the separate ad image
        // view stays invisible.
        waitFor(() -> ((RelativeLayout) activity.findViewById(R.id.ad_container)).getChildCount() == 1);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ad_image).getVisibility());

        activity.findViewById(R.id.stop_button).performClick();
        // Stop must reach the receiver and hide the panel entirely, GONE rather than INVISIBLE.
        waitFor(() -> "STOPPED".equals(receiver.getMediaState()) && panel.getVisibility() == View.GONE);
        // A stop the service reports after the panel closed finds the panel unbound.
        service.onStop();
    }

    @Test
    public void aRecycledPlaylistRowOfAnItemWithoutCoverShowsThePlaceholder() {
        ArrayList<MediaItem> items = new ArrayList<>();
        items.add(new VideoMediaItem("one.mp4", "http://localhost/one", "One", "1", null, null, null));
        items.add(new VideoMediaItem("two.mp4", "http://localhost/two", "Two", "2", null, null, null));
        MediaItemAdapter adapter = new MediaItemAdapter(app, items);
        ListView list = new ListView(app);
        // Row 0 is built fresh; its cover is then painted red to stand for an image left over from
        // an earlier item.
        View row = adapter.getView(0, null, list);
        ImageView cover = row.findViewById(R.id.imageCover);
        Drawable earlierCover = new ColorDrawable(Color.RED);
        cover.setImageDrawable(earlierCover);
        // Passing the old row back as convertView must reuse it, so the adapter has to replace the
        // red drawable instead of keeping it.
        assertSame(row, adapter.getView(1, row, list));
        assertNotSame(earlierCover, cover.getDrawable());
        // The placeholder is a bitmap drawable, which the leftover ColorDrawable is not.
        assertTrue(cover.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void thePanelControlsReachTheReceiver() throws Exception {
        start("Panel Rx", true, 100);
        ImageButton play = activity.findViewById(R.id.play_button);
        // The service must report PLAYING before the first tap, so that tap pauses rather than
        // plays.
        waitFor(() -> service.getState() == MediaPlayerApi.State.PLAYING);
        play.performClick();
        waitFor(() -> "PAUSED".equals(receiver.getMediaState()) && service.getState() == MediaPlayerApi.State.PAUSED);
        // While paused the button shows the play icon, while playing the pause icon.
        assertEquals(R.drawable.button_play, icon());
        play.performClick();
        waitFor(() -> "PLAYING".equals(receiver.getMediaState()));
        assertEquals(R.drawable.button_pause, icon());

        // Forward moves from item 0 to item 1, checked on the receiver and in the panel title.
        activity.findViewById(R.id.forward_button).performClick();
        waitFor(() -> receiver.getPlaylistIndex() == 1 && "Two".equals(text(R.id.title_text)));
        ListView playlist = activity.findViewById(R.id.playlist_listview);
        // Tapping row 2 (position and id both 2) jumps straight to the third item.
        playlist.performItemClick(playlist.getAdapter().getView(2, null, playlist), 2, 2);
        waitFor(() -> receiver.getPlaylistIndex() == 2 && "Three".equals(text(R.id.title_text)));
        activity.findViewById(R.id.back_button).performClick();
        // Back from item 2 returns to item 1; here the title is read from the receiver rather than
        // from the panel.
        waitFor(() -> receiver.getPlaylistIndex() == 1 && "Two".equals(receiver.getMediaTitle()));

        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        // The listener is driven in the order a drag produces: start tracking, a change with
        // fromUser true, stop tracking.
        SeekBar.OnSeekBarChangeListener seeker = shadowOf(seekBar).getOnSeekBarChangeListener();
        seeker.onStartTrackingTouch(seekBar);
        seeker.onProgressChanged(seekBar, 60, true);
        seeker.onStopTrackingTouch(seekBar);
        // At least 60 rather than exactly 60, because playback keeps moving after the seek.
        waitFor(() -> receiver.getMediaPosition() >= 60);

        activity.findViewById(R.id.up_button).performClick();
        // Each tap moves the volume by one from 50: up gives 51, down returns to 50.
        waitFor(() -> receiver.getVolume() == 51);
        activity.findViewById(R.id.down_button).performClick();
        waitFor(() -> receiver.getVolume() == 50);

        // Back closes the panel without finishing the activity, and the receiver keeps playing.
        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.drawer_layout).getVisibility() == View.GONE);
        assertFalse(activity.isFinishing());
        assertEquals("PLAYING", receiver.getMediaState());
    }

    @Test
    public void aListThatThePhoneWalksClosesThePanelAtItsEnd() throws Exception {
        // With playsPlaylists false the phone moves from item to item. With itemLength 2 the three
        // items end soon, after which the panel must close and the receiver report STOPPED.
        start("Walked Rx", false, 2);
        waitFor(() -> activity.findViewById(R.id.drawer_layout).getVisibility() == View.GONE);
        assertEquals("STOPPED", receiver.getMediaState());
    }

    @Test
    public void destroyingThePlaybackServiceLetsGoOfItsWakeLock() {
        CastPlaylistPlayerTest.reset();
        // Created but never started, unlike the service in start.
        ServiceController<MediaPlayListService> controller = Robolectric.buildService(MediaPlayListService.class).create();
        controller.get().setPlayer(new CastPlaylistPlayer(app, MiteNorManager.getInstance().getDeviceInfo(), null));
        // After create and setPlayer the newest wake lock must be held, and destroy must release
        // it.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        controller.destroy();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void withTheDemoDeviceTheItemsPageOpensOnThePhone() {
        CastPlaylistPlayerTest.reset();
        AppPreferences.setStageSite("http://127.0.0.1:9/", app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.handleMedia(PLAYLIST);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://localhost/one"), opened.getData());
    }
}
