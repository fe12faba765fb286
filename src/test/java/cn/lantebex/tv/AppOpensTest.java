package cn.lantebex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.widget.TextView;

import app.channel.ChannelService;
import app.channel.PayloadCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppOpensTest {

    @Test
    public void payloadRoundTripsOnlyUnderTheSameVersionKey() throws Exception {
        String text = "{\"cctv\":[{\"code\":\"c1\",\"name\":\"频道\"}]}";
        String sealed = PayloadCodec.encrypt(text, "placeholder1.0.0");
        assertEquals(text, PayloadCodec.decrypt(sealed, "placeholder1.0.0"));
        assertThrows(Exception.class, () -> PayloadCodec.decrypt(sealed, "placeholder2.0.0"));
    }

    @Test
    public void bothScreensOpenWithTheirViews() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.<TextView>findViewById(R.id.app_version_text));
        assertNotNull(main.<TextView>findViewById(R.id.support_ipv6_text));

        ChannelService.channels = ChannelService.parseChannelList(
                "{\"cctv\":[{\"code\":\"c1\",\"name\":\"One\",\"resources\":[{\"url\":\"http://127.0.0.1:1/a.m3u8\"}]}]}");
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
        assertNotNull(player.findViewById(R.id.video_view));
        assertNotNull(player.findViewById(R.id.channel_list_view));
        assertNotNull(player.channelListFragment.getView().findViewById(R.id.channel_menu_recyclerview));
        assertEquals("c1", player.currentChannel.getCode());
        player.finish();
    }
}
