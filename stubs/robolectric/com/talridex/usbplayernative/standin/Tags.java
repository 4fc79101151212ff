/*
 * Stand-in for the native engine's tag and stream-info reading (taglib and avformat in the real
 * libraries), not the real decoder: it reads a track's tags and audio properties from the file
 * itself with jaudiotagger (FLAC, MP3, M4A, OGG, WAV, AIFF, WMA) and writes edited tags and album
 * art back into the file. A track that lives elsewhere (HTTP, SMB, a descriptor) is copied from its
 * stream provider to a temporary file first.
 */
package com.talridex.usbplayernative.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.id3.valuepair.ImageFormats;

final class Tags {
  static {
    Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
  }

  private Tags() {
  }

  /** A track of a cue sheet: a part of its file, whose title and length the sheet gave. */
  static boolean partOfFile(Record t) {
    return t.getInt("DurationCDFrames") != 0;
  }

  /** The file extension of a name or URL, lower case, or "". */
  static String extension(String name) {
    int q = name.indexOf('?');
    String n = q >= 0 ? name.substring(0, q) : name;
    int dot = n.lastIndexOf('.');
    return dot < 0 || dot < n.lastIndexOf('/') ? "" : n.substring(dot + 1).toLowerCase(Locale.ROOT);
  }

  /** Opens the track's file: the provider's own file, the file named, or a copy of the provider's bytes. */
  static AudioFile open(String fileName, Stream stream) throws Exception {
    File f = stream != null ? stream.file() : null;
    if (f == null && fileName != null && new File(fileName).isFile())
      f = new File(fileName);
    if (f != null) {
      String ext = extension(fileName != null && !fileName.isEmpty() ? fileName : f.getName());
      return ext.isEmpty() || !ext.equals(extension(f.getName())) ? AudioFileIO.readAs(f, ext) : AudioFileIO.read(f);
    }
    if (stream == null)
      throw new IOException("no file and no stream provider for " + fileName);
    String ext = extension(fileName == null ? "" : fileName);
    File copy = File.createTempFile("standin-track", "." + ext);
    copy.deleteOnExit();
    long keep = stream.pos;
    stream.seek(0, 0);
    try (FileOutputStream out = new FileOutputStream(copy)) {
      byte[] buf = new byte[65536];
      int n;
      while ((n = stream.getRawData(buf, buf.length)) > 0)
        out.write(buf, 0, n);
    }
    stream.seek(keep, 0);
    return AudioFileIO.readAs(copy, ext);
  }

  /**
   * Fills the track from its file: tags and audio properties; with withArt also the embedded
   * picture's bytes. Fields that are already set stay unless override.
   */
  static boolean fill(Record t, Stream stream, boolean withArt, boolean override) {
    AudioFile af;
    try {
      af = open(t.getString("FileName"), stream);
    } catch (Exception e) {
      return false;
    }
    AudioHeader h = af.getAudioHeader();
    Tag tag = af.getTag();
    if (tag != null) {
      text(t, "Title", tag, FieldKey.TITLE, override);
      text(t, "Artist", tag, FieldKey.ARTIST, override);
      text(t, "Album", tag, FieldKey.ALBUM, override);
      text(t, "AlbumArtist", tag, FieldKey.ALBUM_ARTIST, override);
      text(t, "Genre", tag, FieldKey.GENRE, override);
      text(t, "Composer", tag, FieldKey.COMPOSER, override);
      text(t, "Comment", tag, FieldKey.COMMENT, override);
      text(t, "Lyrics", tag, FieldKey.LYRICS, override);
      number(t, "Year", first(tag, FieldKey.YEAR), override);
      number(t, "TrackNr", first(tag, FieldKey.TRACK), override);
      number(t, "DiscNr", first(tag, FieldKey.DISC_NO), override);
      List<Artwork> art = tag.getArtworkList();
      t.put("ContainsEmbeddedAlbumArt", !art.isEmpty());
      if (withArt && !art.isEmpty())
        t.put("EmbeddedAlbumArtData", art.get(0).getBinaryData());
    }
    if (h != null) {
      if (override || !t.has("Duration"))
        t.put("Duration", h.getPreciseTrackLength());
      t.put("SampleRate", h.getSampleRateAsNumber());
      t.put("Resolution", h.getBitsPerSample());
      t.put("Channels", channels(h.getChannels()));
      t.put("BitRate", (int) h.getBitRateAsNumber());
      t.put("Encoder", h.getEncodingType());
      if (h.getNoOfSamples() != null)
        t.put("DurationInFrames", h.getNoOfSamples().intValue());
      boolean hiRes = h.isLossless() && (h.getBitsPerSample() > 16 || h.getSampleRateAsNumber() > 48000);
      t.put("various:HiResLossless", hiRes ? "1" : "0");
    }
    t.put("Seekable", stream == null || stream.size() >= 0);
    t.put("DetailsFilled", true);
    return true;
  }

  /** The field's first value, without the NUL ends that RIFF INFO texts carry. */
  private static String first(Tag tag, FieldKey key) {
    try {
      return tag.getFirst(key).replaceAll("\\u0000+$", "").trim();
    } catch (RuntimeException e) {
      return "";
    }
  }

  private static void text(Record t, String field, Tag tag, FieldKey key, boolean override) {
    String v = first(tag, key);
    if (!v.isEmpty() && (override || !t.has(field)))
      t.put(field, v);
  }

  /** Leading digits: "2003-05-01" is 2003, "3/12" is 3. */
  private static void number(Record t, String field, String v, boolean override) {
    int end = 0;
    while (end < v.length() && Character.isDigit(v.charAt(end)))
      end++;
    if (end > 0 && end < 10 && (override || !t.has(field)))
      t.put(field, Integer.parseInt(v.substring(0, end)));
  }

  private static int channels(String s) {
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return s.toLowerCase(Locale.ROOT).contains("mono") ? 1 : 2;
    }
  }

  /** Writes the edited tags into the file; an empty text or a number of 0 removes the field. */
  static boolean save(String fileName, String title, String album, String artist, String albumArtist, String genre, String composer, int track, int year) {
    try {
      AudioFile af = AudioFileIO.read(new File(fileName));
      Tag tag = af.getTagOrCreateAndSetDefault();
      set(tag, FieldKey.TITLE, title);
      set(tag, FieldKey.ARTIST, artist);
      set(tag, FieldKey.ALBUM, album);
      set(tag, FieldKey.ALBUM_ARTIST, albumArtist);
      set(tag, FieldKey.GENRE, genre);
      set(tag, FieldKey.COMPOSER, composer);
      set(tag, FieldKey.TRACK, track > 0 ? Integer.toString(track) : "");
      set(tag, FieldKey.YEAR, year > 0 ? Integer.toString(year) : "");
      af.commit();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static void set(Tag tag, FieldKey key, String value) throws Exception {
    if (value == null || value.isEmpty())
      tag.deleteField(key);
    else
      tag.setField(key, value);
  }

  /** The first embedded picture, or null. */
  static byte[] art(String fileName, Stream stream) {
    try {
      Tag tag = open(fileName, stream).getTag();
      List<Artwork> art = tag == null ? null : tag.getArtworkList();
      return art == null || art.isEmpty() ? null : art.get(0).getBinaryData();
    } catch (Exception e) {
      return null;
    }
  }

  static boolean embedArt(String fileName, Stream stream, byte[] image, boolean deleteExisting) {
    try {
      File f = stream != null && stream.file() != null ? stream.file() : new File(fileName);
      AudioFile af = AudioFileIO.read(f);
      Tag tag = af.getTagOrCreateAndSetDefault();
      if (deleteExisting)
        tag.deleteArtworkField();
      Artwork a = ArtworkFactory.getNew();
      a.setBinaryData(image);
      a.setMimeType(ImageFormats.getMimeTypeForBinarySignature(image));
      a.setPictureType(3);
      tag.addField(a);
      af.commit();
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
