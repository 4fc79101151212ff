/*
 * Filters file listings by rejecting names that end in a known non-audio extension, and hidden
 * names starting with a dot, rather than by matching audio extensions. accept lowercases the file
 * name and asks isPlayableName; any exception is logged and the file is rejected.
 */
package com.talridex.usbaudioplayershared;

import java.io.File;
import java.io.FileFilter;

public class AudioFileFilter2 implements FileFilter {
    
    public AudioFileFilter2() {

    }

    /**
     * Matching is case-sensitive, so callers pass a lowercased name; null is rejected, and any
     * other name, such as "track.flac" or "readme" with no extension, is accepted.
     */
    public static boolean isPlayableName(String fileName) {
        if (fileName == null)
            return false;
        return !(fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || fileName.endsWith(".ini") || fileName.endsWith(".txt") || fileName.endsWith(".html") 
                || fileName.endsWith(".png") || fileName.endsWith(".gif") || fileName.endsWith(".apk") || fileName.endsWith(".db") || fileName.endsWith(".js")
                || fileName.endsWith(".pamp") || fileName.endsWith(".bmp") || fileName.endsWith(".doc") || fileName.endsWith(".rtf") || fileName.endsWith(".nfo")
                || fileName.endsWith(".sfv") || fileName.endsWith(".log") || fileName.endsWith(".md5") || fileName.endsWith(".ffp") || fileName.endsWith(".accurip")
                || fileName.endsWith(".npk") || fileName.endsWith(".pdf") || fileName.endsWith(".mid") || fileName.endsWith(".alb") || fileName.endsWith(".lrc") 
                || fileName.endsWith(".inf") || fileName.endsWith(".peak") || fileName.endsWith(".xml") || fileName.endsWith(".reapeak") 
                || fileName.startsWith("."));
    }

    @Override
    public boolean accept(File file) {
        try {
            // Lowercasing here makes "Cover.JPG" match ".jpg" and be rejected.
            return isPlayableName(file.getName().toLowerCase());
        } catch (Exception e) {
            Logger.logError("Exception in eXtreamFileFilter " + e.getMessage());
            return false; // this will cause the file to not show up in the file list
        }
    }

}
