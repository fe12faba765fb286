/*
 * doInBackground compares the requested code with the fragment's channel, marks that channel as
 * tested and asks ChannelService to test each of its sources; onPostExecute runs afterwards on the
 * UI thread and hands the returned sources to the fragment.
 */
package app.player;

import android.os.AsyncTask;
import android.util.Log;

import cn.lantebex.tv.model.ChannelItem;

import app.channel.ChannelService;

/**
 * Tests the channel's sources in the background and reapplies them if the channel is still shown.
 */
public class UrlTestTask extends AsyncTask<String, Integer, ChannelItem> {

    public final SourceListFragment fragment;
    public final String code;
    public final ChannelItem channel;

    public UrlTestTask(SourceListFragment fragment, String code, ChannelItem channel) {
        this.fragment = fragment;
        this.code = code;
        this.channel = channel;
    }

    @Override
    public ChannelItem doInBackground(String... strings) {
        Log.i("mPlayer-urlTest", "request:" + code + " now:" + SourceListFragment.getCurrentChannel(fragment).getCode());
        // On a mismatch it returns null, which onPostExecute ignores.
        if (code.equals(SourceListFragment.getCurrentChannel(fragment).getCode())) {
            SourceListFragment.getUrlTestResults(fragment).put(channel.getCode(), true);
            return ChannelService.testAllResources(channel, SourceListFragment.getHostContext(fragment));
        }
        return null;
    }

    @Override
    public void onPostExecute(ChannelItem channelItem) {
        // Checked again because the channel may have changed while the test was running.
        if (channelItem != null && channelItem.getCode().equals(SourceListFragment.getCurrentChannel(fragment).getCode())) {
            SourceListFragment.applySources(fragment, channelItem.getResources());
        }
    }
}
