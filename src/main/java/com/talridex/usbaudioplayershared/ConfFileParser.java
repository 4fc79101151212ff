package com.talridex.usbaudioplayershared;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's legacy audio policy file (audio_policy.conf), a tree of named blocks:
 *
 *   audio_hw_modules {
 *     primary {
 *       outputs {
 *         primary { sampling_rates 44100|48000 ... flags AUDIO_OUTPUT_FLAG_PRIMARY }
 *         hifi { sampling_rates 44100|96000|192000  channel_masks AUDIO_CHANNEL_OUT_STEREO
 *                formats AUDIO_FORMAT_PCM_24_BIT_PACKED  flags AUDIO_OUTPUT_FLAG_DIRECT }
 *       }
 *     }
 *   }
 */
public class ConfFileParser {

    static class Block {
        final String name;
        final List<Block> children = new ArrayList<>();
        final List<String[]> values = new ArrayList<>();

        Block(String name) {
            this.name = name;
        }

        Block child(String childName) {
            for (Block b : children)
                if (b.name.equals(childName))
                    return b;
            return null;
        }

        String value(String key) {
            for (String[] v : values)
                if (v[0].equals(key))
                    return v[1];
            return null;
        }
    }

    private final Block root = new Block("");
    private boolean loaded = false;

    public ConfFileParser(String path) {
        File file = new File(path);
        if (path.length() == 0 || !file.isFile())
            return;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                List<Block> stack = new ArrayList<>();
                stack.add(root);
                String line;
                while ((line = reader.readLine()) != null) {
                    int comment = line.indexOf('#');
                    if (comment >= 0)
                        line = line.substring(0, comment);
                    // Braces count as words of their own, also when written against a name
                    String[] words = line.replace("{", " { ").replace("}", " } ").trim().split("\\s+");
                    for (int i = 0; i < words.length; i++) {
                        Block top = stack.get(stack.size() - 1);
                        if (words[i].isEmpty())
                            continue;
                        if (words[i].equals("}")) {
                            if (stack.size() > 1)
                                stack.remove(stack.size() - 1);
                        } else if (i + 1 < words.length && words[i + 1].equals("{")) {
                            Block block = new Block(words[i]);
                            top.children.add(block);
                            stack.add(block);
                            i++;
                        } else if (i + 1 < words.length && !words[i + 1].equals("}")) {
                            top.values.add(new String[]{words[i], words[i + 1]});
                            i++;
                        }
                    }
                }
                loaded = true;
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            Progress.logE("ConfFileParser", e);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * @return true when the file holds a primary hardware module with outputs
     */
    public boolean isValid() {
        return outputs() != null;
    }

    private Block outputs() {
        Block modules = root.child("audio_hw_modules");
        Block primary = modules == null ? null : modules.child("primary");
        return primary == null ? null : primary.child("outputs");
    }

    /**
     * Finds the primary module's first direct output (flags with AUDIO_OUTPUT_FLAG_DIRECT) and adds
     * its sampling rates, flags, formats and channel masks to the lists.
     * @param offload true to look for a compress-offload output, false to pass those by
     * @return false when there is no such output
     */
    public boolean getOutputProfile(ArrayList<Integer> sampleRates, ArrayList<String> flags, ArrayList<String> formats,
                                    ArrayList<String> channelMasks, boolean offload) {
        Block outputs = outputs();
        if (outputs == null)
            return false;
        for (Block output : outputs.children) {
            String outputFlags = output.value("flags");
            if (outputFlags == null || !outputFlags.contains("AUDIO_OUTPUT_FLAG_DIRECT")
                    || outputFlags.contains("AUDIO_OUTPUT_FLAG_COMPRESS_OFFLOAD") != offload)
                continue;
            for (String flag : outputFlags.split("\\|"))
                flags.add(flag);
            String rates = output.value("sampling_rates");
            if (rates != null) {
                for (String rate : rates.split("\\|")) {
                    // Entries such as "dynamic" are not numbers
                    if (rate.matches("\\d+"))
                        sampleRates.add(Integer.parseInt(rate));
                }
            }
            String outputFormats = output.value("formats");
            if (outputFormats != null)
                for (String format : outputFormats.split("\\|"))
                    formats.add(format);
            String masks = output.value("channel_masks");
            if (masks != null)
                for (String mask : masks.split("\\|"))
                    channelMasks.add(mask);
            return true;
        }
        return false;
    }
}
