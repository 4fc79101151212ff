package com.talridex.usbaudioplayershared;

import android.util.Base64;

/**
 * Standard Base64 as stored data and server responses use it: the StringEncoder form of a
 * password and the TIDAL stream manifest.
 */
public class StringCodec {

    /** Thrown when text is not valid Base64. */
    public static class DecodeException extends Exception {
        DecodeException(Throwable cause) {
            super(cause);
        }
    }

    public static class Decoder {

        /**
         * @param data bytes to encode
         * @return the Base64 text as bytes, on one line
         */
        public static byte[] encode(byte[] data) {
            return Base64.encode(data, Base64.NO_WRAP);
        }

        /**
         * @param text Base64 text; line breaks and white space are skipped
         * @return the decoded bytes
         */
        public static byte[] decode(String text) throws DecodeException {
            try {
                return Base64.decode(text, Base64.DEFAULT);
            } catch (IllegalArgumentException ex) {
                throw new DecodeException(ex);
            }
        }
    }
}
