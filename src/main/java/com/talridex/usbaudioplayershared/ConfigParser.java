/*
 * Reads a brace-nested text configuration file into a tree of named sections holding key-value
 * properties, then extracts an audio output profile from it. Calls must run in order: the
 * constructor stores the path, openConfig opens the reader, parseConfig fills the tree under a
 * root section and closes the reader, and loadOutputProfile then searches the tree. Lookup walks
 * the tree depth first and takes the first section whose name fits a regular expression.
 */
package com.talridex.usbaudioplayershared;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ConfigParser {

    /**
     * One node of the parsed tree; children keep the order in which their sections appear in the
     * file.
     */
    private class ConfigSection
    {
        public String name;
        public Map<String, String> properties;
        public ArrayList<ConfigSection> children;

        public ConfigSection(String n)
        {
            properties = new HashMap<String, String>();
            children = new ArrayList<ConfigSection>();
            name = n;
        }
    }

    String confPath;
    ConfigSection rootSection;

    public ConfigParser(String path)
    {
        confPath = path;
        rootSection = new ConfigSection("Top");
    }

    ConfigSection findSection(ConfigSection section, String name)
    {
        // String.matches needs the whole name to fit the pattern, so "direct_pcm" matches the
        // profile pattern but "direct_pcm_out" does not. A parent is checked before its children,
        // starting at the root.
        if (section.name.matches(name))
            return section;

        for(ConfigSection s: section.children)
        {
            ConfigSection r = findSection(s, name);
            if (r != null)
                return r;
        }

        return null;
    }

    public boolean loadOutputProfile(ArrayList<Integer> samplingRates, ArrayList<String> flags, ArrayList<String> formats, ArrayList<String> profileNames, boolean includeCompressOffload)
    {
        // The profile names are tried first; compress_offload is looked up only when none of them
        // exists and the caller asks for it.
        ConfigSection direct = findSection(rootSection,"^(direct|hifi|direct_pcm|hifi_direct|high_res_audio)");
        if (direct == null && includeCompressOffload)
            direct = findSection(rootSection,"compress_offload");
        if (direct != null)
        {
            // profileNames is cleared and receives the one chosen name, while the other three
            // lists are appended to without clearing. The chosen section is expected to hold
            // sampling_rates, flags and formats.
            profileNames.clear();
            profileNames.add(direct.name);

            String x = direct.properties.get("sampling_rates");
            // Values are pipe-separated: "44100|48000" adds 44100 and 48000. A non-integer entry
            // throws NumberFormatException out of this method.
            String[] y = x.split("\\|");
            for (String z : y) {
                samplingRates.add(Integer.parseInt(z));
            }

            String[] flagArray = direct.properties.get("flags").split("\\|");
            flags.addAll(Arrays.asList(flagArray));

            String[] formatArray = direct.properties.get("formats").split("\\|");
            for (String format: formatArray)
            {
                // Only formats whose text contains OFFLOAD or FLAC are kept.
                if (format.contains("OFFLOAD")
                || format.contains("FLAC"))
                    formats.add(format);
            }

            return true;
        }
        return false;
    }

    BufferedReader reader;

    public boolean openConfig()
    {
        try
        {
            File file = new File(confPath);
            // A missing file returns false without opening a reader.
            if (file.exists()) {
                reader = new BufferedReader(new FileReader(confPath));
                return true;
            }
        }
        catch(Exception ex) {
            Progress.logE("init parse conf file", ex);
        }
        return false;
    }

    public boolean parseConfig()
    {
        try {
            // The reader is closed whatever the result. Without a prior successful openConfig the
            // reader is null, the first read throws, and parseSection logs it and returns false.
            return parseSection(rootSection);
        }
        finally {
            try {
                if (reader != null)
                    reader.close();
            }
            catch(Exception ex) {
                Progress.logE("close conf file", ex);
            }
        }
    }

    /**
     * A nested call reads lines up to its own closing brace, and the parent then continues from
     * there. A false result from the nested call stops the parent with false. Reaching end of
     * file returns true.
     */
    boolean parseSection(ConfigSection current) {
        try {
            String line;

            while ((line = reader.readLine()) != null) {
                // Only lines with "#" in the first column count as comments; indented ones fall
                // through to the other checks.
                if (line.startsWith("#"))
                {//comment
                }
                else
                if (line.contains("{"))//section
                {
                    // The name is the trimmed text before "{". For
                    // example, "outputs {" becomes "outputs".
                    String name = line.substring(0, line.indexOf("{"));
                    ConfigSection newSection = new ConfigSection(name.trim());
                    current.children.add(newSection);
                    // The child reads up to its own closing brace; a false result from it ends the
                    // whole parse.
                    if (!parseSection(newSection))
                        return false;
                }
                else if (line.contains("}"))//end of section
                {
                    // Reached only for lines without "{", so a line holding both braces opens a
                    // section rather than closing one.
                    return true;
                }
                else if (line.trim().isEmpty())//empty line
                {
                }
                else if (!line.trim().isEmpty())//property
                {
                    line = line.trim();
                    // A property line must split on whitespace into exactly two tokens, such as
                    // "key value"; a value containing a space, or a key alone, makes the whole
                    // parse fail.
                    String[] keyValue = line.split("\\s+");
                    if (keyValue.length == 2) {
                        // A repeated key in the same section overwrites the earlier value.
                        current.properties.put(keyValue[0], keyValue[1]);
                    }
                    else return false;
                }
            }

            return true;
        }
        catch(Exception ex) {
            // Any read error is logged and reported as false.
            Progress.logE("in parse conf file", ex);
        }
        return false;
    }


}
