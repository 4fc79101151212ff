/*
 * Part of the stand-in for the native engine (see ShadowAudioUtilsJNI): the host's install step
 * for the app's native libraries. On a phone the installer unpacks lib/<abi>/*.so into the
 * application's nativeLibraryDir; Robolectric leaves that directory unset. When the application is
 * attached, MultiDexApplication calls MultiDex.install (which does nothing on API 21 and later);
 * this shadow gives the application its nativeLibraryDir there, with libauaudioutils.so in it, whose
 * presence USBAudioPlayerPROTrial and MediaPlaybackService check before loading it. The file holds
 * no code: the engine itself is the ShadowAudioUtilsJNI stand-in.
 */
package com.talridex.usbplayernative.standin;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.multidex.MultiDex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MultiDex.class)
public class ShadowMultiDex {
  @Implementation
  protected static void install(Context context) {
    ApplicationInfo info = context.getApplicationInfo();
    if (info.nativeLibraryDir == null)
      info.nativeLibraryDir = new File(info.dataDir, "lib").getPath();
    File lib = new File(info.nativeLibraryDir, "libauaudioutils.so");
    if (lib.exists() || !(lib.getParentFile().isDirectory() || lib.getParentFile().mkdirs()))
      return;
    try (FileWriter w = new FileWriter(lib)) {
      w.write("stand-in: the native engine runs as com.talridex.usbplayernative.standin.ShadowAudioUtilsJNI\n");
    } catch (IOException e) {
      throw new IllegalStateException("cannot install " + lib, e);
    }
  }
}
