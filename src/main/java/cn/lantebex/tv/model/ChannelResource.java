package cn.lantebex.tv.model;

import java.io.Serializable;

/**
 * One playable source of a channel. Gson fills url from the service's list; active and relayTime
 * are set by the source test.
 */
public class ChannelResource implements Serializable {

    private String url;
    private boolean active;
    private long relayTime;

    public ChannelResource(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getRelayTime() {
        return relayTime;
    }

    public void setRelayTime(long relayTime) {
        this.relayTime = relayTime;
    }
}
