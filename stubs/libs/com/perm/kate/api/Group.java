/* Stand-in for the VK API client library's Group (see Api). */
package com.perm.kate.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Group {
    public long gid;
    public String name;
    public String photo;

    static Group parse(JSONObject o) throws JSONException {
        Group group = new Group();
        group.gid = o.getLong("gid");
        group.name = o.getString("name");
        group.photo = o.optString("photo");
        return group;
    }
}
