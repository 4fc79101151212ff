package codec;

import android.util.Base64;

/**
 * Text form of binary data for the settings export file ("UAPPSettings" + encode(...)) and the
 * TIDAL login code challenge: Base64 with the URL-safe alphabet ('-' and '_'), on one line.
 */
public class SettingsCodec {

    /**
     * @param data bytes to encode
     * @param padding true to end the text with '=' padding, false to leave it off (as a PKCE code
     *                challenge requires)
     * @return the Base64 text
     */
    public static String encode(byte[] data, boolean padding) {
        int flags = Base64.URL_SAFE | Base64.NO_WRAP;
        if (!padding)
            flags |= Base64.NO_PADDING;
        return Base64.encodeToString(data, flags);
    }

    /**
     * Reverses encode. Text in the standard alphabet ('+' and '/') and text with or without
     * padding decode as well.
     * @throws IllegalArgumentException if the text is not Base64
     */
    public static byte[] decode(String text) {
        return Base64.decode(text.replace('+', '-').replace('/', '_'), Base64.URL_SAFE);
    }

    /**
     * Text that the code keeps hidden is not decoded here.
     * @throws UnsupportedOperationException always
     */
    public static byte[] decodeText(String text) {
        throw new UnsupportedOperationException("hidden text is not decoded");
    }
}
