/*
 * Drives MainActivity through Robolectric against a ServiceStub whose fields (ipv6, answer) each
 * test sets before opening the activity. open() builds the activity, hooks a text history onto the
 * version view and runs it to visible. The test then steps the main looper with waitFor and run
 * from StubbedTest and checks several things: view text and colour, the intent the activity
 * started, the request headers the stub recorded, and the static ChannelService.channels. Tests
 * that end with the app calling System.exit wait on the inherited exits list, which the test
 * security manager fills instead of stopping the JVM.
 */
package cn.lantebex.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.TextView;

import app.channel.ChannelService;

import cn.lantebex.tv.model.ChannelItem;

import com.umeng.commonsdk.UMConfigure;

import host.ServiceStub;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SplashTest extends StubbedTest {

    private ActivityController<MainActivity> controller;
    private List<String> versionTexts;

    /**
     * The history is attached after create() but before start(), so every text set from start
     * onward is recorded and texts set during create are not. Each call replaces controller, so
     * text() and waitForStart() always act on the newest activity.
     */
    private MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        versionTexts = history(controller.get().findViewById(R.id.app_version_text));
        controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    private TextView text(int id) {
        return controller.get().findViewById(id);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a later call sees only the next
     * start; if nothing started within 15 seconds it gives null.
     */
    private Intent waitForStart() throws InterruptedException {
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null, 15);
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void splashShowsVersionIdAndTheIpv6LineInItsThreeForms() throws Exception {
        String[][] forms = {{"", "您的网络已支持IPV6       127.0.0.1", "" + Color.GREEN},
                {"maybe", "您的网络可能支持IPV6，请手动检查确认", "" + Color.YELLOW},
                {"none", "您的网络不支持IPV6，开启IPV6体验更佳！", "" + Color.RED}};
        for (String[] form : forms) {
            stub.ipv6 = form[0];
            MainActivity main = open();
            // Waits until the line no longer shows the in-progress prefix, so the checks below see
            // the final text.
            waitFor(() -> !text(R.id.support_ipv6_text).getText().toString().startsWith("正在检测"), 10);
            assertEquals(form[1], text(R.id.support_ipv6_text).getText().toString());
            assertEquals(Integer.parseInt(form[2]), text(R.id.support_ipv6_text).getCurrentTextColor());
            assertEquals("当前版本：v1.0.0   id:" + UMConfigure.getUMIDString(main), text(R.id.app_version_text).getText().toString());
            // The activity is destroyed before the next row so every form starts from a fresh
            // splash; the stub fields set in the loop stay in place.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void missingDeviceIdIsRetriedOnceAfterTwoSecondsThenShownInRed() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        // The preferences are cleared after create() but before start(). The assertions below rely
        // on this leaving no device id, since the version line then stays empty at first.
        controller.get().getSharedPreferences("umeng_stub", 0).edit().clear().commit();
        controller.start().postCreate(null).resume().visible();
        waitFor(() -> !text(R.id.support_ipv6_text).getText().toString().startsWith("正在检测"), 10);
        assertEquals("", text(R.id.app_version_text).getText().toString());
        // Four seconds covers the two-second retry named in the test, after which the red
        // no-device text appears.
        waitFor(() -> text(R.id.app_version_text).length() > 0, 4);
        assertTrue(text(R.id.app_version_text).getText().toString().startsWith("当前版本：v1.0.0   未获取到设备信息"));
        assertEquals(Color.RED, text(R.id.app_version_text).getCurrentTextColor());
        // Without a device id no channel request is made at all.
        assertNull(stub.last("/tvapp-service/channel"));
    }

    @Test
    public void fetchSendsCommonHeadersDecryptsCachesAndOpensThePlayer() throws Exception {
        MainActivity main = open();
        Intent intent = waitForStart();
        // The player is not opened until at least 800 ms after main.startTime.
        assertTrue(System.currentTimeMillis() - main.startTime >= 800);
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        ServiceStub.Hit hit = stub.last("/tvapp-service/channel");
        String id = UMConfigure.getUMIDString(main);
        assertEquals("1.0.0", hit.headers.getFirst("TVAPP-VERSION"));
        assertEquals(id, hit.headers.getFirst("TVAPP-ID"));
        assertEquals("default", hit.headers.getFirst("APP-CHANNEL"));
        // TVAPP-FLAG is 0 on this first start, when no list has been cached yet; the second start
        // below expects 1.
        assertEquals("0", hit.headers.getFirst("TVAPP-FLAG"));
        assertEquals("1", hit.headers.getFirst("TVAPP-UPGRADE-FLAG"));
        assertTrue(hit.headers.getFirst("User-Agent").endsWith(" tvapp/1.0.0-" + id + "-default"));
        // channels is static and reset to null before each test, so this is the list this run
        // decoded.
        List<ChannelItem> channels = ChannelService.channels;
        assertEquals(4, channels.size());
        assertEquals("CCTV-1 综合", channels.get(0).getName());
        // The second source of the first channel is the bracketed IPv6 address, kept because the
        // look-up answered with an address.
        assertEquals("http://[2001:db8::1]/live/a.m3u8", channels.get(0).getResources().get(1).getUrl());
        controller.pause().stop().destroy();

        // The second start has a cached list: TVAPP-FLAG 1; without IPv6 the bracketed sources go.
        stub.ipv6 = "none";
        open();
        waitForStart();
        assertEquals("1", stub.last("/tvapp-service/channel").headers.getFirst("TVAPP-FLAG"));
        channels = ChannelService.channels;
        // After the filtering the first channel keeps 2 sources, and the fourth keeps 1.
        assertEquals(2, channels.get(0).getResources().size());
        assertFalse(channels.get(0).getResources().get(1).getUrl().contains("["));
        assertEquals(1, channels.get(3).getResources().size());
    }

    @Test
    public void failedFetchUsesTheCacheElseShowsTheRedNoListText() throws Exception {
        // Any non-empty answer makes the stub reply with that number as the status and a JSON
        // error body, so the fetch fails with 500.
        stub.answer = "500";
        open();
        waitFor(() -> text(R.id.app_version_text).getCurrentTextColor() == Color.RED, 10);
        assertEquals("没有获取到直播源，请稍后再试！", text(R.id.app_version_text).getText().toString());
        controller.pause().stop().destroy();

        // Preferences are shared by the application, so the destroyed activity can still write
        // them. Storing channels.json under channel_list_str gives the next start a cached list
        // while the stub keeps failing with 500.
        controller.get().getSharedPreferences("channel_prefs", 0).edit()
                .putString("channel_list_str", new String(Files.readAllBytes(new File("stubs/data/channels.json").toPath()), "UTF-8")).commit();
        open();
        assertNotNull(waitForStart());
        // cctv1 comes from the cached file, which shows the list was read from the preferences.
        assertEquals("cctv1", ((ChannelItem) ChannelService.channels.get(0)).getCode());
    }

    @Test
    public void forcedUpgradeDownloadsWithProgressAndStartsTheInstaller() throws Exception {
        // 409 is the forced-upgrade answer; its JSON body carries latestUrl pointing at the
        // package to download.
        stub.answer = "409";
        MainActivity main = open();
        // An exit code recorded here means the app called System.exit after handing off the
        // installer.
        assertTrue(waitFor(() -> !exits.isEmpty(), 30));
        // Lets looper work that is still posted finish, so the install intent has been started
        // before it is read.
        run(100);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("cn.lantebex.tv.fileProvider", install.getData().getAuthority());
        String name = install.getData().getLastPathSegment();
        // The installed file is found in filesDir under the content URI's last segment and must
        // match the served package byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/tvapp.apk").toPath()), Files.readAllBytes(new File(main.getFilesDir(), name).toPath()));
        assertTrue(versionTexts.contains("发现新版本"));
        assertTrue(versionTexts.contains("发现新版本\n 请耐心等待，开始下载：http://tv.example/tvapp.apk 进度：100%"));
    }

    @Test
    public void failedOrForeignUpgradeShowsTheManualAddressAndIsNotInstalled() throws Exception {
        // A new stub over an empty temporary folder answers the package URL with 404, so the
        // download fails. stop() clears the proxy properties and start() sets them again for the
        // new port.
        File data = Files.createTempDirectory("tv").toFile();
        stub.stop();
        stub = new ServiceStub(data).start();
        stub.answer = "409";
        open();
        assertTrue(waitFor(() -> !exits.isEmpty(), 30));
        assertTrue(versionTexts.contains("下载失败，请手动下载安装，地址：http://tv.example/tvapp.apk"));
        controller.pause().stop().destroy();

        // A package that the app's key did not sign is downloaded but not offered for install.
        Files.write(new File(data, "tvapp.apk").toPath(), "unsigned".getBytes());
        // Clearing exits makes the next wait see only this second run's exit.
        exits.clear();
        MainActivity main = open();
        assertTrue(waitFor(() -> !exits.isEmpty(), 30));
        assertTrue(versionTexts.contains("发现新版本\n 请耐心等待，开始下载：http://tv.example/tvapp.apk 进度：100%"));
        assertTrue(versionTexts.contains("下载失败，请手动下载安装，地址：http://tv.example/tvapp.apk"));
        // The unsigned package downloads fully (100%) but no install intent follows.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void offeredUpgradeTakesBackWithinFiveSecondsElseFetchesAgain() throws Exception {
        // The stub sends 406 only when the request carries TVAPP-UPGRADE-FLAG 1; otherwise it
        // serves the list.
        stub.answer = "406";
        MainActivity main = open();
        waitFor(() -> versionTexts.contains("发现新版本\n 5秒内按1次【返回键】立即升级"), 10);
        assertEquals(Color.GREEN, text(R.id.app_version_text).getCurrentTextColor());
        // Back pressed inside the five-second window accepts the upgrade, which ends in the
        // installer intent and an exit.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(waitFor(() -> !exits.isEmpty(), 30));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        controller.pause().stop().destroy();

        // This second start is expected to send TVAPP-UPGRADE-FLAG 0, so the stub skips the 406
        // and serves the four-channel list.
        open();
        Intent intent = waitForStart();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("0", stub.last("/tvapp-service/channel").headers.getFirst("TVAPP-UPGRADE-FLAG"));
        assertEquals(4, ChannelService.channels.size());
    }

    @Test
    public void refusedShowsTheMessageInRedThenExits() throws Exception {
        stub.answer = "401";
        open();
        waitFor(() -> versionTexts.contains("此设备未获授权"), 10);
        assertEquals(Color.RED, text(R.id.app_version_text).getCurrentTextColor());
        // The app has not exited yet while the refusal text is shown; the exit follows within 30
        // seconds.
        assertTrue(exits.isEmpty());
        assertTrue(waitFor(() -> !exits.isEmpty(), 30));
    }

    @Test
    public void backToastsFirstAndExitsOnASecondPressWithinOneSecond() throws Exception {
        MainActivity main = open();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("再按一次退出"));
        assertFalse(main.isFinishing());
        // 1200 ms is more than one second, so the second press counts as a new first press and
        // does not finish the activity; the third press, 300 ms later, does.
        run(1200);
        main.dispatchKeyEvent(back);
        assertFalse(main.isFinishing());
        run(300);
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }
}
