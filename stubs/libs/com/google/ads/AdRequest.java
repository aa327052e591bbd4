/* Stand-in for the ad library's AdRequest (com.google.ads): it only holds its keywords. */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
    private final Set<String> keywords = new HashSet<String>();

    public AdRequest addKeyword(String keyword) {
        keywords.add(keyword);
        return this;
    }
}
