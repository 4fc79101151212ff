package com.talridex.usbaudioplayershared;

import android.webkit.MimeTypeMap;

public class MediaUtils {
    private static final MediaUtils instance = new MediaUtils();

    public static MediaUtils getInstance() {
        return instance;
    }

    /**
     * @return the MIME type that the extension of the url's file name gives, or "N/A" when the
     * extension is missing or unknown
     */
    public String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = (extension == null || extension.length() == 0) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type != null ? type : "N/A";
    }
}
