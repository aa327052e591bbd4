/* Stand-in for the VK API client library's WrongResponseCodeException (see com.perm.kate.api.Api). */
package com.perm.utils;

import java.io.IOException;

public class WrongResponseCodeException extends IOException {
    private static final long serialVersionUID = 1L;

    public WrongResponseCodeException(String message) {
        super(message);
    }
}
