package com.micromuse.ip.ismserver;

import java.util.Base64;

/**
 * Base64 encoding of the cookie that Shutdown sends.
 */
public class Base64Codec
{
    /**
     * Returns the standard Base64 of the string's characters.
     */
    public static String encode(String A_string)
    {
        return Base64.getEncoder().encodeToString(A_string.getBytes());
    }//encode()
}
