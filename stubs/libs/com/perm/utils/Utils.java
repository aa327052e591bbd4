/* Stand-in for the VK API client library's com.perm.utils.Utils (see com.perm.kate.api.Api). */
package com.perm.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1)
            out.write(buffer, 0, count);
        is.close();
        return out.toString("UTF-8");
    }
}
