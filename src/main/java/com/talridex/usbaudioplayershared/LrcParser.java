package com.talridex.usbaudioplayershared;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads lyrics in the LRC format, where each line starts with one or more time tags such as
 * [01:23.45] (minutes, seconds and hundredths; tenths and thousandths are read too).
 */
public class LrcParser {
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");

    /**
     * @return the timed lines sorted by time, one entry per time tag; empty (never null) when the
     * text has no time tags. Tag lines such as [ar:Artist] are left out.
     */
    public static List<LrcLine> parse(InputStream in, String album) {
        List<LrcLine> result = new ArrayList<LrcLine>();
        for (String line : readLines(in)) {
            Matcher m = TIME_TAG.matcher(line);
            List<Long> times = new ArrayList<Long>();
            int end = 0;
            // Only tags at the start of the line count, e.g. "[00:12.00][01:30.00]Chorus"
            while (m.find() && m.start() == end) {
                String fraction = m.group(3) == null ? "0" : m.group(3);
                int scale = fraction.length() == 1 ? 100 : (fraction.length() == 2 ? 10 : 1);
                times.add(Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000
                        + Long.parseLong(fraction) * scale);
                end = m.end();
            }
            String text = line.substring(end).trim();
            for (long time : times)
                result.add(new LrcLine(time, text));
        }
        // Stable sort, so lines with the same time keep the file's order
        Collections.sort(result, new Comparator<LrcLine>() {
            @Override
            public int compare(LrcLine a, LrcLine b) {
                return Long.compare(a.time, b.time);
            }
        });
        return result;
    }

    /**
     * Untimed lyrics: every line of the text as it stands, all at time 0.
     */
    public static List<LrcLine> parseFallback(InputStream in, String album) {
        List<LrcLine> result = new ArrayList<LrcLine>();
        for (String line : readLines(in))
            result.add(new LrcLine(0, line.trim()));
        return result;
    }

    private static List<String> readLines(InputStream in) {
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A byte order mark at the start is not part of the text
                if (lines.isEmpty() && line.startsWith("\uFEFF"))
                    line = line.substring(1);
                lines.add(line);
            }
        } catch (IOException e) {
            Progress.logE("LrcParser", e);
        }
        return lines;
    }
}
