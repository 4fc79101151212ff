/*
 * Accepts directories and any file whose lower-cased name ends in one of a fixed list of
 * extensions, so a directory listing keeps folders to descend into plus playable or playlist
 * entries. The static check can also be called on bare names.
 */
package com.talridex.usbaudioplayershared;

import java.io.File;
import java.io.FileFilter;

public class AudioFileFilter implements FileFilter {
    public static boolean isSupportedAudioFile(String name)
    {
        // Names starting with a dot are rejected before the extension test, so ".flac" on its own
        // is not accepted.
        if (name == null || name.startsWith("."))
            return false;

        // The match is case-sensitive. Only accept lower-cases the name first, so a direct caller
        // passing "A.MP3" gets false.
        return name.endsWith(".wav") || name.endsWith(".mp3") || name.endsWith(".aif") || name.endsWith(".aiff") ||
                name.endsWith(".dts") || name.endsWith(".flac") || name.endsWith(".ogg") || name.endsWith(".dsf") ||
                name.endsWith(".dff") || name.endsWith(".mp4") || name.endsWith(".m4a") || name.endsWith(".wma") ||
                name.endsWith(".ape") || name.endsWith(".cue") || name.endsWith(".iso") || name.endsWith(".aac") ||
                name.endsWith(".mpc") || name.endsWith(".opus") || name.endsWith(".tta") || name.endsWith(".wv") ||
                name.endsWith(".m3u") || name.endsWith(".m3u8") || name.endsWith(".mlp");
    }

    public boolean accept(File pathname)
    {
        String name = pathname.getName().toLowerCase();

        return (pathname.isDirectory() || isSupportedAudioFile(name));
    }
}
