package com.talridex.usbaudioplayershared;

public class StringEncoder {

    /**
     * Converts text to an encoded string
     * @param plain String containing text to encode
     * @return encoded string
     */
    public static String encode(String plain) {
        // Null passes through unchanged.
        if (plain == null)
            return null;

        final char c = 7;
        StringBuilder encoded = new StringBuilder();
        // This must use the same key and default charset that decode uses.
        byte[] tmp2 = StringCodec.Decoder.encode(StorageFileUtils.xorString(plain, c).getBytes());
        encoded.append(new String(tmp2));

        return encoded.toString();
    }

    /**
     * Converts encoded string back to its original form
     * @param enc encoded string
     * @return the original input string
     */
    public static String decode(String enc) {
        // Null passes through unchanged.
        if (enc == null)
            return null;

        byte[] bytes = new byte[0];
        try {
            bytes = StringCodec.Decoder.decode(enc);
        } catch (StringCodec.DecodeException ex) {
            // On failure the error is logged and the empty array is used, so no exception reaches
            // the caller.
            Progress.appendErrorLog("UOF " + ex.toString());
        }
        return StorageFileUtils.xorString(new String(bytes), (char)((byte)(7)));
    }
}
