/*
 * Classifies a path as media by its lowercase extension, covering audio formats, cue sheets, ISO
 * images and m3u playlists; empty strings and strings starting with a dot are rejected.
 */
package com.talridex.usbaudioplayershared;

public class MediaFileFilter2 {

    public MediaFileFilter2() {
    }

    /**
     * Matching ignores case, e.g. "Track.FLAC" gives true. The dot test looks only at the start of
     * the whole string, so ".a.mp3" gives false while "dir/.a.mp3" gives true, and "a.mp3.part"
     * gives false.
     */
    static boolean isMediaFile(String filePath) {
        if (!filePath.isEmpty()) {
            String lowerPath = filePath.toLowerCase();
            if (lowerPath.startsWith(".")) {
                return false;
            }
    
            return (lowerPath.endsWith(".wav")
                    || lowerPath.endsWith(".mp3")
                    || lowerPath.endsWith(".aif")
                    || lowerPath.endsWith(".aiff")
                    || lowerPath.endsWith(".flac")
                    || lowerPath.endsWith(".ogg")
                    || lowerPath.endsWith(".dsf")
                    || lowerPath.endsWith(".dff")
                    || lowerPath.endsWith(".mp4")
                    || lowerPath.endsWith(".m4a")
                    || lowerPath.endsWith(".wma")
                    || lowerPath.endsWith(".ape")
                    || lowerPath.endsWith(".cue")
                    || lowerPath.endsWith(".iso")
                    || lowerPath.endsWith(".aac")
                    || lowerPath.endsWith(".mpc")
                    || lowerPath.endsWith(".opus")
                    || lowerPath.endsWith(".tta")
                    || lowerPath.endsWith(".wv")
                    || lowerPath.endsWith(".m3u")
                    || lowerPath.endsWith(".m3u8")
                    || lowerPath.endsWith(".mlp"));
        } else
            return false;
    }
}
