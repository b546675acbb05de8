/*
 * Computes the MD5 digest of a string and renders it as lowercase hex, two characters per byte,
 * high nibble first.
 */
package com.seltavio.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Helper {
    public String md5(String message) {
        String digest = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input may hash differently
            // across devices.
            md.update(message.getBytes(), 0, message.getBytes().length);
            byte[] md5Digest = md.digest();
            digest = toHex(md5Digest);
        }catch (NoSuchAlgorithmException ex){
            ex.printStackTrace();
        }
        // Empty when MD5 is unavailable, otherwise 32 hex characters.
        return digest;
    }

    public String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHexByte(result, buf[i]);
        }
        return result.toString();
    }

    private void appendHexByte(StringBuffer buf, byte b) {
        final String HEX_TABLE = "0123456789abcdef";
        // Byte -1 gives (-1>>4)&0x0f = 15 and -1&0x0f = 15, so "ff"; the mask drops the sign bits
        // that the shift keeps.
        buf.append(HEX_TABLE.charAt((b >> 4) & 0x0f)).append(HEX_TABLE.charAt(b & 0x0f));
    }

}
