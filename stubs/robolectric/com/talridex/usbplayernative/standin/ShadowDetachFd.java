/*
 * Part of the stand-in for the native engine (see ShadowAudioUtilsJNI): the host's side of handing
 * an open file to native code. On a phone ParcelFileDescriptor.detachFd() gives the caller the raw
 * descriptor, which the engine then reads (getNewFileStreamProvider(fd), taglib's fd) and owns;
 * Robolectric's ParcelFileDescriptor cannot detach (its libcore asks the JVM's FileDescriptor for
 * an owner id it does not have). This shadow hands over the descriptor's real number and keeps the
 * descriptor open for its new owner, so that the engine reads the file through /proc/self/fd/<n>;
 * as after a detach on a phone, the object itself then owns nothing. Needs java.io opened to
 * Robolectric (--add-opens, in the pom's argLine).
 */
package com.talridex.usbplayernative.standin;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor {
  /** The descriptors handed to the engine, by number: held so that they stay open. */
  private static final Map<Integer, FileDescriptor> handedOver = new ConcurrentHashMap<>();
  @RealObject private ParcelFileDescriptor self;

  @Implementation
  protected int detachFd() {
    int fd = getFd();
    handedOver.put(fd, getFileDescriptor());
    // the object no longer owns the descriptor: it needs no close
    ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(self, "mGuard"), "close");
    return fd;
  }
}
