/*
 * Stand-in for the VK API client library's Auth (see Api): the sign-in page's address on the
 * server that vk.api.url names, and the parsing of the redirect that carries the token.
 */
package com.perm.kate.api;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Auth {
    public static String redirect_url = "https://oauth.vk.com/blank.html";

    public static String getSettings() {
        return "friends,audio,groups";
    }

    public static String getUrl(String apiId, String settings) {
        return Api.baseUrl() + "/authorize?client_id=" + apiId + "&scope=" + settings
                + "&redirect_uri=" + URLEncoder.encode(redirect_url) + "&display=touch&response_type=token";
    }

    /** Gives {access_token, user_id}; throws when either one is missing. */
    public static String[] parseRedirectUrl(String url) throws Exception {
        String token = extract(url, "access_token=([^&]+)");
        String uid = extract(url, "user_id=(\\d+)");
        if (token == null || uid == null)
            throw new Exception("Failed to parse redirect url " + url);
        return new String[] { token, uid };
    }

    private static String extract(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }
}
