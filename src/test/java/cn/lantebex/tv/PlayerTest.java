/*
 * Drives the video player activity under Robolectric against the stub service, checking start-up,
 * remote keys, touch gestures, source testing, play logs and lifecycle. Each test calls open(),
 * which loads the channel file unless the test already set a list, sets up the activity and lets
 * posted work run. close() destroys the activity and clears the codec and Glide state after each
 * test. Helpers read the lists' laid-out rows, pick playlist requests out of stub.hits and decrypt
 * logged bodies, so tests can compare reasons, codes and URLs.
 */
package cn.lantebex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.channel.ChannelService;
import app.channel.DownloadHelper;
import app.channel.PayloadCodec;

import cn.lantebex.tv.model.ChannelItem;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.umeng.commonsdk.UMConfigure;

import host.ServiceStub;
import host.Start;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

public class PlayerTest extends StubbedTest {

    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerActivity player;

    private VideoPlayerActivity open() throws Exception {
        // MainActivity, which opens the player, has set up the device id.
        UMConfigure.init(RuntimeEnvironment.getApplication(), "YOUR_UMENG_APP_KEY", "default", 1, "");
        // Keeps a list the test has already put in, such as one with a channel renamed, and reads
        // the file only when none is set.
        if (ChannelService.channels == null) {
            ChannelService.channels = channels();
        }
        controller = Robolectric.buildActivity(VideoPlayerActivity.class).setup();
        player = controller.get();
        // Gives posted work, such as the first play and list layout, time to run before the test
        // looks.
        run(100);
        return player;
    }

    private static List<ChannelItem> channels() throws Exception {
        // Read as UTF-8 because the channel and programme names are Chinese.
        return ChannelItem.parseChannel(new String(Files.readAllBytes(new File("stubs/data/channels.json").toPath()), "UTF-8"));
    }

    @After
    public void close() {
        if (controller != null) {
            // Destroying the activity releases the player and its timers before the next test
            // builds a new one.
            controller.pause().stop().destroy();
        }
        // Decoders that Start.registerDecoders adds for one test are cleared, so codec lookups in
        // later tests start empty. Glide's singleton is also torn down.
        MediaCodecUtil.clearDecoderInfoCache();
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        Glide.tearDown();
    }

    private void key(int code) throws InterruptedException {
        // Both the down and the up event are sent, as a remote does, then posted handlers are
        // given time to run.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        run(100);
    }

    private void hideLists() throws InterruptedException {
        player.hideChannelList();
        player.hideSourceList();
        run(100);
    }

    private boolean channelListShown() {
        return player.channelListFragment.isVisible();
    }

    private boolean sourceListShown() {
        return player.sourceListFragment.isVisible();
    }

    private String url() {
        return player.currentResource.getUrl();
    }

    private RecyclerView list(int recycler) {
        // Looks for the id in the channel fragment's view first and otherwise in the source
        // fragment's view, so each recycler id must belong to only one fragment.
        return (player.channelListFragment.getView().findViewById(recycler) != null
                ? player.channelListFragment.getView() : player.sourceListFragment.getView()).findViewById(recycler);
    }

    private List<String> texts(int recycler, int text) {
        RecyclerView list = list(recycler);
        List<String> out = new ArrayList<>();
        // Only rows that are laid out count as children, so this lists visible rows, not every
        // adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(text)).getText().toString());
        }
        return out;
    }

    private View row(int recycler, int position) {
        // Throws NullPointerException if that position is not laid out, since the holder lookup
        // then returns null.
        return list(recycler).findViewHolderForAdapterPosition(position).itemView;
    }

    private static int background(View view) {
        // Row backgrounds are plain ColorDrawables, so the cast gives the highlight colour. Any
        // other background throws ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** The first playlist request that the player (not the source test) made since from, with that Referer. */
    private ServiceStub.Hit played(int from, String referer) {
        for (ServiceStub.Hit hit : stub.hits.subList(from, stub.hits.size())) {
            // With a Referer given, any User-Agent is accepted, because a play that carries a
            // Referer also sends a Mozilla/ agent (see the cctv2 test). With none, Mozilla/ agents
            // are skipped, which leaves out the source test's probes.
            if (hit.url.endsWith("/live/a.m3u8") && java.util.Objects.equals(referer, hit.headers.getFirst("Referer"))
                    && (referer != null || !hit.headers.getFirst("User-Agent").startsWith("Mozilla/"))) {
                return hit;
            }
        }
        return null;
    }

    /** The play logs the stand-in got since the given count, decrypted. */
    private List<Map<String, Object>> logs(int from) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<ServiceStub.Hit> hits = stub.hits;
        for (ServiceStub.Hit hit : hits.subList(from, hits.size())) {
            if (hit.url.endsWith("/tvapp-service/channel/log")) {
                // A log body must not contain a brace, so it is never sent as plain JSON.
                assertFalse(hit.body.contains("{"));
                try {
                    // The key is the seed text plus 1.0.0, as under version 1.0.0. Gson reads into
                    // a plain Map, so numbers come back as Double.
                    out.add(new Gson().fromJson(PayloadCodec.decrypt(hit.body, new String(PayloadCodec.keySeed) + "1.0.0"), Map.class));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        return out;
    }

    @Test
    public void startPlaysTheSavedChannelAndSourceShowsItsInfoAndHidesTheList() throws Exception {
        // Registering decoders is what lets the info text end with the codec and size, here avc
        // 320x240.
        Start.registerDecoders();
        // The saved channel and its per-channel lastUrl:<code> entry decide what plays first.
        DownloadHelper.putPreference(RuntimeEnvironment.getApplication(), "lastChannel", "cctv5");
        DownloadHelper.putPreference(RuntimeEnvironment.getApplication(), "lastUrl:cctv5", "http://stream.example/live/a.m3u8");
        open();
        assertEquals("cctv5", player.currentChannel.getCode());
        assertEquals("http://stream.example/live/a.m3u8", url());
        assertEquals("http://stream.example/live/a.m3u8", player.currentChannel.getResources().get(0).getUrl());
        assertEquals("http://[2001:db8::5]/live/a.m3u8", player.currentChannel.getResources().get(1).getUrl());
        assertTrue(channelListShown());
        TextView info = player.findViewById(R.id.channel_info_text);
        assertTrue(waitFor(() -> info.getText().toString().endsWith("avc 320x240"), 10));
        // The info text has three lines: the channel name, the time range and title on now, then
        // the codec and video size.
        assertEquals("CCTV-5 体育\n00:00-23:59 体育新闻\navc 320x240", info.getText().toString());
        // The channel list shown at start hides by itself within a few seconds.
        waitFor(() -> !channelListShown(), 6);
        assertFalse(channelListShown());
    }

    @Test
    public void channelRowsShowNameOrCodeProgrammeLogoAndHighlightAndKeysMoveAndPlay() throws Exception {
        ChannelService.channels = channels();
        ((ChannelItem) ChannelService.channels.get(2)).setName(null);
        open();
        assertEquals(List.of("CCTV-1 综合", "CCTV-2 财经", "cctv3", "CCTV-5 体育"), texts(R.id.channel_menu_recyclerview, R.id.television_name));
        assertEquals(List.of("新闻联播", "经济半小时", "", "体育新闻"), texts(R.id.channel_menu_recyclerview, R.id.television_epg_title));
        // The highlighted row gets the opaque grey, and other rows stay transparent.
        assertEquals(Color.argb(240, 180, 180, 180), background(row(R.id.channel_menu_recyclerview, 0)));
        assertEquals(Color.TRANSPARENT, background(row(R.id.channel_menu_recyclerview, 1)));
        ImageView logo = row(R.id.channel_menu_recyclerview, 0).findViewById(R.id.television_logo);
        // The logo is fetched from the stub, so both a drawable and a request for /logo/cctv1.png
        // are needed.
        assertTrue(waitFor(() -> logo.getDrawable() != null && stub.last("/logo/cctv1.png") != null, 5));
        // The guide of the highlighted channel starts at the programme on now: past, now, next.
        assertEquals(List.of("01-01 00:00  开播典礼", "01-01 00:00  新闻联播", "12-31 23:59  新年倒计时"), texts(R.id.channel_epg_recyclerview, R.id.epg_title));
        TextView now = row(R.id.channel_epg_recyclerview, 1).findViewById(R.id.epg_title);
        // Guide rows are coloured by state: past grey cfcfcf, now blue 40c4ff, next white.
        assertEquals(0xff40c4ff, now.getCurrentTextColor());
        assertEquals(0xffcfcfcf, ((TextView) row(R.id.channel_epg_recyclerview, 0).findViewById(R.id.epg_title)).getCurrentTextColor());
        assertEquals(0xffffffff, ((TextView) row(R.id.channel_epg_recyclerview, 2).findViewById(R.id.epg_title)).getCurrentTextColor());

        // UP from row 0 wraps to the last row, 3, and DOWN from 3 wraps back to 0.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(3, player.channelListFragment.currentIndex);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, player.channelListFragment.currentIndex);
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(Color.argb(240, 180, 180, 180), background(row(R.id.channel_menu_recyclerview, 3)));
        assertEquals(List.of("01-01 00:00  体育新闻", "12-31 23:59  赛事直播"), texts(R.id.channel_epg_recyclerview, R.id.epg_title));
        // Moving the highlight only changes the guide shown. The playing channel stays cctv1 until
        // CENTER.
        assertEquals("cctv1", player.currentChannel.getCode());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("cctv5", player.currentChannel.getCode());
        assertEquals("http://[2001:db8::5]/live/a.m3u8", url());
        // Playing a channel from the list saves its code as lastChannel.
        assertEquals("cctv5", DownloadHelper.getPreference(player, "lastChannel", null));

        // CENTER on a hidden list opens it again. A click on a row plays that row's channel.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(channelListShown());
        row(R.id.channel_menu_recyclerview, 1).performClick();
        assertEquals("cctv2", player.currentChannel.getCode());
    }

    @Test
    public void upAndDownZapWithTheListsHiddenAndWrap() throws Exception {
        open();
        hideLists();
        // With the lists hidden, UP plays the previous channel and wraps from the first, cctv1, to
        // the last, cctv5. The choice is saved. DOWN plays the next channel.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("cctv5", player.currentChannel.getCode());
        assertEquals("cctv5", DownloadHelper.getPreference(player, "lastChannel", null));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("cctv1", player.currentChannel.getCode());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("cctv2", player.currentChannel.getCode());
        assertFalse(channelListShown());
    }

    @Test
    public void sourceListShowsRowsMovesPlaysAndRightWithListsHiddenPlaysTheNext() throws Exception {
        open();
        hideLists();
        // With the lists hidden, LEFT opens the source list, with the playing source's row in red.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(sourceListShown());
        assertEquals(List.of("源1", "源2", "源3"), texts(R.id.source_list_recyclerview, R.id.source_item_name));
        // The header shows the channel name, four spaces, then the time range and title on now.
        assertEquals("CCTV-1 综合    00:00-23:59 新闻联播", ((TextView) player.findViewById(R.id.now_play_url)).getText().toString());
        assertEquals(Color.argb(250, 240, 50, 50), background(row(R.id.source_list_recyclerview, 0)));
        // Inside the list, LEFT moves the selection up and wraps from 0 to 2. RIGHT moves down, so
        // two presses go 2, 0, 1. Moving the selection does not change what plays.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(2, player.sourceListFragment.selectedSourceIndex);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, player.sourceListFragment.selectedSourceIndex);
        assertEquals("http://stream.example/live/a.m3u8", url());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // CENTER plays the selected source, saves it under lastUrl:cctv1 and closes the list.
        assertEquals("http://[2001:db8::1]/live/a.m3u8", url());
        assertEquals(url(), DownloadHelper.getPreference(player, "lastUrl:cctv1", null));
        assertFalse(sourceListShown());

        // With the lists hidden, RIGHT plays the next source, here index 2. MENU opens the source
        // list.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("http://stream.example/missing/b.m3u8", url());
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(sourceListShown());
    }

    @Test
    public void sourcesAreTestedThreeSecondsAfterTheyShow() throws Exception {
        open();
        hideLists();
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        int before = stub.hits.size();
        // At 2.5 s no probe of the failing source has been sent, so testing waits about three
        // seconds after the list shows.
        run(2500);
        assertNull(stub.last("/missing/b.m3u8"));
        // Each tested row gets its delay in ms appended, and every source is requested at least
        // once.
        assertTrue(waitFor(() -> texts(R.id.source_list_recyclerview, R.id.source_item_name).get(2).matches("源3 \\d+ms"), 5));
        assertTrue(texts(R.id.source_list_recyclerview, R.id.source_item_name).get(0).matches("源1 \\d+ms"));
        assertTrue(stub.hits.size() >= before + 3);
        // A test result replaces the red mark of the playing row: reachable rows turn green, and
        // the failing one turns dim red and is marked inactive.
        assertEquals(Color.argb(250, 50, 240, 50), background(row(R.id.source_list_recyclerview, 0)));
        assertEquals(Color.argb(110, 160, 40, 40), background(row(R.id.source_list_recyclerview, 2)));
        assertFalse(player.currentChannel.getResources().get(2).isActive());
    }

    @Test
    public void mediaExampleUrlsPlayTheDecodedUrlWithRefererAndEmptyUrlsToast() throws Exception {
        open();
        hideLists();
        // The cctv2 source has its stream URL and Referer in its query. The playlist must be
        // fetched from the decoded stream URL with that Referer and a Mozilla/ User-Agent.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("cctv2", player.currentChannel.getCode());
        assertTrue(waitFor(() -> played(0, "http://ref.example/cctv2") != null, 5));
        assertEquals("http://stream.example/live/a.m3u8", played(0, "http://ref.example/cctv2").url);
        assertTrue(played(0, "http://ref.example/cctv2").headers.getFirst("User-Agent").startsWith("Mozilla/"));

        // An empty URL is not played: playUrl returns false and a toast says the address is
        // invalid.
        assertFalse(player.playUrl(""));
        assertEquals("无效地址", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerErrorLogsErrorAndStallsLogAbortThenTheNextSourcePlays() throws Exception {
        open();
        hideLists();
        int from = stub.hits.size();
        // The first LEFT opens the list at index 0, and the second wraps to 2, the source that
        // fails with an HTTP error.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("http://stream.example/missing/b.m3u8", url());
        // After the failure the player moves on to the next source and wraps to index 0.
        assertTrue(waitFor(() -> !url().contains("missing"), 10));
        assertEquals("http://stream.example/live/a.m3u8", url());
        assertTrue(waitFor(() -> logs(from).stream().anyMatch(log -> "ERROR".equals(log.get("reason"))), 3));
        Map<String, Object> log = logs(from).stream().filter(entry -> "ERROR".equals(entry.get("reason"))).findFirst().get();
        assertEquals("cctv1", log.get("code"));
        assertEquals("http://stream.example/missing/b.m3u8", log.get("url"));
        assertEquals("ERROR", log.get("reason"));
        // The ERROR log names the channel and the failed URL, has a desc that starts with the
        // ExoPlayer error code name, and has a positive duration.
        assertTrue(log.get("desc").toString().startsWith("ERROR_CODE_IO_BAD_HTTP_STATUS:"));
        assertTrue((Double) log.get("duration") > 0);

        // Once the stream has ended, the state is forced to buffering. The stall monitor then logs
        // ABORT with BufferingTimeout:3 and plays the next source, index 1.
        assertTrue(waitFor(() -> player.player.getPlaybackState() == Player.STATE_ENDED, 10));
        int stalled = stub.hits.size();
        player.playbackState = Player.STATE_BUFFERING;
        assertTrue(waitFor(() -> !logs(stalled).isEmpty(), 25));
        assertEquals("ABORT", logs(stalled).get(0).get("reason"));
        assertEquals("BufferingTimeout:3", logs(stalled).get(0).get("desc"));
        assertEquals("http://[2001:db8::1]/live/a.m3u8", url());
    }

    @Test
    public void leavingAReadySourceLogsOkAndA403StopsFurtherLogs() throws Exception {
        open();
        hideLists();
        assertTrue(waitFor(() -> player.playbackState == Player.STATE_READY, 10));
        int from = stub.hits.size();
        // Leaving a source that reached READY logs OK for the channel being left, with no desc
        // key.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(waitFor(() -> !logs(from).isEmpty(), 3));
        Map<String, Object> log = logs(from).get(0);
        assertEquals("cctv1", log.get("code"));
        assertEquals("http://stream.example/live/a.m3u8", log.get("url"));
        assertEquals("OK", log.get("reason"));
        assertFalse(log.containsKey("desc"));

        // After the stub answers a log with 403, uploading is switched off, and a later failure
        // report sends no log.
        stub.logAnswer = "403";
        assertTrue(waitFor(() -> player.playbackState == Player.STATE_READY, 10));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(waitFor(() -> !ChannelService.uploadEnabled, 3));
        int refused = stub.hits.size();
        player.reportAndPlayNextSource("ERROR", "test");
        run(500);
        assertTrue(logs(refused).isEmpty());
    }

    private void touch(String kind) throws InterruptedException {
        // Start.touch sends the named gesture to the video view.
        Start.touch(player.findViewById(R.id.video_view), kind);
        run(100);
    }

    @Test
    public void touchSwipesShowSourcesOrPlayTheNextAndTapsToggle() throws Exception {
        open();
        hideLists();
        // A vertical swipe opens the source list. A tap closes a shown list, or opens the channel
        // list if none is shown. A horizontal swipe plays the next source.
        touch("VSWIPE");
        assertTrue(sourceListShown());
        touch("TAP");
        assertFalse(sourceListShown());
        touch("TAP");
        assertTrue(channelListShown());
        touch("TAP");
        assertFalse(channelListShown());
        touch("HSWIPE");
        assertEquals("http://[2001:db8::1]/live/a.m3u8", url());
    }

    @Test
    public void backClosesAShownListFirstThenToastsThenExitsOnASecondPress() throws Exception {
        open();
        // Moving in the channel list is no back press.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // BACK first closes a shown list, the channel list and then the source list, without any
        // toast.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(channelListShown());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(sourceListShown());
        assertNull(ShadowToast.getLatestToast());
        // With nothing shown, the first BACK only shows the press-again toast, and the second one
        // finishes the activity.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("再按一次退出"));
        assertFalse(player.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
    }

    @Test
    public void pauseLogsAndPausesAndResumeReplaysTheSource() throws Exception {
        open();
        assertTrue(waitFor(() -> player.playbackState == Player.STATE_READY, 10));
        int from = stub.hits.size();
        // Pausing the activity stops playback and logs the source as OK.
        controller.pause();
        assertFalse(player.player.getPlayWhenReady());
        assertTrue(waitFor(() -> !logs(from).isEmpty(), 3));
        assertEquals("OK", logs(from).get(0).get("reason"));
        int resumed = stub.hits.size();
        // Resuming turns playback back on and fetches the playlist again, with no Referer and a
        // non-Mozilla agent, so the probe filter in played() skips nothing that belongs to the
        // player.
        controller.resume();
        assertTrue(player.player.getPlayWhenReady());
        assertTrue(waitFor(() -> played(resumed, null) != null, 5));
    }

    @Test
    public void leavingWithinFiveSecondsCommitsNoHideAndDestroyStopsTheStallMonitor() throws Exception {
        open();
        controller.pause().stop();
        // The activity stays stopped past the five-second hide of the channel list before it is
        // destroyed.
        run(5500);
        controller.destroy();
        controller = null;
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so this shows
        // destroy stopped the stall monitor.
        assertThrows(IllegalStateException.class, () -> player.stallTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void withoutChannelDataTheArrowKeysChangeNothing() throws Exception {
        // Builds the player directly without open(), so none of its channel setup runs. The arrow
        // keys must then leave currentChannel null.
        controller = Robolectric.buildActivity(VideoPlayerActivity.class).setup();
        player = controller.get();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertNull(player.currentChannel);
    }
}
