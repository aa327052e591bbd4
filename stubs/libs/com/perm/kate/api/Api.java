/*
 * Stand-in for the VK API client library (com.perm.kate.api), which no registry serves: only the
 * calls this app makes. Each call is an HTTP GET to the server whose address the system property
 * vk.api.url gives (the stand-in server under stubs/host), with the token, and its JSON answer is
 * parsed with org.json. An error answer is thrown as an IOException.
 */
package com.perm.kate.api;

import com.perm.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {
    private final String accessToken;

    public Api(String accessToken, String apiId) {
        this.accessToken = accessToken;
    }

    static String baseUrl() {
        return System.getProperty("vk.api.url", "http://localhost:8080");
    }

    /** A non-zero gid asks for the group's list; uid 0 means the signed-in user. */
    public ArrayList<Audio> getAudio(Long uid, Long gid, Long albumId, Collection<Long> aids) throws IOException, JSONException {
        return audios(call("audio.get", "uid=" + uid + "&gid=" + (gid == null ? 0 : gid)));
    }

    /** offset is the first result's position, counted from 1. */
    public ArrayList<Audio> searchAudio(String q, String sort, String lyrics, Long count, Long offset) throws IOException, JSONException {
        return audios(call("audio.search", "q=" + URLEncoder.encode(q, "UTF-8") + "&count=" + count + "&offset=" + offset));
    }

    public ArrayList<User> getFriends(Long uid, String fields, Integer lid) throws IOException, JSONException {
        JSONArray array = call("friends.get", "uid=" + uid + "&fields=" + URLEncoder.encode(fields, "UTF-8"));
        ArrayList<User> res = new ArrayList<User>();
        for (int i = 0; i < array.length(); i++)
            res.add(User.parse(array.getJSONObject(i)));
        return res;
    }

    public ArrayList<Group> getUserGroups(Long uid) throws IOException, JSONException {
        JSONArray array = call("groups.get", "uid=" + uid + "&extended=1");
        ArrayList<Group> res = new ArrayList<Group>();
        for (int i = 0; i < array.length(); i++)
            res.add(Group.parse(array.getJSONObject(i)));
        return res;
    }

    private static ArrayList<Audio> audios(JSONArray array) throws JSONException {
        ArrayList<Audio> res = new ArrayList<Audio>();
        for (int i = 0; i < array.length(); i++)
            res.add(Audio.parse(array.getJSONObject(i)));
        return res;
    }

    private JSONArray call(String method, String query) throws IOException, JSONException {
        URL url = new URL(baseUrl() + "/method/" + method + "?" + query + "&access_token="
                + URLEncoder.encode(String.valueOf(accessToken), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            JSONObject root = new JSONObject(Utils.convertStreamToString(connection.getInputStream()));
            if (root.has("error"))
                throw new IOException(root.getJSONObject("error").optString("error_msg"));
            return root.getJSONArray("response");
        } finally {
            connection.disconnect();
        }
    }
}
