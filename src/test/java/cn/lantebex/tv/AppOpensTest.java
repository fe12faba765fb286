/*
 * Smoke tests run under Robolectric. One checks that the payload codec only round-trips under the
 * same key text. The other opens the main screen, then fills ChannelService.channels and opens the
 * player to check that its views, fragment and first channel appear.
 */
package cn.lantebex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.widget.TextView;

import androidx.media3.common.Player;

import app.channel.ChannelService;
import app.channel.PayloadCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppOpensTest {

    @Test
    public void payloadRoundTripsOnlyUnderTheSameVersionKey() throws Exception {
        String text = "{\"cctv\":[{\"code\":\"c1\",\"name\":\"频道\"}]}";
        // The key text is a seed followed by a version, so a change of version gives a different
        // key.
        String sealed = PayloadCodec.encrypt(text, "placeholder1.0.0");
        assertEquals(text, PayloadCodec.decrypt(sealed, "placeholder1.0.0"));
        // Decrypting with another version's key must throw rather than return garbled text.
        assertThrows(Exception.class, () -> PayloadCodec.decrypt(sealed, "placeholder2.0.0"));
    }

    @Test
    public void bothScreensOpenWithTheirViews() {
        // setup() runs create, start and resume, so the views exist once it returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.<TextView>findViewById(R.id.app_version_text));
        assertNotNull(main.<TextView>findViewById(R.id.support_ipv6_text));

        // The static list is set before the player is built, because the player chooses its
        // channel during setup.
        ChannelService.channels = ChannelService.parseChannelList(
                "{\"cctv\":[{\"code\":\"c1\",\"name\":\"One\",\"resources\":[{\"url\":\"http://127.0.0.1:1/a.m3u8\"}]}]}");
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class).setup();
        VideoPlayerActivity player = controller.get();
        assertNotNull(player.findViewById(R.id.video_view));
        assertNotNull(player.findViewById(R.id.channel_list_view));
        assertNotNull(player.channelListFragment.getView().findViewById(R.id.channel_menu_recyclerview));
        // With no saved channel, the player starts on the first channel of the list.
        assertEquals("c1", player.currentChannel.getCode());
        controller.pause().stop().destroy();
        // The stall monitor's timer outlives the activity: an ended state keeps it quiet.
        player.playbackState = Player.STATE_ENDED;
    }
}
