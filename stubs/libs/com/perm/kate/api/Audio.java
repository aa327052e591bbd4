/* Stand-in for the VK API client library's Audio (see Api). */
package com.perm.kate.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Audio implements Serializable {
    private static final long serialVersionUID = 1L;

    public long aid;
    public String artist;
    public String title;
    /** In seconds. */
    public long duration;
    public String url;

    static Audio parse(JSONObject o) throws JSONException {
        Audio audio = new Audio();
        audio.aid = o.getLong("aid");
        audio.artist = o.getString("artist");
        audio.title = o.getString("title");
        audio.duration = o.getLong("duration");
        audio.url = o.getString("url");
        return audio;
    }
}
