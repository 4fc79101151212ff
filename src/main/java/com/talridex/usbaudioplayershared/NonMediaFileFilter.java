package com.talridex.usbaudioplayershared;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

/**
 * Accepts only names that may be playable media. The check is case-insensitive on the suffix, so
 * "COVER.JPG" is rejected. Hidden names starting with a dot are rejected too. A directory whose
 * name ends in a listed suffix is rejected like a file. ".m3u" does not match ".m3u8", so both are
 * listed.
 */
public class NonMediaFileFilter implements SmbFileFilter {
    @Override
    public boolean accept(SmbFile file) {
        // A null file is never accepted.
        if (file != null) {
            final String fileNameLowerCase = file.getName().toLowerCase();
            if ((!fileNameLowerCase.endsWith(".jpg")) &&
                    (!fileNameLowerCase.endsWith(".jpeg")) &&
                    (!fileNameLowerCase.endsWith(".ini")) &&
                    (!fileNameLowerCase.endsWith(".txt")) &&
                    (!fileNameLowerCase.endsWith(".html")) &&
                    (!fileNameLowerCase.endsWith(".png")) &&
                    (!fileNameLowerCase.endsWith(".gif")) &&
                    (!fileNameLowerCase.endsWith(".apk")) &&
                    (!fileNameLowerCase.endsWith(".db")) &&
                    (!fileNameLowerCase.endsWith(".js")) &&
                    (!fileNameLowerCase.endsWith(".pamp")) &&
                    (!fileNameLowerCase.endsWith(".bmp")) &&
                    (!fileNameLowerCase.endsWith(".doc")) &&
                    (!fileNameLowerCase.endsWith(".rtf")) &&
                    (!fileNameLowerCase.endsWith(".nfo")) &&
                    (!fileNameLowerCase.endsWith(".sfv")) &&
                    (!fileNameLowerCase.endsWith(".log")) &&
                    (!fileNameLowerCase.endsWith(".md5")) &&
                    (!fileNameLowerCase.endsWith(".ffp")) &&
                    (!fileNameLowerCase.endsWith(".m3u")) &&
                    (!fileNameLowerCase.endsWith(".m3u8")) &&
                    (!fileNameLowerCase.endsWith(".accurip")) &&
                    (!fileNameLowerCase.endsWith(".npk")) &&
                    (!fileNameLowerCase.endsWith(".pdf")) &&
                    (!fileNameLowerCase.endsWith(".mid")) &&
                    (!fileNameLowerCase.endsWith(".alb")) &&
                    (!fileNameLowerCase.endsWith(".lrc")) &&
                    (!fileNameLowerCase.endsWith(".peak")) &&
                    (!fileNameLowerCase.endsWith(".reapeak")) &&
                    (!fileNameLowerCase.startsWith(".")))
            {
                return true;
            }
        }
        return false;
    }
}
