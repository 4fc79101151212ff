/*
 * Static entry points that create native stream providers, free them, and set process-wide logging
 * and package options. Each creator turns the returned native pointer into a wrapper built with
 * ownership false, or returns null when native code returns 0. Freeing a provider goes through
 * deleteIStreamProvider or deleteSambaV2InputStreamProvider, which hand its native pointer to
 * native deletion.
 */
package com.talridex.usbplayernative;

public class NativeProviderFactory {
  public static eXtreamInsert castToEXtreamInsert(Insert insert) {
    // A 0 result maps to null. Otherwise the eXtreamInsert wrapper is built with ownership false,
    // so releasing it does not claim the insert's native memory.
    long cPtr =  AudioUtilsJNI.CastToeXtreamInsert(Insert.getCPtr(insert), insert);
    return (cPtr == 0) ? null : new eXtreamInsert(cPtr, false);
  }

  public static void deleteIStreamProvider(IStreamProvider obj) {
    AudioUtilsJNI.deleteIStreamProvider(IStreamProvider.getCPtr(obj), obj);
  }

  public static void deleteSambaV2InputStreamProvider(SambaV2InputStreamProvider obj) {
    AudioUtilsJNI.deleteSambaV2InputStreamProvider(SambaV2InputStreamProvider.getCPtr(obj), obj);
  }

  public static int getDiskThreadStackTrace() {
    return AudioUtilsJNI.getDiskThreadStackTrace();
  }

  public static long getFreeMemory() {
    return AudioUtilsJNI.getFreeMemory();
  }

  public static FileStreamProvider newFileStreamProvider(int fileDescriptor) {
    // The two overloads differ only in their source: an open file descriptor here, and a
    // filesystem path in newFileStreamProviderFromPath. Both map a 0 result to null.
    long cPtr = AudioUtilsJNI.getNewFileStreamProvider__SWIG_0(fileDescriptor);
    return (cPtr == 0) ? null : new FileStreamProvider(cPtr, false);
  }

  public static FileStreamProvider newFileStreamProviderFromPath(String path) {
    long cPtr = AudioUtilsJNI.getNewFileStreamProvider__SWIG_1(path);
    return (cPtr == 0) ? null : new FileStreamProvider(cPtr, false);
  }

  public static HTTPStreamProvider newHttpStreamProvider(Object streamProvider) {
    // The Java object is handed to native code as is. Its expected type is not checked on this
    // side.
    long cPtr = AudioUtilsJNI.getNewHTTPStreamProvider(streamProvider);
    return (cPtr == 0) ? null : new HTTPStreamProvider(cPtr, false);
  }

  public static JavaInputStreamProvider newJavaInputStreamProvider(Object streamProvider) {
    long cPtr = AudioUtilsJNI.getNewJavaInputStreamProvider(streamProvider);
    return (cPtr == 0) ? null : new JavaInputStreamProvider(cPtr, false);
  }

  public static SambaV2InputStreamProvider newSambaV2InputStreamProvider(Object streamProvider, long streamLength) {
    // The stream length travels as a separate argument next to the Java stream object.
    long cPtr = AudioUtilsJNI.getNewSambaV2InputStreamProvider(streamProvider, streamLength);
    return (cPtr == 0) ? null : new SambaV2InputStreamProvider(cPtr, false);
  }

  public static int getStackTrace() {
    return AudioUtilsJNI.getStackTrace();
  }

  public static void setLogFileName(String filename, String loggerName) {
    AudioUtilsJNI.setLogFileName(filename, loggerName);
  }

  public static void setLogMethod(int methodNr) {
    AudioUtilsJNI.setLogMethod(methodNr);
  }

  public static void setPackageName(String packageName) {
    AudioUtilsJNI.setPackageName(packageName);
  }

}
