/*
 * Stand-in for the native engine's stream providers, not the real ones: each reads the real bytes
 * of a track from where it lives. A file provider reads a path or a descriptor; an HTTP provider
 * and a Java input stream provider call back into the Java object they were made with, by method
 * name, as the native side does through JNI (fetchData/seek/getLength/cleanUp of the app's HTTP
 * and FTP clients; read/seek/length/close of a random access file such as jcifs'
 * SmbRandomAccessFile, or read/skip/close of a plain InputStream); an SMB provider reads an smbj
 * File; a track given as an http(s) URL without a provider is read from that URL, as the engine's
 * ffmpeg does. Positions follow lseek: whence 0 from the start, 1 from the current position, 2 from
 * the end.
 */
package com.talridex.usbplayernative.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

abstract class Stream extends Heap.Obj {
  long pos;
  /** Network speed samples (records with EndTime in ms and KBPerSec), oldest first, at most 1000. */
  final Vec speeds = new Vec();

  static Stream at(long p) {
    return Heap.get(p, Stream.class);
  }

  /** Reads up to len bytes at pos into b; the count, 0 at the end. */
  abstract int read(byte[] b, int len) throws IOException;

  /** Size in bytes, -1 when unknown. */
  abstract long size();

  /** Moves the source to pos after a seek. */
  void moveTo(long to) throws IOException {
  }

  void close() {
  }

  /** The local file behind this provider, or null. */
  File file() {
    return null;
  }

  /** The bytes from the start on, as a decoder reads them. */
  InputStream input() {
    seek(0, 0);
    return new InputStream() {
      @Override
      public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) > 0 ? one[0] & 0xff : -1;
      }

      @Override
      public int read(byte[] b, int off, int len) {
        byte[] buf = off == 0 ? b : new byte[len];
        int n = getRawData(buf, len);
        if (n > 0 && buf != b)
          System.arraycopy(buf, 0, b, off, n);
        return n > 0 ? n : -1;
      }
    };
  }

  final int getRawData(byte[] b, int len) {
    try {
      int n = read(b, Math.min(len, b.length));
      if (n > 0)
        pos += n;
      return Math.max(n, 0);
    } catch (IOException e) {
      return -1;
    }
  }

  final long seek(long offset, int whence) {
    long to = whence == 0 ? offset : whence == 1 ? pos + offset : size() + offset;
    if (to < 0)
      return -1;
    try {
      moveTo(to);
    } catch (IOException e) {
      return -1;
    }
    pos = to;
    return pos;
  }

  static Method method(Object o, String name, Class<?>... params) {
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Method m = c.getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m;
      } catch (NoSuchMethodException e) {
        // look in the superclass
      }
    }
    return null;
  }

  static Object call(Object o, Method m, Object... args) throws IOException {
    try {
      return m.invoke(o, args);
    } catch (ReflectiveOperationException e) {
      throw new IOException(e.getCause() != null ? e.getCause() : e);
    }
  }

  /** A local file, by path or by an open descriptor. */
  static final class FileStream extends Stream {
    private final File path;
    private RandomAccessFile raf;

    FileStream(String path) {
      this.path = new File(path);
    }

    FileStream(int fd) {
      this.path = new File("/proc/self/fd/" + fd);
    }

    private RandomAccessFile raf() throws IOException {
      if (raf == null)
        raf = new RandomAccessFile(path, "r");
      return raf;
    }

    @Override
    int read(byte[] b, int len) throws IOException {
      raf().seek(pos);
      return Math.max(raf().read(b, 0, len), 0);
    }

    @Override
    long size() {
      return path.length();
    }

    @Override
    void close() {
      try {
        if (raf != null)
          raf.close();
      } catch (IOException e) {
        // already closed
      }
      raf = null;
    }

    @Override
    File file() {
      return path;
    }
  }

  /** The app's HTTP or FTP client: int fetchData(long, byte[]), boolean seek(long, boolean), long getLength(). */
  static final class ClientStream extends Stream {
    final Object client;
    private final Method fetch;
    private final Method seekTo;
    private final Method length;

    ClientStream(Object client) {
      this.client = client;
      fetch = method(client, "fetchData", long.class, byte[].class);
      seekTo = method(client, "seek", long.class, boolean.class);
      length = method(client, "getLength");
    }

    @Override
    int read(byte[] b, int len) throws IOException {
      byte[] buf = len == b.length ? b : new byte[len];
      long start = System.currentTimeMillis();
      int n = (Integer) call(client, fetch, (long) len, buf);
      long end = System.currentTimeMillis();
      if (n > 0) {
        if (buf != b)
          System.arraycopy(buf, 0, b, 0, n);
        Record sample = new Record();
        sample.put("EndTime", end);
        sample.put("KBPerSec", (int) (n / Math.max(1, end - start)));
        speeds.add(sample.ptr);
        if (speeds.size() > 1000)
          Heap.free((Long) speeds.remove(0));
      }
      return n;
    }

    @Override
    void moveTo(long to) throws IOException {
      if (to != pos && !(Boolean) call(client, seekTo, to, false))
        throw new IOException("seek refused");
    }

    @Override
    long size() {
      try {
        return (Long) call(client, length);
      } catch (IOException e) {
        return -1;
      }
    }

    @Override
    void close() {
      Method abort = method(client, "abortTransfer");
      try {
        if (abort != null)
          call(client, abort);
      } catch (IOException e) {
        // nothing left to abort
      }
    }

    void cleanUp() {
      Method m = method(client, "cleanUp");
      try {
        if (m != null)
          call(client, m);
      } catch (IOException e) {
        // the client is gone
      }
    }

    void setDebugInfo1(String info) {
      Method m = method(client, "setDebugInfo1", String.class);
      try {
        if (m != null)
          call(client, m, info);
      } catch (IOException e) {
        // only a log text
      }
    }
  }

  /** A Java object read through read(byte[], int, int): a random access file or an InputStream. */
  static final class JavaStream extends Stream {
    private final Object source;
    private final Method readM;
    private final Method seekM;
    private final Method lengthM;
    private long at;

    JavaStream(Object source) {
      this.source = source;
      readM = method(source, "read", byte[].class, int.class, int.class);
      seekM = method(source, "seek", long.class);
      lengthM = method(source, "length");
    }

    @Override
    int read(byte[] b, int len) throws IOException {
      moveTo(pos);
      int n = (Integer) call(source, readM, b, 0, len);
      if (n > 0)
        at += n;
      return n;
    }

    @Override
    void moveTo(long to) throws IOException {
      if (to == at)
        return;
      if (seekM != null)
        call(source, seekM, to);
      else if (source instanceof InputStream && to > at)
        ((InputStream) source).skip(to - at);
      else
        throw new IOException("not seekable backwards");
      at = to;
    }

    @Override
    long size() {
      try {
        return lengthM == null ? -1 : (Long) call(source, lengthM);
      } catch (IOException e) {
        return -1;
      }
    }

    @Override
    void close() {
      Method m = method(source, "close");
      try {
        if (m != null)
          call(source, m);
      } catch (IOException e) {
        // already closed
      }
    }
  }

  /** A URL that the engine opens itself (ffmpeg's http protocol) when a track comes without a provider. */
  static final class UrlStream extends Stream {
    private final String url;
    private HttpURLConnection connection;
    private InputStream in;
    private long length = -1;

    UrlStream(String url) {
      this.url = url;
    }

    @Override
    int read(byte[] b, int len) throws IOException {
      if (in == null) {
        connection = (HttpURLConnection) new URL(url).openConnection();
        if (pos > 0)
          connection.setRequestProperty("Range", "bytes=" + pos + "-");
        in = connection.getInputStream();
        if (pos == 0)
          length = connection.getContentLengthLong();
      }
      return Math.max(in.read(b, 0, len), 0);
    }

    @Override
    void moveTo(long to) {
      if (to != pos)
        close();
    }

    @Override
    long size() {
      return length;
    }

    @Override
    void close() {
      if (connection != null)
        connection.disconnect();
      connection = null;
      in = null;
    }
  }

  /** An smbj File of known length. */
  static final class SmbStream extends Stream {
    private final com.hierynomus.smbj.share.File smbFile;
    private final long length;

    SmbStream(Object smbFile, long length) {
      this.smbFile = (com.hierynomus.smbj.share.File) smbFile;
      this.length = length;
    }

    @Override
    int read(byte[] b, int len) {
      return Math.max(smbFile.read(b, pos, 0, len), 0);
    }

    @Override
    long size() {
      return length;
    }

    @Override
    void close() {
      smbFile.close();
    }
  }
}
