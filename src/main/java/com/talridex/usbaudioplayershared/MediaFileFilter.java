/*
 * Accepts SMB entries that are directories, or whose lower-cased names end in one of a fixed list
 * of audio, cue and iso extensions. Matching is on the name suffix only, so "Song.FLAC" passes and
 * "song.flac.txt" does not.
 */
package com.talridex.usbaudioplayershared;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

public class MediaFileFilter implements SmbFileFilter {
    @Override
    public boolean accept(SmbFile file) {
        String name = file.getName().toLowerCase();

        try {

            // Directories are tested first; if that check throws an SmbException, the trace is
            // printed and the entry is rejected.
            return (file.isDirectory() ||
            name.endsWith(".wav") ||
            name.endsWith(".mp3") ||
            name.endsWith(".aif") ||
            name.endsWith(".aiff") ||
            name.endsWith(".flac") ||
            name.endsWith(".ogg") ||
            name.endsWith(".dsf") ||
            name.endsWith(".dff") ||
            name.endsWith(".mlp") ||
            name.endsWith(".mp4") ||
            name.endsWith(".m4a") ||
            name.endsWith(".wma") ||
            name.endsWith(".ape") ||
            name.endsWith(".cue") ||
            name.endsWith(".iso") ||
            name.endsWith(".aac") ||
            name.endsWith(".mpc") ||
            name.endsWith(".tta") ||
            name.endsWith(".opus") ||
            name.endsWith(".wv") );
        } catch (SmbException e) {
            e.printStackTrace();
        }

        return false;
    }
}
