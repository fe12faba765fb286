/*
 * Unit checks for the channel rules, run under Robolectric. Guide times are built relative to the
 * clock with minute(), so the past, now and next cases hold whenever the tests run. Entries are
 * made from JSON with Gson, the same way the service's data arrives.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.player.ChannelListFragment;
import app.player.SourceListFragment;

import cn.lantebex.tv.model.ChannelItem;
import cn.lantebex.tv.model.EpgInfo;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * EpgInfo has only getters, so the entry is written as a JSON map and read back with Gson,
     * which sets the start, stop and title fields by name.
     */
    private static EpgInfo epg(String start, String stop, String title) {
        Map<String, String> json = new java.util.HashMap<>();
        json.put("start", start);
        json.put("stop", stop);
        json.put("title", title);
        return new Gson().fromJson(new Gson().toJson(json), EpgInfo.class);
    }

    /** The minute that is minutes from now, as the guide writes it (yyyyMMddHHmm00). */
    private static String minute(int minutes) {
        // Uses the default time zone, as the rule under test reads the clock. Example: at
        // 14:07:42, minute(-30) gives the date followed by 133700.
        return new SimpleDateFormat("yyyyMMddHHmm", Locale.CHINA).format(new Date(System.currentTimeMillis() + minutes * 60_000L)) + "00";
    }

    @Test
    public void programmeStateIsPastNowOrNextByTheCurrentMinute() {
        // A programme whose stop is the current minute already counts as past (-1). One that
        // starts this minute is on now (0). One that starts a minute later is next (1). A missing
        // start or stop gives -1.
        assertEquals(-1, ChannelService.getProgramState(epg(minute(-90), minute(-30), "past")));
        assertEquals(-1, ChannelService.getProgramState(epg(minute(-30), minute(0), "ends now")));
        assertEquals(0, ChannelService.getProgramState(epg(minute(0), minute(30), "starts now")));
        assertEquals(1, ChannelService.getProgramState(epg(minute(1), minute(30), "next")));
        assertEquals(-1, ChannelService.getProgramState(epg(null, minute(30), "no start")));
        assertEquals(-1, ChannelService.getProgramState(epg(minute(-30), null, "no stop")));
    }

    @Test
    public void guideAndInfoTextsTakeTheProgrammeOnNow() {
        // Only the third entry spans the current minute. The fixed 2024 entry is past, so it is
        // never picked.
        List<EpgInfo> guide = List.of(epg(minute(-90), minute(-30), "past"), epg("20240102030400", "20240102043000", "fixed"),
                epg(minute(-30), minute(30), "now"), epg(minute(30), minute(90), "next"));
        assertEquals("now", ChannelService.getCurrentProgramText(guide, false));
        // With times on, the text is HH:mm from characters 8–12 of start, a dash, the same from
        // stop, then a space and the title.
        assertEquals(minute(-30).substring(8, 10) + ":" + minute(-30).substring(10, 12) + "-"
                + minute(30).substring(8, 10) + ":" + minute(30).substring(10, 12) + " now", ChannelService.getCurrentProgramText(guide, true));
        // The first two entries are both past, so nothing is on now and the text is empty. An
        // empty or null guide also gives an empty text.
        assertEquals("", ChannelService.getCurrentProgramText(guide.subList(0, 2), true));
        assertEquals("", ChannelService.getCurrentProgramText(new ArrayList<>(), false));
        assertEquals("", ChannelService.getCurrentProgramText(null, false));

        // Works on 20240102030400: characters 8–10 and 10–12 give 03:04, and the stop gives 04:30.
        // The title form puts MM-dd from characters 4–8 first and uses two spaces before the
        // title.
        assertEquals("03:04-04:30 fixed", ChannelService.formatEpgTimeRange(guide.get(1)));
        assertEquals("01-02 03:04  fixed", ChannelService.formatEpgTitle(guide.get(1)));
        // If a start is too short for the hour and minute, or the stop is null, only the title
        // comes back, with no exception.
        assertEquals("short", ChannelService.formatEpgTimeRange(epg("20240102", "20240102043000", "short")));
        assertEquals("short", ChannelService.formatEpgTitle(epg("2024010203", null, "short")));
    }

    @Test
    public void bracketedSourcesAreDroppedAndOthersKeptInOrder() {
        // Channel a has an IPv6 host in brackets and a bracket in a path. Channel b has no
        // sources.
        List<ChannelItem> items = ChannelItem.parseChannel("[{\"code\":\"a\",\"resources\":[{\"url\":\"http://[2001:db8::1]/x\"},"
                + "{\"url\":\"http://s.example/1\"},{\"url\":\"http://s.example/[2\"},{\"url\":\"http://s.example/3\"}]},{\"code\":\"b\",\"resources\":[]}]");
        ChannelService.removeBracketedResources(items);
        // Only the bracketed host is dropped, so three of the four remain in their order. The path
        // bracket in /[2 is kept, and the empty list of b stays empty.
        assertEquals(3, items.get(0).getResources().size());
        assertEquals("http://s.example/1", items.get(0).getResources().get(0).getUrl());
        assertEquals("http://s.example/[2", items.get(0).getResources().get(1).getUrl());
        assertTrue(items.get(1).getResources().isEmpty());
    }

    @Test
    public void parseQueryReadsPairsAfterTheQuestionMark() {
        // A URL with no question mark gives an empty map.
        assertTrue(RequestHelper.parseQuery("http://media.example/play").isEmpty());
        Map<?, ?> query = RequestHelper.parseQuery("http://media.example/play?url=http%3A%2F%2Fs.example%2Fa.m3u8&referer=http%3A%2F%2Fr.example&x=");
        // Values stay percent-encoded. The empty x= pair is left out, which is why the size is 2.
        assertEquals("http%3A%2F%2Fs.example%2Fa.m3u8", query.get("url"));
        assertEquals("http%3A%2F%2Fr.example", query.get("referer"));
        assertEquals(2, query.size());
    }

    @Test
    public void channelAndSourceLookupsFallBackToTheFirst() {
        List<ChannelItem> items = ChannelItem.parseChannel("[{\"code\":\"a\",\"resources\":[{\"url\":\"u1\"},{\"url\":\"u2\"}]},{\"code\":\"b\"}]");
        ChannelListFragment channels = new ChannelListFragment(items);
        // An unknown or null code falls back to index 0 instead of -1, and so does a URL.
        assertEquals(1, channels.indexOfChannel("b", items));
        assertEquals(0, channels.indexOfChannel("gone", items));
        assertEquals(0, channels.indexOfChannel(null, items));
        SourceListFragment sources = new SourceListFragment(items.get(0));
        assertEquals(1, sources.indexOfUrl("u2", items.get(0).getResources()));
        assertEquals(0, sources.indexOfUrl("gone", items.get(0).getResources()));
        assertEquals(0, sources.indexOfUrl(null, items.get(0).getResources()));
        // ChannelResource defines no equals, so a fresh object with the URL u2 does not match
        // entry 1, and the lookup falls back to 0.
        assertEquals(0, sources.indexOfResource(new cn.lantebex.tv.model.ChannelResource("u2"), items.get(0).getResources()));
    }
}
