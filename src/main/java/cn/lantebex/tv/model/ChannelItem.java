/*
 * Describes one channel as read from JSON: code, logo, name, program guide entries and playback
 * resources. parseChannel turns a JSON array into a list of channels, with Gson filling the
 * private fields by reflection. The two-argument constructor builds a channel with a single
 * resource directly.
 */
package cn.lantebex.tv.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelItem implements Serializable {

    private String code;
    private String logo;
    private String name;
    private List<EpgInfo> epg;

    /**
     * Package-private. Only setResources wraps the list as synchronized; the constructor and Gson
     * store a plain list.
     */
    List<ChannelResource> resources;

    public ChannelItem(String code, String url) {
        this.code = code;
        ChannelResource res = new ChannelResource(url);
        List<ChannelResource> channelResources = new ArrayList<>();
        channelResources.add(res);
        this.resources = channelResources;
    }
    /**
     * Any parse exception is logged and yields null, so callers must handle null as well as an
     * empty list.
     */
    public static List<ChannelItem> parseChannel(String data) {
        try {
            Gson gson = new Gson();
            Type listType = new TypeToken<List<ChannelItem>>() {
            }.getType();
            return gson.fromJson(data, listType);
        } catch (Exception e) {
            Log.e("mPlayer JsonException", e.toString());
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public List<EpgInfo> getEpg() {
        return epg;
    }

    public String getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    public List<ChannelResource> getResources() {
        return resources;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setEpg(List<EpgInfo> epg) {
        this.epg = epg;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setResources(List<ChannelResource> resources) {
        // Wraps the given list instead of copying it; a null argument throws NullPointerException.
        this.resources = Collections.synchronizedList(resources);
    }
}
