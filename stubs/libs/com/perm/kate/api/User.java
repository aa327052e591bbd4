/* Stand-in for the VK API client library's User (see Api). */
package com.perm.kate.api;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public long uid;
    public String first_name;
    public String last_name;
    public String photo;

    static User parse(JSONObject o) throws JSONException {
        User user = new User();
        user.uid = o.getLong("uid");
        user.first_name = o.optString("first_name");
        user.last_name = o.optString("last_name");
        user.photo = o.optString("photo");
        return user;
    }
}
