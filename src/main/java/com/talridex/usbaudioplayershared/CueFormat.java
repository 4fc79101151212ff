package com.talridex.usbaudioplayershared;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Cue sheets (.cue): an album's title, performer and genre, and for each track the audio file
 * it is in and the position in that file where it starts.
 */
public class CueFormat {

    public static class CueReader {

        /**
         * Reads the sheet's FILE, TRACK, INDEX, TITLE, PERFORMER and REM GENRE lines; other lines
         * are skipped. The stream is read to its end and closed.
         * @param encoding Java charset name of the text, e.g. "UTF8"
         */
        public static CueSheet parse(InputStream in, String encoding) throws IOException {
            CueSheet sheet = new CueSheet();
            CueFile file = null;
            CueTrack track = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.replace("\uFEFF", "").trim();
                    String[] words = line.split("\\s+", 2);
                    if (words.length < 2)
                        continue;
                    String command = words[0].toUpperCase();
                    String rest = words[1];

                    if (command.equals("FILE")) {
                        // FILE "name.flac" WAVE; an unquoted name runs up to the last space, before
                        // the type
                        String name;
                        if (rest.startsWith("\"") && rest.indexOf('"', 1) > 0)
                            name = rest.substring(1, rest.indexOf('"', 1));
                        else
                            name = rest.lastIndexOf(' ') > 0 ? rest.substring(0, rest.lastIndexOf(' ')) : rest;
                        file = new CueFile(name);
                    } else if (command.equals("TRACK")) {
                        // TRACK 01 AUDIO
                        String[] parts = rest.split("\\s+");
                        track = new CueTrack(sheet, file, Integer.parseInt(parts[0]), parts.length > 1 ? parts[1] : null);
                        sheet.tracks.add(track);
                    } else if (command.equals("INDEX") && track != null) {
                        // INDEX 01 03:25:60 (minutes:seconds:frames, 75 frames a second)
                        String[] parts = rest.split("\\s+");
                        String[] time = parts[parts.length - 1].split(":");
                        track.indices.add(new CueIndex(new Position((Integer.parseInt(time[0]) * 60
                                + Integer.parseInt(time[1])) * 75 + Integer.parseInt(time[2]))));
                    } else if (command.equals("TITLE")) {
                        if (track == null)
                            sheet.title = unquote(rest);
                        else
                            track.title = unquote(rest);
                    } else if (command.equals("PERFORMER")) {
                        if (track == null)
                            sheet.performer = unquote(rest);
                        else
                            track.performer = unquote(rest);
                    } else if (command.equals("REM") && rest.toUpperCase().startsWith("GENRE ")) {
                        sheet.genre = unquote(rest.substring(6).trim());
                    }
                }
            } finally {
                reader.close();
            }
            return sheet;
        }

        private static String unquote(String text) {
            if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\""))
                return text.substring(1, text.length() - 1);
            return text;
        }
    }

    public static class CueSheet {
        public enum CueTag {
            ALBUMTITLE
        }

        String title = null;
        String performer = null;
        String genre = null;
        final List<CueTrack> tracks = new ArrayList<CueTrack>();

        public String getTitle() {
            return title;
        }

        public String getPerformer() {
            return performer;
        }

        public String getGenre() {
            return genre;
        }

        public List<CueTrack> getTracks() {
            return tracks;
        }
    }

    /** The audio file named on a FILE line, as written in the sheet. */
    public static class CueFile {
        private final String fileName;

        CueFile(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }

    public static class CueTrack {
        private final CueSheet sheet;
        private final CueFile file;
        private final int number;
        private final String dataType;
        String title = null;
        String performer = null;
        final List<CueIndex> indices = new ArrayList<CueIndex>();

        CueTrack(CueSheet sheet, CueFile file, int number, String dataType) {
            this.sheet = sheet;
            this.file = file;
            this.number = number;
            this.dataType = dataType;
        }

        public int getNumber() {
            return number;
        }

        /** @return the type on the TRACK line, e.g. "AUDIO" */
        public String getDataType() {
            return dataType;
        }

        /** @return the file of the last FILE line before this track, or null if there is none */
        public CueFile getFile() {
            return file;
        }

        public String getTitle() {
            return title;
        }

        public String getPerformer() {
            return performer;
        }

        /** @return the track's INDEX entries in the order of the sheet */
        public List<CueIndex> getIndices() {
            return indices;
        }

        /** @return the value of the tag for this track: ALBUMTITLE is the sheet's TITLE */
        public String getTag(CueSheet.CueTag tag) {
            return tag == CueSheet.CueTag.ALBUMTITLE ? sheet.title : null;
        }
    }

    public static class CueIndex {
        private final Position position;

        CueIndex(Position position) {
            this.position = position;
        }

        public Position getPosition() {
            return position;
        }
    }

    /** A place in the audio file in CD frames (75 a second). */
    public static class Position {
        private final int totalFrames;

        Position(int totalFrames) {
            this.totalFrames = totalFrames;
        }

        public int getTotalFrames() {
            return totalFrames;
        }
    }
}
