/*
 * Stand-in for the native engine: the Robolectric shadow of AudioUtilsJNI, registered in
 * robolectric.properties, that gives the SWIG natives of com.talridex.usbplayernative their
 * behaviour on this host (the phone here) in place of libauaudioutils and the 13 libraries loaded
 * before it (decoders, tag reading, resampling, USB audio, DSD, MQA). It is not the real DSP or USB
 * driver: native objects live in Heap by pointer value, records keep their fields (Record), tags
 * and audio properties come from the files (Tags), stream providers read real bytes (Stream), and
 * the audio server plays by the clock without processing sound (Engine, Dsp, Pcm). Only the
 * natives that the Java code reaches are implemented; any other stays a no-op.
 *
 * Loading. On a phone the app's System.loadLibrary calls (USBAudioPlayerPROTrial.onCreate and
 * MediaPlaybackService.loadLibraries) load the 14 libraries, after checking that
 * libauaudioutils.so is in the application's nativeLibraryDir. Here the build makes an empty
 * shared library of each of those names for this machine (tools/native-placeholders.sh) in the
 * folder that the test JVM's java.library.path names, where System.loadLibrary finds and loads it,
 * and the natives then reach this shadow; ShadowMultiDex puts libauaudioutils.so in the
 * nativeLibraryDir when the application is attached (MultiDex.install, the step that installs the
 * app's code), so the presence check finds it. No line of the app changes for it, and no app class
 * is instrumented, so all of them read the same clock (System.currentTimeMillis).
 */
package com.talridex.usbplayernative.standin;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.AudioUtilsJNI;
import com.talridex.usbplayernative.DoubleBuffer;
import com.talridex.usbplayernative.DoubleVector;
import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;
import com.talridex.usbplayernative.ESDGenre;
import com.talridex.usbplayernative.ESDPlayList;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.ESDTrackInfoVector;
import com.talridex.usbplayernative.FileQueue;
import com.talridex.usbplayernative.FileStreamProvider;
import com.talridex.usbplayernative.GraphicEQ;
import com.talridex.usbplayernative.HTTPStreamProvider;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.IVolumeControllerVector;
import com.talridex.usbplayernative.Insert;
import com.talridex.usbplayernative.IntVector;
import com.talridex.usbplayernative.NativeNetworkPerformanceTuple;
import com.talridex.usbplayernative.NativeNetworkPerformanceTupleVector;
import com.talridex.usbplayernative.OutputDevice;
import com.talridex.usbplayernative.Parm;
import com.talridex.usbplayernative.ParmVector;
import com.talridex.usbplayernative.SambaV2InputStreamProvider;
import com.talridex.usbplayernative.UPnPStreamOutputDevice;
import com.talridex.usbplayernative.eXtreamInsert;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioUtilsJNI.class)
public class ShadowAudioUtilsJNI {
  /** The tag charset. */
  private static String charSet;

  private static Record rec(long p) {
    return Record.at(p);
  }

  private static Engine server(long p) {
    return Engine.at(p);
  }

  private static Stream stream(long p) {
    return Heap.orNull(p, Stream.class);
  }

  private static long newRecord() {
    return new Record().ptr;
  }

  // Records: ESDTrackInfo, ESDAlbum, ESDArtist, ESDGenre, ESDPlayList.

  @Implementation protected static long ESDTrackInfo_getNewESDTrackInfo__SWIG_0() { return newRecord(); }
  @Implementation protected static long ESDAlbum_getNewESDAlbum() { return newRecord(); }
  @Implementation protected static long ESDArtist_getNewESDArtist() { return newRecord(); }
  @Implementation protected static long ESDGenre_getNewESDGenre() { return newRecord(); }
  @Implementation protected static long ESDPlayList_getNewESDPlayList() { return newRecord(); }
  @Implementation protected static void delete_ESDTrackInfo(long p) { Heap.free(p); }
  @Implementation protected static void ESDTrackInfo_deleteESDTrackInfo(long p, ESDTrackInfo o) { Heap.free(p); }
  @Implementation protected static void delete_ESDAlbum(long p) { Heap.free(p); }
  @Implementation protected static void delete_ESDArtist(long p) { Heap.free(p); }
  @Implementation protected static void delete_ESDGenre(long p) { Heap.free(p); }
  @Implementation protected static void delete_ESDPlayList(long p) { Heap.free(p); }

  @Implementation
  protected static void ESDTrackInfo_copyTo(long src, ESDTrackInfo srcObj, long dest, ESDTrackInfo destObj) {
    rec(dest).copyFrom(rec(src));
  }

  @Implementation protected static String ESDTrackInfo_getUniqueID(long p, ESDTrackInfo o) { return rec(p).firstOf("ID", "FileName"); }
  @Implementation protected static String ESDAlbum_getUniqueID(long p, ESDAlbum o) { return rec(p).firstOf("ID", "Title"); }
  @Implementation protected static String ESDArtist_getUniqueID(long p, ESDArtist o) { return rec(p).firstOf("ID", "Name"); }
  @Implementation protected static String ESDGenre_getUniqueID(long p, ESDGenre o) { return rec(p).firstOf("ID", "Title"); }
  @Implementation protected static String ESDPlayList_getUniqueID(long p, ESDPlayList o) { return rec(p).firstOf("ID", "Title"); }
  @Implementation protected static int ESDPlayList_getPlayListType(long p, ESDPlayList o) { return rec(p).getInt("PlayListType"); }
  @Implementation protected static void ESDPlayList_setFilePlayList(long p, ESDPlayList o, boolean v) { rec(p).put("PlayListType", v ? 1 : 0); }

  @Implementation protected static void ESDTrackInfo_setESDAlbum(long p, ESDTrackInfo o, long a, ESDAlbum ao) { rec(p).put("ESDAlbum", a); }
  @Implementation protected static long ESDTrackInfo_getESDAlbum(long p, ESDTrackInfo o) { return rec(p).getLong("ESDAlbum"); }
  @Implementation protected static void ESDTrackInfo_setESDArtist(long p, ESDTrackInfo o, long a, ESDArtist ao) { rec(p).put("ESDArtist", a); }
  @Implementation protected static long ESDTrackInfo_getESDArtist(long p, ESDTrackInfo o) { return rec(p).getLong("ESDArtist"); }
  @Implementation protected static void ESDTrackInfo_MetaStreamProvider_set(long p, ESDTrackInfo o, long s, IStreamProvider so) { rec(p).put("MetaStreamProvider", s); }
  @Implementation protected static long ESDTrackInfo_MetaStreamProvider_get(long p, ESDTrackInfo o) { return rec(p).getLong("MetaStreamProvider"); }
  @Implementation protected static void ESDTrackInfo_putInVariousMap(long p, ESDTrackInfo o, String name, String value) { rec(p).put("various:" + name, value); }
  @Implementation protected static String ESDTrackInfo_getFromVariousMap(long p, ESDTrackInfo o, String name) { return rec(p).getString("various:" + name); }

  // The records' fields: each _get reads back what its _set stored.


  @Implementation protected static String ESDAlbum_AddedAt_get(long p, ESDAlbum o) { return rec(p).getString("AddedAt"); }
  @Implementation protected static void ESDAlbum_AddedAt_set(long p, ESDAlbum o, String v) { rec(p).put("AddedAt", v); }
  @Implementation protected static String ESDAlbum_ArtFile_get(long p, ESDAlbum o) { return rec(p).getString("ArtFile"); }
  @Implementation protected static void ESDAlbum_ArtFile_set(long p, ESDAlbum o, String v) { rec(p).put("ArtFile", v); }
  @Implementation protected static String ESDAlbum_ArtURL_get(long p, ESDAlbum o) { return rec(p).getString("ArtURL"); }
  @Implementation protected static void ESDAlbum_ArtURL_set(long p, ESDAlbum o, String v) { rec(p).put("ArtURL", v); }
  @Implementation protected static String ESDAlbum_ArtistID_get(long p, ESDAlbum o) { return rec(p).getString("ArtistID"); }
  @Implementation protected static void ESDAlbum_ArtistID_set(long p, ESDAlbum o, String v) { rec(p).put("ArtistID", v); }
  @Implementation protected static String ESDAlbum_Artist_get(long p, ESDAlbum o) { return rec(p).getString("Artist"); }
  @Implementation protected static void ESDAlbum_Artist_set(long p, ESDAlbum o, String v) { rec(p).put("Artist", v); }
  @Implementation protected static String ESDAlbum_AudioQuality_get(long p, ESDAlbum o) { return rec(p).getString("AudioQuality"); }
  @Implementation protected static void ESDAlbum_AudioQuality_set(long p, ESDAlbum o, String v) { rec(p).put("AudioQuality", v); }
  @Implementation protected static String ESDAlbum_CacheArtFileName_get(long p, ESDAlbum o) { return rec(p).getString("CacheArtFileName"); }
  @Implementation protected static void ESDAlbum_CacheArtFileName_set(long p, ESDAlbum o, String v) { rec(p).put("CacheArtFileName", v); }
  @Implementation protected static boolean ESDAlbum_DeletableFromStorage_get(long p, ESDAlbum o) { return rec(p).getBoolean("DeletableFromStorage"); }
  @Implementation protected static String ESDAlbum_Genre_get(long p, ESDAlbum o) { return rec(p).getString("Genre"); }
  @Implementation protected static void ESDAlbum_Genre_set(long p, ESDAlbum o, String v) { rec(p).put("Genre", v); }
  @Implementation protected static String ESDAlbum_ID_get(long p, ESDAlbum o) { return rec(p).getString("ID"); }
  @Implementation protected static void ESDAlbum_ID_set(long p, ESDAlbum o, String v) { rec(p).put("ID", v); }
  @Implementation protected static int ESDAlbum_NrOfTracks_get(long p, ESDAlbum o) { return rec(p).getInt("NrOfTracks"); }
  @Implementation protected static void ESDAlbum_NrOfTracks_set(long p, ESDAlbum o, int v) { rec(p).put("NrOfTracks", v); }
  @Implementation protected static int ESDAlbum_Rating_get(long p, ESDAlbum o) { return rec(p).getInt("Rating"); }
  @Implementation protected static void ESDAlbum_Rating_set(long p, ESDAlbum o, int v) { rec(p).put("Rating", v); }
  @Implementation protected static String ESDAlbum_ThumbnailArtURL_get(long p, ESDAlbum o) { return rec(p).getString("ThumbnailArtURL"); }
  @Implementation protected static void ESDAlbum_ThumbnailArtURL_set(long p, ESDAlbum o, String v) { rec(p).put("ThumbnailArtURL", v); }
  @Implementation protected static String ESDAlbum_Title_get(long p, ESDAlbum o) { return rec(p).getString("Title"); }
  @Implementation protected static void ESDAlbum_Title_set(long p, ESDAlbum o, String v) { rec(p).put("Title", v); }
  @Implementation protected static int ESDAlbum_Year_get(long p, ESDAlbum o) { return rec(p).getInt("Year"); }
  @Implementation protected static void ESDAlbum_Year_set(long p, ESDAlbum o, int v) { rec(p).put("Year", v); }
  @Implementation protected static String ESDAlbum_embeddedArtTrackID_get(long p, ESDAlbum o) { return rec(p).getString("embeddedArtTrackID"); }
  @Implementation protected static void ESDAlbum_embeddedArtTrackID_set(long p, ESDAlbum o, String v) { rec(p).put("embeddedArtTrackID", v); }
  @Implementation protected static boolean ESDAlbum_isMQA_get(long p, ESDAlbum o) { return rec(p).getBoolean("isMQA"); }
  @Implementation protected static void ESDAlbum_isMQA_set(long p, ESDAlbum o, boolean v) { rec(p).put("isMQA", v); }
  @Implementation protected static boolean ESDAlbum_isMultiDisc_get(long p, ESDAlbum o) { return rec(p).getBoolean("isMultiDisc"); }
  @Implementation protected static void ESDAlbum_isMultiDisc_set(long p, ESDAlbum o, boolean v) { rec(p).put("isMultiDisc", v); }
  @Implementation protected static String ESDArtist_AddedAt_get(long p, ESDArtist o) { return rec(p).getString("AddedAt"); }
  @Implementation protected static void ESDArtist_AddedAt_set(long p, ESDArtist o, String v) { rec(p).put("AddedAt", v); }
  @Implementation protected static String ESDArtist_ArtURL_get(long p, ESDArtist o) { return rec(p).getString("ArtURL"); }
  @Implementation protected static void ESDArtist_ArtURL_set(long p, ESDArtist o, String v) { rec(p).put("ArtURL", v); }
  @Implementation protected static String ESDArtist_ID_get(long p, ESDArtist o) { return rec(p).getString("ID"); }
  @Implementation protected static void ESDArtist_ID_set(long p, ESDArtist o, String v) { rec(p).put("ID", v); }
  @Implementation protected static String ESDArtist_Name_get(long p, ESDArtist o) { return rec(p).getString("Name"); }
  @Implementation protected static void ESDArtist_Name_set(long p, ESDArtist o, String v) { rec(p).put("Name", v); }
  @Implementation protected static int ESDArtist_Rating_get(long p, ESDArtist o) { return rec(p).getInt("Rating"); }
  @Implementation protected static void ESDArtist_Rating_set(long p, ESDArtist o, int v) { rec(p).put("Rating", v); }
  @Implementation protected static String ESDArtist_ThumbnailArtURL_get(long p, ESDArtist o) { return rec(p).getString("ThumbnailArtURL"); }
  @Implementation protected static void ESDArtist_ThumbnailArtURL_set(long p, ESDArtist o, String v) { rec(p).put("ThumbnailArtURL", v); }
  @Implementation protected static String ESDPlayList_AddedAt_get(long p, ESDPlayList o) { return rec(p).getString("AddedAt"); }
  @Implementation protected static void ESDPlayList_AddedAt_set(long p, ESDPlayList o, String v) { rec(p).put("AddedAt", v); }
  @Implementation protected static String ESDPlayList_ArtURL_get(long p, ESDPlayList o) { return rec(p).getString("ArtURL"); }
  @Implementation protected static void ESDPlayList_ArtURL_set(long p, ESDPlayList o, String v) { rec(p).put("ArtURL", v); }
  @Implementation protected static long ESDPlayList_CreatedAt_get(long p, ESDPlayList o) { return rec(p).getLong("CreatedAt"); }
  @Implementation protected static void ESDPlayList_CreatedAt_set(long p, ESDPlayList o, long v) { rec(p).put("CreatedAt", v); }
  @Implementation protected static String ESDPlayList_Description_get(long p, ESDPlayList o) { return rec(p).getString("Description"); }
  @Implementation protected static void ESDPlayList_Description_set(long p, ESDPlayList o, String v) { rec(p).put("Description", v); }
  @Implementation protected static String ESDPlayList_ID_get(long p, ESDPlayList o) { return rec(p).getString("ID"); }
  @Implementation protected static void ESDPlayList_ID_set(long p, ESDPlayList o, String v) { rec(p).put("ID", v); }
  @Implementation protected static boolean ESDPlayList_IsAndroidDB_get(long p, ESDPlayList o) { return rec(p).getBoolean("IsAndroidDB"); }
  @Implementation protected static void ESDPlayList_IsAndroidDB_set(long p, ESDPlayList o, boolean v) { rec(p).put("IsAndroidDB", v); }
  @Implementation protected static boolean ESDPlayList_IsBookmark_get(long p, ESDPlayList o) { return rec(p).getBoolean("IsBookmark"); }
  @Implementation protected static void ESDPlayList_IsBookmark_set(long p, ESDPlayList o, boolean v) { rec(p).put("IsBookmark", v); }
  @Implementation protected static int ESDPlayList_ModelNr_get(long p, ESDPlayList o) { return rec(p).getInt("ModelNr"); }
  @Implementation protected static void ESDPlayList_ModelNr_set(long p, ESDPlayList o, int v) { rec(p).put("ModelNr", v); }
  @Implementation protected static String ESDPlayList_References_get(long p, ESDPlayList o) { return rec(p).getString("References"); }
  @Implementation protected static void ESDPlayList_References_set(long p, ESDPlayList o, String v) { rec(p).put("References", v); }
  @Implementation protected static String ESDPlayList_ThumbnailArtURL_get(long p, ESDPlayList o) { return rec(p).getString("ThumbnailArtURL"); }
  @Implementation protected static void ESDPlayList_ThumbnailArtURL_set(long p, ESDPlayList o, String v) { rec(p).put("ThumbnailArtURL", v); }
  @Implementation protected static String ESDPlayList_Title_get(long p, ESDPlayList o) { return rec(p).getString("Title"); }
  @Implementation protected static void ESDPlayList_Title_set(long p, ESDPlayList o, String v) { rec(p).put("Title", v); }
  @Implementation protected static long ESDPlayList_UpdatedAt_get(long p, ESDPlayList o) { return rec(p).getLong("UpdatedAt"); }
  @Implementation protected static void ESDPlayList_UpdatedAt_set(long p, ESDPlayList o, long v) { rec(p).put("UpdatedAt", v); }
  @Implementation protected static String ESDGenre_ArtURL_get(long p, ESDGenre o) { return rec(p).getString("ArtURL"); }
  @Implementation protected static void ESDGenre_ArtURL_set(long p, ESDGenre o, String v) { rec(p).put("ArtURL", v); }
  @Implementation protected static String ESDGenre_ID_get(long p, ESDGenre o) { return rec(p).getString("ID"); }
  @Implementation protected static void ESDGenre_ID_set(long p, ESDGenre o, String v) { rec(p).put("ID", v); }
  @Implementation protected static String ESDGenre_ThumbnailArtURL_get(long p, ESDGenre o) { return rec(p).getString("ThumbnailArtURL"); }
  @Implementation protected static void ESDGenre_ThumbnailArtURL_set(long p, ESDGenre o, String v) { rec(p).put("ThumbnailArtURL", v); }
  @Implementation protected static String ESDGenre_Title_get(long p, ESDGenre o) { return rec(p).getString("Title"); }
  @Implementation protected static void ESDGenre_Title_set(long p, ESDGenre o, String v) { rec(p).put("Title", v); }
  @Implementation protected static void ESDTrackInfo_Encoder_set(long p, ESDTrackInfo o, String v) { rec(p).put("Encoder", v); }
  @Implementation protected static String ESDTrackInfo_Encoder_get(long p, ESDTrackInfo o) { return rec(p).getString("Encoder"); }
  @Implementation protected static void ESDTrackInfo_Album_set(long p, ESDTrackInfo o, String v) { rec(p).put("Album", v); }
  @Implementation protected static String ESDTrackInfo_Album_get(long p, ESDTrackInfo o) { return rec(p).getString("Album"); }
  @Implementation protected static void ESDTrackInfo_AlbumID_set(long p, ESDTrackInfo o, String v) { rec(p).put("AlbumID", v); }
  @Implementation protected static String ESDTrackInfo_AlbumID_get(long p, ESDTrackInfo o) { return rec(p).getString("AlbumID"); }
  @Implementation protected static void ESDTrackInfo_Composer_set(long p, ESDTrackInfo o, String v) { rec(p).put("Composer", v); }
  @Implementation protected static String ESDTrackInfo_Composer_get(long p, ESDTrackInfo o) { return rec(p).getString("Composer"); }
  @Implementation protected static String ESDTrackInfo_Title_get(long p, ESDTrackInfo o) { return rec(p).getString("Title"); }
  @Implementation protected static void ESDTrackInfo_Title_set(long p, ESDTrackInfo o, String v) { rec(p).put("Title", v); }
  @Implementation protected static int ESDTrackInfo_TrackNr_get(long p, ESDTrackInfo o) { return rec(p).getInt("TrackNr"); }
  @Implementation protected static void ESDTrackInfo_TrackNr_set(long p, ESDTrackInfo o, int v) { rec(p).put("TrackNr", v); }
  @Implementation protected static int ESDTrackInfo_DiscNr_get(long p, ESDTrackInfo o) { return rec(p).getInt("DiscNr"); }
  @Implementation protected static void ESDTrackInfo_DiscNr_set(long p, ESDTrackInfo o, int v) { rec(p).put("DiscNr", v); }
  @Implementation protected static int ESDTrackInfo_Channels_get(long p, ESDTrackInfo o) { return rec(p).getInt("Channels"); }
  @Implementation protected static int ESDTrackInfo_Resolution_get(long p, ESDTrackInfo o) { return rec(p).getInt("Resolution"); }
  @Implementation protected static void ESDTrackInfo_Resolution_set(long p, ESDTrackInfo o, int v) { rec(p).put("Resolution", v); }
  @Implementation protected static int ESDTrackInfo_DatabaseNr_get(long p, ESDTrackInfo o) { return rec(p).getInt("DatabaseNr"); }
  @Implementation protected static void ESDTrackInfo_DatabaseNr_set(long p, ESDTrackInfo o, int v) { rec(p).put("DatabaseNr", v); }
  @Implementation protected static int ESDTrackInfo_DatabaseState_get(long p, ESDTrackInfo o) { return rec(p).getInt("DatabaseState"); }
  @Implementation protected static int ESDTrackInfo_FillState_get(long p, ESDTrackInfo o) { return rec(p).getInt("FillState"); }
  @Implementation protected static String ESDTrackInfo_ID3_get(long p, ESDTrackInfo o) { return rec(p).getString("ID3"); }
  @Implementation protected static void ESDTrackInfo_ID3_set(long p, ESDTrackInfo o, String v) { rec(p).put("ID3", v); }
  @Implementation protected static int ESDTrackInfo_ModelNr_get(long p, ESDTrackInfo o) { return rec(p).getInt("ModelNr"); }
  @Implementation protected static void ESDTrackInfo_ModelNr_set(long p, ESDTrackInfo o, int v) { rec(p).put("ModelNr", v); }
  @Implementation protected static int ESDTrackInfo_OffsetCDFramesInFile_get(long p, ESDTrackInfo o) { return rec(p).getInt("OffsetCDFramesInFile"); }
  @Implementation protected static void ESDTrackInfo_OffsetCDFramesInFile_set(long p, ESDTrackInfo o, int v) { rec(p).put("OffsetCDFramesInFile", v); }
  @Implementation protected static int ESDTrackInfo_DurationInFrames_get(long p, ESDTrackInfo o) { return rec(p).getInt("DurationInFrames"); }
  @Implementation protected static double ESDTrackInfo_Duration_get(long p, ESDTrackInfo o) { return rec(p).getDouble("Duration"); }
  @Implementation protected static void ESDTrackInfo_Duration_set(long p, ESDTrackInfo o, double v) { rec(p).put("Duration", v); }
  @Implementation protected static String ESDTrackInfo_FileName_get(long p, ESDTrackInfo o) { return rec(p).getString("FileName"); }
  @Implementation protected static void ESDTrackInfo_FileName_set(long p, ESDTrackInfo o, String v) { rec(p).put("FileName", v); }
  @Implementation protected static void ESDTrackInfo_DetailsFilled_set(long p, ESDTrackInfo o, boolean v) { rec(p).put("DetailsFilled", v); }
  @Implementation protected static boolean ESDTrackInfo_DetailsFilled_get(long p, ESDTrackInfo o) { return rec(p).getBoolean("DetailsFilled"); }
  @Implementation protected static String ESDTrackInfo_CacheFileName_get(long p, ESDTrackInfo o) { return rec(p).getString("CacheFileName"); }
  @Implementation protected static boolean ESDTrackInfo_DeletableFromStorage_get(long p, ESDTrackInfo o) { return rec(p).getBoolean("DeletableFromStorage"); }
  @Implementation protected static String ESDTrackInfo_ExtraDescription_get(long p, ESDTrackInfo o) { return rec(p).getString("ExtraDescription"); }
  @Implementation protected static void ESDTrackInfo_ExtraDescription_set(long p, ESDTrackInfo o, String v) { rec(p).put("ExtraDescription", v); }
  @Implementation protected static String ESDTrackInfo_AdditionalMeta_get(long p, ESDTrackInfo o) { return rec(p).getString("AdditionalMeta"); }
  @Implementation protected static void ESDTrackInfo_AdditionalMeta_set(long p, ESDTrackInfo o, String v) { rec(p).put("AdditionalMeta", v); }
  @Implementation protected static String ESDTrackInfo_StreamTitle_get(long p, ESDTrackInfo o) { return rec(p).getString("StreamTitle"); }
  @Implementation protected static void ESDTrackInfo_SampleRate_set(long p, ESDTrackInfo o, int v) { rec(p).put("SampleRate", v); }
  @Implementation protected static int ESDTrackInfo_SampleRate_get(long p, ESDTrackInfo o) { return rec(p).getInt("SampleRate"); }
  @Implementation protected static String ESDTrackInfo_Comment_get(long p, ESDTrackInfo o) { return rec(p).getString("Comment"); }
  @Implementation protected static void ESDTrackInfo_BitRate_set(long p, ESDTrackInfo o, int v) { rec(p).put("BitRate", v); }
  @Implementation protected static int ESDTrackInfo_BitRate_get(long p, ESDTrackInfo o) { return rec(p).getInt("BitRate"); }
  @Implementation protected static void ESDTrackInfo_ArtURL_set(long p, ESDTrackInfo o, String v) { rec(p).put("ArtURL", v); }
  @Implementation protected static String ESDTrackInfo_ArtURL_get(long p, ESDTrackInfo o) { return rec(p).getString("ArtURL"); }
  @Implementation protected static void ESDTrackInfo_ThumbnailArtURL_set(long p, ESDTrackInfo o, String v) { rec(p).put("ThumbnailArtURL", v); }
  @Implementation protected static String ESDTrackInfo_ThumbnailArtURL_get(long p, ESDTrackInfo o) { return rec(p).getString("ThumbnailArtURL"); }
  @Implementation protected static void ESDTrackInfo_Year_set(long p, ESDTrackInfo o, int v) { rec(p).put("Year", v); }
  @Implementation protected static int ESDTrackInfo_Year_get(long p, ESDTrackInfo o) { return rec(p).getInt("Year"); }
  @Implementation protected static void ESDTrackInfo_Genre_set(long p, ESDTrackInfo o, String v) { rec(p).put("Genre", v); }
  @Implementation protected static String ESDTrackInfo_Genre_get(long p, ESDTrackInfo o) { return rec(p).getString("Genre"); }
  @Implementation protected static boolean ESDTrackInfo_DecodeByAVCodec_get(long p, ESDTrackInfo o) { return rec(p).getBoolean("DecodeByAVCodec"); }
  @Implementation protected static void ESDTrackInfo_DecodeByAVCodec_set(long p, ESDTrackInfo o, boolean v) { rec(p).put("DecodeByAVCodec", v); }
  @Implementation protected static boolean ESDTrackInfo_Seekable_get(long p, ESDTrackInfo o) { return rec(p).getBoolean("Seekable"); }
  @Implementation protected static void ESDTrackInfo_Seekable_set(long p, ESDTrackInfo o, boolean v) { rec(p).put("Seekable", v); }
  @Implementation protected static void ESDTrackInfo_HasReplayTrackGain_set(long p, ESDTrackInfo o, boolean v) { rec(p).put("HasReplayTrackGain", v); }
  @Implementation protected static boolean ESDTrackInfo_HasReplayTrackGain_get(long p, ESDTrackInfo o) { return rec(p).getBoolean("HasReplayTrackGain"); }
  @Implementation protected static void ESDTrackInfo_HasReplayAlbumGain_set(long p, ESDTrackInfo o, boolean v) { rec(p).put("HasReplayAlbumGain", v); }
  @Implementation protected static boolean ESDTrackInfo_HasReplayAlbumGain_get(long p, ESDTrackInfo o) { return rec(p).getBoolean("HasReplayAlbumGain"); }
  @Implementation protected static void ESDTrackInfo_ReplayTrackGain_set(long p, ESDTrackInfo o, float v) { rec(p).put("ReplayTrackGain", v); }
  @Implementation protected static float ESDTrackInfo_ReplayTrackGain_get(long p, ESDTrackInfo o) { return rec(p).getFloat("ReplayTrackGain"); }
  @Implementation protected static void ESDTrackInfo_ReplayAlbumGain_set(long p, ESDTrackInfo o, float v) { rec(p).put("ReplayAlbumGain", v); }
  @Implementation protected static float ESDTrackInfo_ReplayAlbumGain_get(long p, ESDTrackInfo o) { return rec(p).getFloat("ReplayAlbumGain"); }
  @Implementation protected static void ESDTrackInfo_DelayedAVCodecInit_set(long p, ESDTrackInfo o, boolean v) { rec(p).put("DelayedAVCodecInit", v); }
  @Implementation protected static boolean ESDTrackInfo_DelayedAVCodecInit_get(long p, ESDTrackInfo o) { return rec(p).getBoolean("DelayedAVCodecInit"); }
  @Implementation protected static boolean ESDTrackInfo_m_MQA_get(long p, ESDTrackInfo o) { return rec(p).getBoolean("m_MQA"); }
  @Implementation protected static void ESDTrackInfo_m_MQA_set(long p, ESDTrackInfo o, boolean v) { rec(p).put("m_MQA", v); }
  @Implementation protected static void ESDTrackInfo_m_forceCheckMQA_set(long p, ESDTrackInfo o, boolean v) { rec(p).put("m_forceCheckMQA", v); }
  @Implementation protected static void ESDTrackInfo_SwitchToNextSongOnFailure_set(long p, ESDTrackInfo o, boolean v) { rec(p).put("SwitchToNextSongOnFailure", v); }
  @Implementation protected static boolean ESDTrackInfo_SwitchToNextSongOnFailure_get(long p, ESDTrackInfo o) { return rec(p).getBoolean("SwitchToNextSongOnFailure"); }
  @Implementation protected static void ESDTrackInfo_LastRetry_set(long p, ESDTrackInfo o, long v) { rec(p).put("LastRetry", v); }
  @Implementation protected static byte[] ESDTrackInfo_EmbeddedAlbumArtData_get(long p, ESDTrackInfo o) { return rec(p).bytes("EmbeddedAlbumArtData"); }
  @Implementation protected static void ESDTrackInfo_ContainsEmbeddedAlbumArt_set(long p, ESDTrackInfo o, boolean v) { rec(p).put("ContainsEmbeddedAlbumArt", v); }
  @Implementation protected static boolean ESDTrackInfo_ContainsEmbeddedAlbumArt_get(long p, ESDTrackInfo o) { return rec(p).getBoolean("ContainsEmbeddedAlbumArt"); }
  @Implementation protected static void ESDTrackInfo_OriginalSampleRate_set(long p, ESDTrackInfo o, int v) { rec(p).put("OriginalSampleRate", v); }
  @Implementation protected static int ESDTrackInfo_OriginalSampleRate_get(long p, ESDTrackInfo o) { return rec(p).getInt("OriginalSampleRate"); }
  @Implementation protected static String ESDTrackInfo_OriginalSampleRateString_get(long p, ESDTrackInfo o) { return rec(p).getString("OriginalSampleRateString"); }
  @Implementation protected static void ESDTrackInfo_ID_set(long p, ESDTrackInfo o, String v) { rec(p).put("ID", v); }
  @Implementation protected static String ESDTrackInfo_ID_get(long p, ESDTrackInfo o) { return rec(p).getString("ID"); }
  @Implementation protected static void ESDTrackInfo_ExternalID_set(long p, ESDTrackInfo o, String v) { rec(p).put("ExternalID", v); }
  @Implementation protected static String ESDTrackInfo_ExternalID_get(long p, ESDTrackInfo o) { return rec(p).getString("ExternalID"); }
  @Implementation protected static void ESDTrackInfo_Rating_set(long p, ESDTrackInfo o, int v) { rec(p).put("Rating", v); }
  @Implementation protected static int ESDTrackInfo_Rating_get(long p, ESDTrackInfo o) { return rec(p).getInt("Rating"); }
  @Implementation protected static void ESDTrackInfo_AddedAt_set(long p, ESDTrackInfo o, String v) { rec(p).put("AddedAt", v); }
  @Implementation protected static String ESDTrackInfo_AddedAt_get(long p, ESDTrackInfo o) { return rec(p).getString("AddedAt"); }
  @Implementation protected static void ESDTrackInfo_ArtistID_set(long p, ESDTrackInfo o, String v) { rec(p).put("ArtistID", v); }
  @Implementation protected static String ESDTrackInfo_ArtistID_get(long p, ESDTrackInfo o) { return rec(p).getString("ArtistID"); }
  @Implementation protected static void ESDTrackInfo_AlbumArtist_set(long p, ESDTrackInfo o, String v) { rec(p).put("AlbumArtist", v); }
  @Implementation protected static String ESDTrackInfo_AlbumArtist_get(long p, ESDTrackInfo o) { return rec(p).getString("AlbumArtist"); }
  @Implementation protected static void ESDTrackInfo_Artist_set(long p, ESDTrackInfo o, String v) { rec(p).put("Artist", v); }
  @Implementation protected static String ESDTrackInfo_Artist_get(long p, ESDTrackInfo o) { return rec(p).getString("Artist"); }
  @Implementation protected static void ESDTrackInfo_Buffering_set(long p, ESDTrackInfo o, boolean v) { rec(p).put("Buffering", v); }
  @Implementation protected static boolean ESDTrackInfo_Buffering_get(long p, ESDTrackInfo o) { return rec(p).getBoolean("Buffering"); }
  @Implementation protected static void ESDTrackInfo_Work_set(long p, ESDTrackInfo o, String v) { rec(p).put("Work", v); }
  @Implementation protected static String ESDTrackInfo_Work_get(long p, ESDTrackInfo o) { return rec(p).getString("Work"); }
  @Implementation protected static void ESDTrackInfo_Lyrics_set(long p, ESDTrackInfo o, String v) { rec(p).put("Lyrics", v); }
  @Implementation protected static String ESDTrackInfo_Lyrics_get(long p, ESDTrackInfo o) { return rec(p).getString("Lyrics"); }
  @Implementation protected static void ESDTrackInfo_DurationCDFrames_set(long p, ESDTrackInfo o, int v) { rec(p).put("DurationCDFrames", v); }
  @Implementation protected static int ESDTrackInfo_DurationCDFrames_get(long p, ESDTrackInfo o) { return rec(p).getInt("DurationCDFrames"); }

  // Vectors.

  @Implementation protected static long new_IntVector__SWIG_0() { return new Vec().ptr; }
  @Implementation protected static void delete_IntVector(long p) { Heap.free(p); }
  @Implementation protected static boolean IntVector_isEmpty(long p, IntVector o) { return Vec.at(p).size() == 0; }
  @Implementation protected static void IntVector_clear(long p, IntVector o) { Vec.at(p).clear(); }
  @Implementation protected static void IntVector_doAdd__SWIG_0(long p, IntVector o, int v) { Vec.at(p).add(v); }
  @Implementation protected static void IntVector_doAdd__SWIG_1(long p, IntVector o, int i, int v) { Vec.at(p).add(i, v); }
  @Implementation protected static int IntVector_doSet(long p, IntVector o, int i, int v) { return (Integer) Vec.at(p).set(i, v); }
  @Implementation protected static int IntVector_doGet(long p, IntVector o, int i) { return (Integer) Vec.at(p).get(i); }
  @Implementation protected static int IntVector_doRemove(long p, IntVector o, int i) { return (Integer) Vec.at(p).remove(i); }
  @Implementation protected static int IntVector_doSize(long p, IntVector o) { return Vec.at(p).size(); }
  @Implementation protected static void delete_DoubleVector(long p) { Heap.free(p); }
  @Implementation protected static double DoubleVector_doGet(long p, DoubleVector o, int i) { return (Double) Vec.at(p).get(i); }
  @Implementation protected static int DoubleVector_doSize(long p, DoubleVector o) { return Vec.at(p).size(); }
  @Implementation protected static boolean DoubleVector_isEmpty(long p, DoubleVector o) { return Vec.at(p).size() == 0; }
  @Implementation protected static void delete_ESDTrackInfoVector(long p) { Heap.free(p); }
  @Implementation protected static long ESDTrackInfoVector_doGet(long p, ESDTrackInfoVector o, int i) { return (Long) Vec.at(p).get(i); }
  @Implementation protected static int ESDTrackInfoVector_doSize(long p, ESDTrackInfoVector o) { return Vec.at(p).size(); }
  @Implementation protected static boolean ESDTrackInfoVector_isEmpty(long p, ESDTrackInfoVector o) { return Vec.at(p).size() == 0; }
  @Implementation protected static void delete_IVolumeControllerVector(long p) { Heap.free(p); }
  @Implementation protected static long IVolumeControllerVector_doGet(long p, IVolumeControllerVector o, int i) { return (Long) Vec.at(p).get(i); }
  @Implementation protected static int IVolumeControllerVector_doSize(long p, IVolumeControllerVector o) { return Vec.at(p).size(); }
  @Implementation protected static boolean IVolumeControllerVector_isEmpty(long p, IVolumeControllerVector o) { return Vec.at(p).size() == 0; }
  @Implementation protected static long ParmVector_doGet(long p, ParmVector o, int i) { return (Long) Vec.at(p).get(i); }
  @Implementation protected static int ParmVector_doSize(long p, ParmVector o) { return Vec.at(p).size(); }
  @Implementation protected static boolean ParmVector_isEmpty(long p, ParmVector o) { return Vec.at(p).size() == 0; }
  @Implementation protected static long NativeNetworkPerformanceTupleVector_doGet(long p, NativeNetworkPerformanceTupleVector o, int i) { return (Long) Vec.at(p).get(i); }
  @Implementation protected static long NativeNetworkPerformanceTupleVector_doRemove(long p, NativeNetworkPerformanceTupleVector o, int i) { return (Long) Vec.at(p).remove(i); }
  @Implementation protected static int NativeNetworkPerformanceTupleVector_doSize(long p, NativeNetworkPerformanceTupleVector o) { return Vec.at(p).size(); }
  @Implementation protected static boolean NativeNetworkPerformanceTupleVector_isEmpty(long p, NativeNetworkPerformanceTupleVector o) { return Vec.at(p).size() == 0; }
  @Implementation protected static long NativeNetworkPerformanceTuple_m_endTime_get(long p, NativeNetworkPerformanceTuple o) { return rec(p).getLong("EndTime"); }
  @Implementation protected static int NativeNetworkPerformanceTuple_m_kBPerSec_get(long p, NativeNetworkPerformanceTuple o) { return rec(p).getInt("KBPerSec"); }
  @Implementation protected static void delete_NativeNetworkPerformanceTuple(long p) { Heap.free(p); }

  // Stream providers.

  @Implementation protected static long getNewFileStreamProvider__SWIG_0(int fd) { return new Stream.FileStream(fd).ptr; }
  @Implementation protected static long getNewFileStreamProvider__SWIG_1(String path) { return new Stream.FileStream(path).ptr; }
  @Implementation protected static long getNewHTTPStreamProvider(Object client) { return new Stream.ClientStream(client).ptr; }
  @Implementation protected static long getNewJavaInputStreamProvider(Object source) { return new Stream.JavaStream(source).ptr; }
  @Implementation protected static long getNewSambaV2InputStreamProvider(Object file, long length) { return new Stream.SmbStream(file, length).ptr; }
  @Implementation protected static long FileStreamProvider_SWIGUpcast(long p) { return p; }
  @Implementation protected static long HTTPStreamProvider_SWIGUpcast(long p) { return p; }
  @Implementation protected static long JavaInputStreamProvider_SWIGUpcast(long p) { return p; }
  @Implementation protected static long SambaV2InputStreamProvider_SWIGUpcast(long p) { return p; }
  @Implementation protected static int IStreamProvider_getRawData(long p, IStreamProvider o, byte[] data, int maxLength) { return Stream.at(p).getRawData(data, maxLength); }
  @Implementation protected static long IStreamProvider_seek(long p, IStreamProvider o, long offset, int whence) { return Stream.at(p).seek(offset, whence); }
  @Implementation protected static long IStreamProvider_getFileSize(long p, IStreamProvider o) { return Stream.at(p).size(); }
  @Implementation protected static long IStreamProvider_getNetworkPerformanceQueue(long p, IStreamProvider o) { return Stream.at(p).speeds.ptr; }
  @Implementation protected static void IStreamProvider_closeConnection(long p, IStreamProvider o) { Stream.at(p).close(); }

  @Implementation
  protected static void IStreamProvider_cleanUp(long p, IStreamProvider o) {
    Stream s = Stream.at(p);
    s.close();
    if (s instanceof Stream.ClientStream)
      ((Stream.ClientStream) s).cleanUp();
  }

  @Implementation protected static void FileStreamProvider_cleanUp(long p, FileStreamProvider o) { Stream.at(p).close(); }
  @Implementation protected static void HTTPStreamProvider_setDebugInfo1(long p, HTTPStreamProvider o, String info) { ((Stream.ClientStream) Stream.at(p)).setDebugInfo1(info); }

  @Implementation
  protected static void deleteIStreamProvider(long p, IStreamProvider o) {
    if (p != 0) {
      Stream.at(p).close();
      Heap.free(p);
    }
  }

  @Implementation protected static void deleteSambaV2InputStreamProvider(long p, SambaV2InputStreamProvider o) { deleteIStreamProvider(p, o); }
  @Implementation protected static void delete_IStreamProvider(long p) { Heap.free(p); }
  @Implementation protected static void delete_FileStreamProvider(long p) { Heap.free(p); }
  @Implementation protected static void delete_HTTPStreamProvider(long p) { Heap.free(p); }
  @Implementation protected static void delete_JavaInputStreamProvider(long p) { Heap.free(p); }
  @Implementation protected static void delete_SambaV2InputStreamProvider(long p) { Heap.free(p); }

  // Tags and stream info (taglib, avformat).

  /**
   * With fillMeta the file's tags take the place of what the track holds, such as a title made from
   * its file name; a cue sheet's track keeps the title and length the sheet gave it.
   */
  @Implementation
  protected static boolean AvCodecDecoder_fillESDTrackInfoWithOptions(long t, ESDTrackInfo to, long s, IStreamProvider so, boolean fillMeta, boolean fillInfo, int bitsPerSample, int frameRate) {
    return Tags.fill(rec(t), stream(s), fillMeta, fillMeta && !Tags.partOfFile(rec(t)));
  }

  @Implementation
  protected static boolean AvCodecDecoder_fillESDTrackInfoUsingTaglib(long t, ESDTrackInfo to, long s, IStreamProvider so, boolean fillIfFail, String charSet, boolean calcFullLength, int fd, int a, int b) {
    Stream st = stream(s);
    if (st == null && fd >= 0)
      st = new Stream.FileStream(fd);
    boolean ok = Tags.fill(rec(t), st, false, !Tags.partOfFile(rec(t)));
    if (st != null && s == 0)
      Heap.free(st.ptr);
    return ok;
  }

  /** The first embedded picture, read through the provider or else the open descriptor fd (-1: none). */
  @Implementation
  protected static byte[] AvCodecDecoder_getEmbeddedAlbumArt(String file, long s, IStreamProvider so, int fd) {
    Stream st = stream(s);
    if (st == null && fd >= 0)
      st = new Stream.FileStream(fd);
    byte[] art = Tags.art(file, st);
    if (st != null && s == 0)
      Heap.free(st.ptr);
    return art;
  }

  @Implementation protected static boolean AvCodecDecoder_embedAlbumArt(String file, long s, IStreamProvider so, byte[] image, boolean deleteExisting) { return Tags.embedArt(file, stream(s), image, deleteExisting); }

  @Implementation
  protected static boolean AvCodecDecoder_saveMetaData(String file, String title, String album, String artist, String albumArtist, String genre, String composer, int track, int year) {
    return Tags.save(file, title, album, artist, albumArtist, genre, composer, track, year);
  }

  @Implementation protected static void AvCodecDecoder_s_charSet_set(String cs) { charSet = cs; }

  /** SACD images need the engine's SACD decoder, which the stand-in does not have. */
  @Implementation protected static boolean SACDDecoder_canDecodeStatic(String file, long s, IStreamProvider so) { return false; }
  @Implementation protected static long SACDDecoder_getTrackList(String file, long s, IStreamProvider so) { return new Vec().ptr; }

  // The audio server.

  @Implementation
  protected static long new_AudioServer(String baseDir, String cacheDir, Object volumeController, long dropPercent, boolean always44k) {
    return new Engine(baseDir, cacheDir).ptr;
  }

  @Implementation
  protected static void delete_AudioServer(long p) {
    server(p).shutdown();
    Heap.free(p);
  }

  @Implementation protected static int AudioServer_m_sampleRate_get() { return Engine.sampleRate; }
  @Implementation protected static void AudioServer_m_sampleRate_set(int v) { Engine.sampleRate = v; }
  @Implementation protected static boolean AudioServer_wasKilled(long p, AudioServer o) { return !Heap.exists(p); }
  @Implementation protected static void AudioServer_associateName(String name) { Engine.associateName(name); }
  @Implementation protected static void AudioServer_removeTidFromLogStack() { Engine.removeName(); }
  /** The Java package the engine looks its callbacks (Progress) up in. */
  @Implementation protected static void setPackageName(String name) { Engine.appPackage = name; }
  @Implementation protected static long getFreeMemory() { return Runtime.getRuntime().freeMemory(); }
  /** Frames of the last native crash trace: the stand-in has none. */
  @Implementation protected static int getStackTrace() { return 0; }
  @Implementation protected static int getDiskThreadStackTrace() { return 0; }

  @Implementation
  protected static boolean AudioServer_initAndRun(long p, AudioServer o, boolean makeDefaultOutDevice) {
    server(p).running = true;
    return true;
  }

  @Implementation protected static boolean AudioServer_isRunning(long p, AudioServer o) { return server(p).running; }
  @Implementation protected static void AudioServer_appIsExiting(long p, AudioServer o) { server(p).stop(); }
  @Implementation protected static void AudioServer_setBaseDirectory(long p, AudioServer o, String dir) { server(p).baseDir = dir; }
  @Implementation protected static void AudioServer_setJavaAudioPlayerObject(long p, AudioServer o, Object player, Object service) { server(p).audioPlayer = player; }
  @Implementation protected static void AudioServer_setOnCompletionListener(long p, AudioServer o, Object listener) { server(p).listener = listener; }
  @Implementation protected static void AudioServer_setCastHandlerObject(long p, AudioServer o, Object handler) { server(p).settings.put("CastHandler", handler); }
  @Implementation protected static void AudioServer_setUPnPHandlerObject(long p, AudioServer o, Object handler) { server(p).settings.put("UPnPHandler", handler); }
  @Implementation protected static String AudioServer_getFeedbackLog(long p, AudioServer o) { return Engine.logText(); }
  @Implementation protected static void AudioServer_dumpLogToFile(long p, AudioServer o) { server(p).dumpLog(); }

  /** The licence state: the stand-in has no licence, so it never answers 16. */
  @Implementation protected static int AudioServer_canDoMQA(long p, AudioServer o) { return 0; }

  @Implementation protected static long AudioServer_getFileQueue(long p, AudioServer o) { return server(p).queue.ptr; }
  @Implementation protected static int AudioServer_getOutputType(long p, AudioServer o) { return server(p).outputType; }
  @Implementation protected static void AudioServer_setOutputType__SWIG_2(long p, AudioServer o, int type) { server(p).outputType = type; }
  @Implementation protected static void AudioServer_setOutputType__SWIG_0(long p, AudioServer o, int type, boolean reInit, boolean useDPLL) { server(p).outputType = type; }

  @Implementation
  protected static long AudioServer_getCurrentOutputDevice(long p, AudioServer o) {
    Engine e = server(p);
    return e.outputType == Engine.OUTPUT_USB ? 0 : e.output.ptr;
  }

  @Implementation
  protected static void AudioServer_updateAndroidSampleRates(long p, AudioServer o, long v, IntVector vo) {
    Engine e = server(p);
    synchronized (e) {
      e.androidRates.clear();
      for (Object r : Vec.at(v).copy())
        e.androidRates.add((Integer) r);
    }
  }

  @Implementation protected static void AudioServer_refreshOutput(long p, AudioServer o) { AudioServer_getDeviceSampleRate(p, o); }
  @Implementation protected static void AudioServer_setSampleRateMode(long p, AudioServer o, int mode) { server(p).settings.put("SampleRateMode", mode); }
  /** Kept: the version numbers handed in are the engine's to store, nothing it decodes uses them. */
  @Implementation protected static void AudioServer_setDecodeQuality(long p, AudioServer o, long v, IntVector vo) { server(p).settings.put("DecodeQuality", Vec.at(v).copy()); }

  @Implementation
  protected static boolean AudioServer_preparePlayback(long p, AudioServer o, int startMs, long frames, int bufferSize, boolean network, int upsample, int networkBuffer, boolean headset, boolean quickStart, boolean tidal, int[] bytesPerSec) {
    return server(p).prepare(startMs, bufferSize, network);
  }

  @Implementation protected static boolean AudioServer_play(long p, AudioServer o) { return server(p).play(); }
  @Implementation protected static int AudioServer_pause(long p, AudioServer o) { return server(p).pause(); }
  @Implementation protected static void AudioServer_stop(long p, AudioServer o, boolean forceSilence) { server(p).stop(); }
  @Implementation protected static boolean AudioServer_isPlaying(long p, AudioServer o) { return server(p).isPlaying(); }
  @Implementation protected static int AudioServer_seek(long p, AudioServer o, int ms) { return server(p).seek(ms); }
  @Implementation protected static long AudioServer_getCurrentPosition(long p, AudioServer o) { return server(p).position(); }
  @Implementation protected static long AudioServer_getTotalLengthMillisecondsOfCurrentTrack(long p, AudioServer o) { return Engine.durationMs(server(p).current()); }
  @Implementation protected static int AudioServer_getDeviceSampleRate(long p, AudioServer o) { return server(p).deviceRate(); }

  @Implementation
  protected static int AudioServer_getFileSampleRate(long p, AudioServer o) {
    Record t = server(p).current();
    return t == null ? 0 : t.getInt("SampleRate");
  }

  @Implementation
  protected static String AudioServer_getDeviceString(long p, AudioServer o) {
    return AudioServer.OutputType.fromValue(server(p).outputType).toString();
  }

  @Implementation
  protected static boolean AudioServer_isDSDFile(long p, AudioServer o) {
    Record t = server(p).current();
    String ext = t == null ? "" : Tags.extension(t.getString("FileName"));
    return ext.equals("dsf") || ext.equals("dff") || ext.equals("iso");
  }

  /** The stand-in outputs PCM only: no DSD stream, no DoP. */
  @Implementation protected static boolean AudioServer_isDSDEncoded(long p, AudioServer o) { return false; }
  @Implementation protected static int AudioServer_getDSDRate(long p, AudioServer o) { return 0; }
  @Implementation protected static boolean AudioServer_isLG(long p, AudioServer o) { return "lge".equalsIgnoreCase(android.os.Build.MANUFACTURER); }
  @Implementation protected static boolean AudioServer_shouldDM(long p, AudioServer o, long t, ESDTrackInfo to) { return false; }
  @Implementation protected static boolean AudioServer_suggestTweak3(long p, AudioServer o) { return false; }

  @Implementation
  protected static int AudioServer_getDataForNativePlayback(long p, AudioServer o, short[] buffer, long frames, boolean reverse) {
    int[] tmp = new int[buffer.length];
    int n = server(p).pull(tmp, (int) Math.min(frames, buffer.length / 2));
    for (int i = 0; i < 2 * n; i++)
      buffer[i] = (short) (tmp[i] >> 16);
    return n;
  }

  @Implementation
  protected static int AudioServer_getDataForNativePlaybackFloat(long p, AudioServer o, float[] buffer, long frames, boolean reverse) {
    int[] tmp = new int[buffer.length];
    int n = server(p).pull(tmp, (int) Math.min(frames, buffer.length / 2));
    for (int i = 0; i < 2 * n; i++)
      buffer[i] = tmp[i] / 2147483648f;
    return n;
  }

  /** The Cast output's live stream (CastHttpServer) reads the engine's output as 32-bit samples. */
  @Implementation
  protected static int AudioServer_getDataForNativePlaybackInt(long p, AudioServer o, int[] buffer, long frames, boolean reverse) {
    return server(p).pull(buffer, (int) Math.min(frames, buffer.length / 2));
  }

  // USB: there is no USB host on this host, so no USB DAC opens.

  @Implementation protected static boolean AudioServer_InitUSBDevice(long p, AudioServer o, int a, int b, int c, boolean reset) { return false; }
  @Implementation protected static boolean AudioServer_InitUSBDeviceByName(long p, AudioServer o, int vid, String name, int a, int b, boolean reset, byte[] descriptors, int n, int fd) { return false; }
  @Implementation protected static String AudioServer_getOpenDeviceErrorMessage(long p, AudioServer o) { return "stand-in engine: no USB host"; }
  @Implementation protected static long AudioServer_addUSBAudioDeviceToAudioDeviceManager(long p, AudioServer o) { return 0; }
  @Implementation protected static long AudioServer_getUsbBackend(long p, AudioServer o) { return 0; }
  @Implementation protected static boolean AudioServer_isUSB2(long p, AudioServer o) { return false; }
  @Implementation protected static boolean AudioServer_isAudioDevicePresentForLinux(long p, AudioServer o) { return false; }
  @Implementation protected static boolean AudioServer_isBitPerfectPossibleForUSBAudio(long p, AudioServer o, int rate) { return false; }
  @Implementation protected static int AudioServer_functionOfFeature(long p, AudioServer o, short unit) { return 0; }
  @Implementation protected static long AudioServer_getAllVolumeControllers(long p, AudioServer o) { return new Vec().ptr; }
  @Implementation protected static long AudioServer_getVolumeController(long p, AudioServer o) { return 0; }

  @Implementation
  protected static void AudioServer_USBAudioDeviceWasDetached(long p, AudioServer o) {
    if (server(p).outputType == Engine.OUTPUT_USB)
      server(p).stop();
  }

  @Implementation protected static void AudioServer_forceDeleteUSBAudioDevice(long p, AudioServer o) { AudioServer_USBAudioDeviceWasDetached(p, o); }

  // Kept settings, read back as set.

  @Implementation protected static void AudioServer_setSoftwareVolume(long p, AudioServer o, float v) { server(p).settings.put("SoftwareVolume", v); }
  @Implementation protected static float AudioServer_getSoftwareVolume(long p, AudioServer o) { return server(p).settings.getFloat("SoftwareVolume"); }
  @Implementation protected static void AudioServer_setHardwareVolume(long p, AudioServer o, float v) { server(p).settings.put("HardwareVolume", v); }
  @Implementation protected static void AudioServer_setHiResVolume(long p, AudioServer o, float v) { server(p).settings.put("HiResVolume", v); }

  @Implementation
  protected static void AudioServer_increaseVolume(long p, AudioServer o, boolean hardware, float step) {
    String key = hardware ? "HardwareVolume" : "SoftwareVolume";
    Record s = server(p).settings;
    s.put(key, Math.min(1f, s.getFloat(key) + step));
  }

  @Implementation protected static void AudioServer_decreaseVolume(long p, AudioServer o, boolean hardware, float step) { AudioServer_increaseVolume(p, o, hardware, -step); }
  @Implementation protected static void AudioServer_setBalance(long p, AudioServer o, float v) { server(p).settings.put("Balance", v); }
  @Implementation protected static float AudioServer_getBalance(long p, AudioServer o) { return server(p).settings.getFloat("Balance"); }
  @Implementation protected static void AudioServer_setUseBalance(long p, AudioServer o, boolean v) { server(p).settings.put("UseBalance", v); }
  @Implementation protected static boolean AudioServer_getUseBalance(long p, AudioServer o) { return server(p).settings.getBoolean("UseBalance"); }
  @Implementation protected static void AudioServer_setUseMono(long p, AudioServer o, boolean v) { server(p).settings.put("UseMono", v); }
  @Implementation protected static void AudioServer_setCrossFeedState(long p, AudioServer o, boolean v) { server(p).settings.put("CrossFeedState", v); }
  @Implementation protected static boolean AudioServer_getCrossFeedState(long p, AudioServer o) { return server(p).settings.getBoolean("CrossFeedState"); }
  @Implementation protected static void AudioServer_setCrossFeedLevel(long p, AudioServer o, int v) { server(p).settings.put("CrossFeedLevel", v); }
  @Implementation protected static int AudioServer_getCrossFeedLevel(long p, AudioServer o) { return server(p).settings.getInt("CrossFeedLevel"); }
  @Implementation protected static void AudioServer_setCrossFeedCutLevel(long p, AudioServer o, int v) { server(p).settings.put("CrossFeedCutLevel", v); }
  @Implementation protected static int AudioServer_getCrossFeedCutLevel(long p, AudioServer o) { return server(p).settings.getInt("CrossFeedCutLevel"); }
  @Implementation protected static void AudioServer_setUseGraphicEQ(long p, AudioServer o, boolean v) { server(p).settings.put("UseGraphicEQ", v); }
  @Implementation protected static boolean AudioServer_getUseGraphicEQ(long p, AudioServer o) { return server(p).settings.getBoolean("UseGraphicEQ"); }
  @Implementation protected static boolean AudioServer_getUseMono(long p, AudioServer o) { return server(p).settings.getBoolean("UseMono"); }
  @Implementation protected static void AudioServer_setUseEQ10(long p, AudioServer o, boolean v) { server(p).settings.put("UseEQ10", v); }
  @Implementation protected static boolean AudioServer_getUseEQ10(long p, AudioServer o) { return server(p).settings.getBoolean("UseEQ10"); }
  @Implementation protected static void AudioServer_setEQAutoGain(long p, AudioServer o, boolean v) { server(p).settings.put("EQAutoGain", v); }
  @Implementation protected static boolean AudioServer_getEQAutoGain(long p, AudioServer o) { return server(p).settings.getBoolean("EQAutoGain"); }
  @Implementation protected static void AudioServer_setTBEQAutoGain(long p, AudioServer o, boolean v) { server(p).settings.put("TBEQAutoGain", v); }
  @Implementation protected static boolean AudioServer_getTBEQAutoGain(long p, AudioServer o) { return server(p).settings.getBoolean("TBEQAutoGain"); }
  @Implementation protected static void AudioServer_setReplayGainMode(long p, AudioServer o, int v) { server(p).settings.put("ReplayGainMode", v); }
  @Implementation protected static void AudioServer_setReplayGainOffset(long p, AudioServer o, float v) { server(p).settings.put("ReplayGainOffset", v); }
  @Implementation protected static void AudioServer_setBitPerfectWhenPossible(long p, AudioServer o, boolean v) { server(p).settings.put("BitPerfectWhenPossible", v); }
  @Implementation protected static void AudioServer_setMagic(long p, AudioServer o, boolean v) { server(p).settings.put("Magic", v); }
  @Implementation protected static void AudioServer_setCastOptions(long p, AudioServer o, int v) { server(p).settings.put("CastOptions", v); }

  @Implementation
  protected static void AudioServer_setUSBAudioOptions(long p, AudioServer o, boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g, int bufferMs, boolean h, int urbs) {
    server(p).settings.put("USBBufferMs", bufferMs);
  }

  @Implementation
  protected static void AudioServer_setAudioTrackNativeOptions(long p, AudioServer o, int flags, int format, boolean a, boolean b, boolean c, boolean d) {
    server(p).settings.put("HiResDriverFlags", flags);
    server(p).settings.put("HiResDriverFormat", format);
  }

  /** The output level meters: the peaks of the samples last handed to the output, after the software volume. */
  @Implementation protected static float AudioServer_getCurrentLeftVolumePostAll(long p, AudioServer o) { return server(p).pcm.peakLeft * server(p).settings.getFloat("SoftwareVolume"); }
  @Implementation protected static float AudioServer_getCurrentRightVolumePostAll(long p, AudioServer o) { return server(p).pcm.peakRight * server(p).settings.getFloat("SoftwareVolume"); }

  // DSP: the graphic EQ and the inserts.

  @Implementation protected static long AudioServer_getGraphicEQ(long p, AudioServer o) { return server(p).eq.ptr; }
  @Implementation protected static float GraphicEQ_getGain(long p, GraphicEQ o, int band) { return Dsp.GraphicEQ.at(p).gain(band); }
  @Implementation protected static void GraphicEQ_setGain(long p, GraphicEQ o, int band, float gain) { Dsp.GraphicEQ.at(p).setGain(band, gain); }
  @Implementation protected static float GraphicEQ_getEQVolume(long p, GraphicEQ o) { return Dsp.GraphicEQ.at(p).volume; }
  @Implementation protected static void GraphicEQ_setEQVolume(long p, GraphicEQ o, float v) { Dsp.GraphicEQ.at(p).volume = v; }

  @Implementation protected static float GraphicEQ_getLastMaxValue(long p, GraphicEQ o) { return Dsp.GraphicEQ.at(p).lastMax(); }

  @Implementation
  protected static long AudioServer_getInsert(long p, AudioServer o, int i) {
    Dsp.Insert[] inserts = server(p).inserts;
    return i >= 0 && i < inserts.length ? inserts[i].ptr : 0;
  }

  @Implementation protected static long CastToeXtreamInsert(long p, Insert o) { return p; }
  @Implementation protected static long eXtreamInsert_SWIGUpcast(long p) { return p; }
  @Implementation protected static String eXtreamInsert_getPC(long p, eXtreamInsert o) { return Dsp.Insert.at(p).productCode; }
  /** Whether the product is licensed: never, in the stand-in. */
  @Implementation protected static boolean eXtreamInsert_isReadable(long p, eXtreamInsert o, String code) { return false; }
  @Implementation protected static long Insert_GetParms(long p, Insert o) { return Dsp.Insert.at(p).parms.ptr; }
  @Implementation protected static void Insert_setMute(long p, Insert o, boolean v) { Dsp.Insert.at(p).mute = v; }
  @Implementation protected static boolean Insert_getMute(long p, Insert o) { return Dsp.Insert.at(p).mute; }
  @Implementation protected static String Insert_getCurrentValueLabel(long p, Insert o, int i) { return Dsp.Insert.at(p).label(i); }
  @Implementation protected static String Insert_getUnitName(long p, Insert o, int i) { return ""; }
  @Implementation protected static int Insert_getParameterType(long p, Insert o, int i) { return 0; }
  @Implementation protected static void Insert_resetAll(long p, Insert o) { Dsp.Insert.at(p).resetAll(); }
  @Implementation protected static long Insert_getOtherValues(long p, Insert o) { return Dsp.Insert.at(p).otherValues().ptr; }

  @Implementation
  protected static void Insert_getParameterMinMaxFloat(long p, Insert o, int i, float[] min, float[] max) {
    Dsp.Parm parm = Dsp.Insert.at(p).parm(i);
    min[0] = (float) parm.min;
    max[0] = (float) parm.max;
  }

  /** The analyzer's block: silent, as the stand-in processes no sound. */
  @Implementation
  protected static void Insert_getLargeBlock(long p, Insert o, float[] block, int frames) {
    java.util.Arrays.fill(block, 0, Math.min(frames, block.length), 0f);
  }

  @Implementation protected static double Parm_GetValue(long p, Parm o) { return Dsp.Parm.at(p).value; }
  @Implementation protected static double Parm_getValueNormalized(long p, Parm o) { return Dsp.Parm.at(p).normalized(); }
  @Implementation protected static double Parm_getMin(long p, Parm o) { return Dsp.Parm.at(p).min; }
  @Implementation protected static double Parm_getMax(long p, Parm o) { return Dsp.Parm.at(p).max; }
  @Implementation protected static void Parm_SetValue__SWIG_4(long p, Parm o, double v) { Dsp.Parm.at(p).set(v, false); }
  @Implementation protected static void Parm_SetValue__SWIG_3(long p, Parm o, double v, boolean normalized) { Dsp.Parm.at(p).set(v, normalized); }
  @Implementation protected static void Parm_SetValue__SWIG_1(long p, Parm o, double v, boolean a, boolean b, boolean c) { Dsp.Parm.at(p).set(v, false); }
  @Implementation protected static void Parm_SetValue__SWIG_0(long p, Parm o, double v, boolean a, boolean b, boolean c, boolean d) { Dsp.Parm.at(p).set(v, false); }

  // The file queue.

  @Implementation protected static long FileQueue_getCurrent(long p, FileQueue o) { return Engine.Queue.at(p).current; }
  @Implementation protected static long FileQueue_getNext(long p, FileQueue o) { return Engine.Queue.at(p).next; }
  @Implementation protected static boolean FileQueue_isActive(long p, FileQueue o) { return Engine.Queue.at(p).current != 0; }
  @Implementation protected static void FileQueue_clearAll(long p, FileQueue o) { Engine.Queue.at(p).clearAll(); }
  @Implementation protected static void FileQueue_clearNext(long p, FileQueue o) { Engine.Queue.at(p).clearNext(); }
  @Implementation protected static void FileQueue_setNextToCurrent(long p, FileQueue o) { Engine.Queue.at(p).setNextToCurrent(); }
  @Implementation protected static void FileQueue_setNativeDSD(long p, FileQueue o, boolean v) { Engine.Queue.at(p).nativeDsd = v; }
  @Implementation protected static void FileQueue_setExitAfterSongFinishes(long p, FileQueue o) { Engine.Queue.at(p).exitAfterSong = true; }
  /** The trial's playback time per start is used up (Engine.TRIAL_LIMIT_MS); the inserts' limits are in Dsp. */
  @Implementation protected static boolean FileQueue_isLimitReached(long p, FileQueue o) { return Engine.Queue.at(p).engine.limitReached(); }
  @Implementation protected static void FileQueue_abortDecodeOfActiveDecoder(long p, FileQueue o) { }

  @Implementation
  protected static boolean FileQueue_setNextDataSource(long p, FileQueue o, long t, ESDTrackInfo to, boolean dsd, boolean dsdUpsample, boolean dsdLowpass, long s, IStreamProvider so, boolean playing, int dsdMode, int outputRate, boolean legacyDsp) {
    return Engine.Queue.at(p).setNextDataSource(t, s);
  }

  // Output devices.

  @Implementation protected static int OutputDevice_getAudioDataFormat(long p, OutputDevice o) { return 0; }
  @Implementation protected static int OutputDevice_getDeviceType(long p, OutputDevice o) { return 0; }
  @Implementation protected static boolean OutputDevice_m_MQA_get(long p, OutputDevice o) { return false; }
  @Implementation protected static boolean OutputDevice_m_authoredMQA_get(long p, OutputDevice o) { return false; }
  @Implementation protected static int OutputDevice_getDiskBufferSizeFrames(long p, OutputDevice o) { return Engine.Output.at(p).bufferFrames(); }
  @Implementation protected static long OutputDevice_getDoubleBuffer(long p, OutputDevice o) { return Engine.Output.at(p).buffer.ptr; }
  @Implementation protected static int OutputDevice_OriginalSampleRate_get(long p, OutputDevice o) { return Engine.Output.at(p).originalRate(); }
  @Implementation protected static String OutputDevice_OriginalSampleRateString_get(long p, OutputDevice o) { return Engine.Output.at(p).originalRateString(); }
  @Implementation protected static long OutputDevice_getAvailableSampleRates(long p, OutputDevice o) { return new Vec(Engine.Output.at(p).rates()).ptr; }
  @Implementation protected static void OutputDevice_setAudioServerSampleRateForAndroidOutput(long p, OutputDevice o, int rate) { Engine.Output.at(p).forcedRate = rate; }

  @Implementation
  protected static boolean OutputDevice_isDecodingMQA(long p, OutputDevice o, boolean[] temporary, boolean[] set, boolean[] authored, boolean[] decoding, boolean[] renderer) {
    for (boolean[] b : new boolean[][] {temporary, set, authored, decoding, renderer})
      if (b != null && b.length > 0)
        b[0] = false;
    return false;
  }

  @Implementation protected static long DoubleBuffer_getDiskBufferSizeFrames(long p, DoubleBuffer o) { return Engine.DoubleBuffer.at(p).output.bufferFrames(); }
  @Implementation protected static int DoubleBuffer_getNrOfLargeBuffers(long p, DoubleBuffer o) { return Engine.DoubleBuffer.BLOCKS; }
  @Implementation protected static long DoubleBuffer_getReadBufferFramePosition(long p, DoubleBuffer o) { return Engine.DoubleBuffer.at(p).readPosition(); }
  @Implementation protected static long DoubleBuffer_getWriteBlockIndex(long p, DoubleBuffer o) { return Engine.DoubleBuffer.at(p).writeBlock(); }
  @Implementation protected static long DoubleBuffer_getCurrentDecoderStreamProvider(long p, DoubleBuffer o) { return Engine.DoubleBuffer.at(p).output.queue().currentStream; }

  // The UPnP stream output device.

  @Implementation
  protected static long AudioServer_createUPnPStreamOutputDevice(long p, AudioServer o) {
    Engine e = server(p);
    // No stream for a renderer once the trial's playback time is used up.
    if (e.limitReached())
      return 0;
    Engine.UPnPDevice d = new Engine.UPnPDevice(e);
    synchronized (e.upnpDevices) {
      e.upnpDevices.add(d);
    }
    return d.ptr;
  }

  @Implementation
  protected static long AudioServer_getUPnPStreamOutputDeviceForESDTrackInfo(long p, AudioServer o, long t, ESDTrackInfo to) {
    Engine e = server(p);
    synchronized (e.upnpDevices) {
      for (Engine.UPnPDevice d : e.upnpDevices)
        if (d.own.current == t)
          return d.ptr;
    }
    return 0;
  }

  @Implementation
  protected static void AudioServer_clearUPnPStreamOutputDevices(long p, AudioServer o) {
    Engine e = server(p);
    synchronized (e.upnpDevices) {
      for (Engine.UPnPDevice d : e.upnpDevices)
        Heap.free(d.ptr);
      e.upnpDevices.clear();
    }
  }

  @Implementation
  protected static void UPnPStreamOutputDevice_deleteUPnPStreamOutputDevice(long p, UPnPStreamOutputDevice o) {
    Engine.UPnPDevice d = Engine.UPnPDevice.at(p);
    synchronized (d.engine.upnpDevices) {
      d.engine.upnpDevices.remove(d);
    }
    Heap.free(p);
  }

  @Implementation protected static void delete_UPnPStreamOutputDevice(long p) { UPnPStreamOutputDevice_deleteUPnPStreamOutputDevice(p, null); }
  @Implementation protected static long UPnPStreamOutputDevice_SWIGUpcast(long p) { return p; }
  @Implementation protected static long UPnPStreamOutputDevice_getFileQueue(long p, UPnPStreamOutputDevice o) { return Engine.UPnPDevice.at(p).own.ptr; }
  @Implementation protected static int UPnPStreamOutputDevice_getActualDeviceSampleRate(long p, UPnPStreamOutputDevice o, int mode, boolean exact) { return Engine.UPnPDevice.at(p).rate(); }
  @Implementation protected static int UPnPStreamOutputDevice_getResolution(long p, UPnPStreamOutputDevice o) { return Engine.UPnPDevice.at(p).resolution(); }
  @Implementation protected static int UPnPStreamOutputDevice_getSampleRate(long p, UPnPStreamOutputDevice o) { return Engine.UPnPDevice.at(p).rate(); }
  @Implementation protected static void UPnPStreamOutputDevice_initPostProcessing(long p, UPnPStreamOutputDevice o, int rate) { Engine.UPnPDevice.at(p).forcedRate = rate; }
  @Implementation protected static void UPnPStreamOutputDevice_stop(long p, UPnPStreamOutputDevice o, boolean resetToStart) { Engine.UPnPDevice.at(p).stop(resetToStart); }

  @Implementation
  protected static void UPnPStreamOutputDevice_setOptions(long p, UPnPStreamOutputDevice o, boolean paused, int bits) {
    Engine.UPnPDevice d = Engine.UPnPDevice.at(p);
    d.paused = paused;
    d.supportedBits = bits;
  }

  @Implementation
  protected static boolean UPnPStreamOutputDevice_preparePlayback(long p, UPnPStreamOutputDevice o, int startMs, long framesOffset, int bufferSize, boolean network, int upsample, int bits, boolean dop, boolean dsd, boolean floatFormat, int[] resolution) {
    Engine.UPnPDevice d = Engine.UPnPDevice.at(p);
    if (resolution != null && resolution.length > 0)
      resolution[0] = d.resolution();
    return d.prepare(startMs, framesOffset);
  }

  @Implementation
  protected static int UPnPStreamOutputDevice_getDataForNativePlaybackInt(long p, UPnPStreamOutputDevice o, int[] buffer, long frames, boolean checkTags) {
    return Engine.UPnPDevice.at(p).pull(buffer, frames);
  }
}
