/*
 * Stand-in for the native audio engine (the AudioServer of libauaudioutils with its file queue and
 * output devices), not the real DSP or USB driver. It keeps what the Java side sets (output type,
 * sample rates, volumes, balance, crossfeed, EQ and insert parameters) and reads it back, without
 * processing sound. Playing a track advances its position with the phone's clock (SystemClock, which
 * under Robolectric moves as the main looper runs with time); at the track's duration
 * the engine moves on to the queued next track, or stops, and calls the completion listener's
 * onCompletion(finished, now playing, uri, type) as the native side does through JNI, so the Java
 * end-of-track and next-track logic runs (a Cast or UPnP renderer plays the track itself, and the
 * app's handler for it reports the end instead). With the Android output, play() starts the Java
 * AudioPlayer (its play(), as the native side calls it); with the UPnP output it has the app's
 * UPnPHandler serve the track (setupFileServerType) and send it to the renderer (play()); with the
 * Cast output it calls the app's CastHandler.play(sample rate), whose stream server reads the
 * engine's output. The AudioPlayer then pulls the track's samples through
 * getDataForNativePlayback, paced like a device. There is no USB host: opening a USB DAC fails.
 * No licence is ever reported (canDoMQA never answers 16) and no product is readable.
 *
 * The unlicensed trial's limit: 20 minutes of playback per start (TRIAL_LIMIT_MS, counted from
 * the engine's creation). Past it no track opens (setNextDataSource fails and
 * FileQueue.isLimitReached answers true), nothing plays or streams, no UPnP stream device is made,
 * and the engine tells the app once through Progress.stopJava2 and Progress.stopJava with its
 * message. No setting, date or class lifts it.
 *
 * Calls back into the app (Progress, found through setPackageName), as the engine does: stopJava2
 * and stopJava at the trial limit, updateDecoderState when a track's decoder opens,
 * updateBufferingState when a network track starts to buffer, updateMetaState when the next track
 * starts, logMessage and addToACRAErrorLog when a track cannot be opened, nativeCrashed when the
 * engine's own thread fails. The others answer parts that the stand-in does not have: showMessages
 * and retry (licence validation and the newest-version check with the maker's servers), addToACRA
 * (the USB DAC's details for a crash report), setShanlingAudioDsdMute (native DSD on that maker's
 * players), showMessageShort and showMessage2 (the USB driver's messages).
 */
package com.talridex.usbplayernative.standin;

import android.os.SystemClock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import com.talridex.usbplayernative.ESDTrackInfo;

final class Engine extends Heap.Obj {
  static final int OUTPUT_USB = 0;
  static final int OUTPUT_ANDROID = 1;
  static final int OUTPUT_CAST = 5;
  static final int OUTPUT_UPNP = 6;

  /** The unlicensed trial's limit: minutes of playback per start of the engine (one app start). */
  static final long TRIAL_LIMIT_MS = 20 * 60 * 1000L;
  static final String TRIAL_LIMIT_MESSAGE = "Demo limit reached!";

  /** AudioServer::m_sampleRate, one value for the process. */
  static volatile int sampleRate;
  /** The app's package, as setPackageName gives it ("com/..."), where the engine finds Progress. */
  static volatile String appPackage;
  private static final ThreadLocal<Deque<String>> threadNames = ThreadLocal.withInitial(ArrayDeque::new);
  private static final StringBuilder log = new StringBuilder();
  /** The engines whose clock threads have started in this process. */
  private static final List<Engine> clocked = new CopyOnWriteArrayList<>();

  String baseDir;
  final String cacheDir;
  /** Kept settings: volumes, balance, crossfeed, switches, replay gain, cast options. */
  final Record settings = new Record();
  final Queue queue = new Queue(this);
  final Output output = new Output(this);
  final Dsp.Insert[] inserts = {
      new Dsp.Insert(this, "tbequalizer", 42, 60000), new Dsp.Insert(this, "tbmorphit", 5, 90000), new Dsp.Insert(this, "tbequalizer10", 66, 60000)};
  final List<Integer> androidRates = new ArrayList<>();
  final List<UPnPDevice> upnpDevices = new ArrayList<>();
  final Pcm pcm = new Pcm();
  final Dsp.GraphicEQ eq = new Dsp.GraphicEQ(pcm);
  volatile Object listener;
  volatile Object audioPlayer;
  volatile int outputType = OUTPUT_ANDROID;
  volatile boolean running;

  private boolean alive = true;
  private boolean playing;
  private long basePos;
  private long startedNanos;
  private long playedMs;
  /** Milliseconds played in this start's earlier playbacks, for the trial limit. */
  private long trialMs;
  private boolean limitTold;
  private int deviceRate = -1;
  private int bufferFrames = 8192;
  private Thread clock;

  Engine(String baseDir, String cacheDir) {
    this.baseDir = baseDir;
    this.cacheDir = cacheDir;
    settings.put("SoftwareVolume", 1f);
    settings.put("HardwareVolume", 1f);
    settings.put("HiResVolume", 1f);
  }

  static Engine at(long p) {
    return Heap.get(p, Engine.class);
  }

  static void associateName(String name) {
    threadNames.get().push(name);
  }

  static void removeName() {
    threadNames.get().poll();
  }

  static void log(String line) {
    String name = threadNames.get().peek();
    synchronized (log) {
      log.append(name != null ? name : Thread.currentThread().getName()).append(": ").append(line).append('\n');
    }
  }

  static String logText() {
    synchronized (log) {
      return log.toString();
    }
  }

  void dumpLog() {
    try (FileWriter w = new FileWriter(new File(cacheDir, "UAPP_native.txt"))) {
      w.write(logText());
    } catch (IOException e) {
      log("dumpLogToFile failed: " + e);
    }
  }

  Record current() {
    return queue.current == 0 ? null : Record.at(queue.current);
  }

  static long durationMs(Record t) {
    return t == null ? 0 : (long) (t.getDouble("Duration") * 1000);
  }

  synchronized long position() {
    long pos = basePos + (playing ? (SystemClock.elapsedRealtimeNanos() - startedNanos) / 1000000 : 0);
    long dur = durationMs(current());
    return dur > 0 ? Math.min(pos, dur) : pos;
  }

  synchronized boolean isPlaying() {
    return playing;
  }

  /** Milliseconds played since this playback started (the inserts' trial time). */
  synchronized long playedThisPlaybackMs() {
    return playedMs + (playing ? (SystemClock.elapsedRealtimeNanos() - startedNanos) / 1000000 : 0);
  }

  /** Whether this start has used up the trial's playback time: no track opens or plays any more. */
  synchronized boolean limitReached() {
    return trialMs + playedThisPlaybackMs() >= TRIAL_LIMIT_MS;
  }

  /** The rate the output runs at for a track: its own when allowed, else the nearest allowed. */
  synchronized int rateFor(int trackRate) {
    int rate = trackRate > 0 ? trackRate : 44100;
    if (output.forcedRate > 0)
      return output.forcedRate;
    if (androidRates.isEmpty() || androidRates.contains(rate))
      return rate;
    int best = -1;
    for (int r : androidRates)
      if (best < 0 || Math.abs(r - rate) < Math.abs(best - rate) || (Math.abs(r - rate) == Math.abs(best - rate) && r > best))
        best = r;
    return best;
  }

  synchronized int deviceRate() {
    Record t = current();
    if (t == null)
      return -1;
    if (deviceRate <= 0)
      deviceRate = rateFor(t.getInt("SampleRate"));
    return deviceRate;
  }

  boolean prepare(int startMs, int frames, boolean network) {
    synchronized (this) {
      if (!prepareTrack(startMs, frames))
        return false;
    }
    // The decoder of the track is open; a network stream starts to fill its buffer.
    app("updateDecoderState", new Class<?>[0]);
    if (network)
      app("updateBufferingState", new Class<?>[0]);
    return true;
  }

  private boolean prepareTrack(int startMs, int frames) {
    Record t = current();
    if (t == null)
      return false;
    basePos = Math.max(0, startMs);
    if (frames > 0)
      bufferFrames = frames;
    deviceRate = rateFor(t.getInt("SampleRate"));
    sampleRate = deviceRate;
    log("preparePlayback " + t.getString("FileName") + " at " + basePos + " ms, " + deviceRate + " Hz");
    return true;
  }

  boolean play() {
    Object player;
    int castRate;
    synchronized (this) {
      if (queue.current == 0 || !alive || limitReached())
        return false;
      if (!playing) {
        playing = true;
        startedNanos = SystemClock.elapsedRealtimeNanos();
      }
      if (clock == null) {
        clock = new Thread(this::runClock, "stand-in engine clock");
        clock.setDaemon(true);
        clock.start();
        clocked.add(this);
      }
      notifyAll();
      player = outputType == OUTPUT_ANDROID ? audioPlayer : outputType == OUTPUT_UPNP ? settings.raw("UPnPHandler")
          : outputType == OUTPUT_CAST ? settings.raw("CastHandler") : null;
      castRate = Math.min(deviceRate(), settings.getInt("CastOptions") > 0 ? settings.getInt("CastOptions") : Integer.MAX_VALUE);
      log("play " + current().getString("FileName"));
    }
    // The Cast handler serves the engine's output as a live stream at the rate it is given.
    if (player != null && outputType == OUTPUT_CAST) {
      try {
        Stream.call(player, Stream.method(player, "play", int.class), castRate);
      } catch (IOException e) {
        log("Cast play failed: " + e.getCause());
      }
      return true;
    }
    // The UPnP handler first registers the track with its HTTP server, then sends it to the renderer.
    if (player != null && player != audioPlayer) {
      try {
        Stream.call(player, Stream.method(player, "setupFileServerType", boolean.class, boolean.class), false, false);
      } catch (IOException e) {
        log("setupFileServerType failed: " + e.getCause());
      }
    }
    if (player != null)
      invoke(player, "play");
    return true;
  }

  synchronized int pause() {
    if (playing) {
      long elapsed = (SystemClock.elapsedRealtimeNanos() - startedNanos) / 1000000;
      basePos += elapsed;
      playedMs += elapsed;
      playing = false;
    }
    log("pause at " + basePos);
    return 0;
  }

  synchronized void stop() {
    trialMs += playedThisPlaybackMs();
    playing = false;
    basePos = 0;
    playedMs = 0;
    pcm.close();
    log("stop");
    notifyAll();
  }

  synchronized int seek(int ms) {
    long dur = durationMs(current());
    long to = Math.max(0, dur > 0 ? Math.min(ms, dur) : ms);
    if (playing) {
      playedMs += (SystemClock.elapsedRealtimeNanos() - startedNanos) / 1000000;
      startedNanos = SystemClock.elapsedRealtimeNanos();
    }
    basePos = to;
    notifyAll();
    return (int) to;
  }

  synchronized void shutdown() {
    alive = false;
    playing = false;
    notifyAll();
  }

  /** The process ends: every engine stops, and its clock thread ends before this returns. */
  static void endAll() throws InterruptedException {
    for (Engine e : clocked) {
      e.shutdown();
      e.clock.join();
    }
    clocked.clear();
  }

  /** The device: waits for the end of the current track and moves on, as the native output thread does. */
  private void runClock() {
    try {
      tick();
    } catch (RuntimeException e) {
      log("engine thread failed: " + e);
      app("nativeCrashed", new Class<?>[0]);
    }
  }

  private void tick() {
    while (true) {
      long finished;
      long now;
      Object l;
      boolean tellLimit = false;
      synchronized (this) {
        try {
          while (alive && (!playing || (limitTold && limitReached())))
            wait(playing ? 200 : 0);
          if (!alive)
            return;
          long dur = durationMs(current());
          long left = dur - position();
          if (limitReached()) {
            limitTold = true;
            tellLimit = true;
          } else if (dur <= 0 || left > 0 || outputType == OUTPUT_CAST || outputType == OUTPUT_UPNP) {
            // A Cast or UPnP renderer plays the track itself; its Java handler reports the end.
            wait(left <= 0 ? 200 : Math.min(left, 200));
            continue;
          }
        } catch (InterruptedException e) {
          return;
        }
        if (!tellLimit) {
          finished = queue.current;
          playedMs += (SystemClock.elapsedRealtimeNanos() - startedNanos) / 1000000;
          if (queue.next != 0 && !queue.exitAfterSong) {
            queue.setNextToCurrent();
            deviceRate = rateFor(current().getInt("SampleRate"));
            sampleRate = deviceRate;
            basePos = 0;
            startedNanos = SystemClock.elapsedRealtimeNanos();
          } else {
            basePos = durationMs(current());
            playing = false;
          }
          now = playing ? queue.current : 0;
          l = listener;
          log("end of " + Record.at(finished).getString("FileName") + (now != 0 ? ", now " + Record.at(now).getString("FileName") : ", stopped"));
        } else {
          finished = now = 0;
          l = null;
          log("trial limit of " + TRIAL_LIMIT_MS / 60000 + " minutes of playback reached");
        }
      }
      if (tellLimit) {
        // The app pauses its playback: from its service alone, and with the message when it shows.
        app("stopJava2", new Class<?>[] {int.class}, 1);
        app("stopJava", new Class<?>[] {String.class}, TRIAL_LIMIT_MESSAGE);
        continue;
      }
      if (l != null) {
        Method m = null;
        for (Method c : l.getClass().getDeclaredMethods())
          if (c.getName().equals("onCompletion") && c.getParameterCount() == 4)
            m = c;
        try {
          if (m != null) {
            m.setAccessible(true);
            m.invoke(l, new ESDTrackInfo(finished, false), now == 0 ? null : new ESDTrackInfo(now, false),
                Record.at(finished).getString("FileName"), "");
          }
        } catch (ReflectiveOperationException e) {
          log("onCompletion failed: " + e.getCause());
        }
      }
      // The next track's tags are the ones to show now.
      if (now != 0)
        app("updateMetaState", new Class<?>[0]);
    }
  }

  /** Calls a static method of the app's Progress class, as the engine calls back into Java. */
  static void app(String name, Class<?>[] types, Object... args) {
    try {
      Class<?> progress = Class.forName(appPackage.replace('/', '.') + ".Progress", true, Engine.class.getClassLoader());
      progress.getMethod(name, types).invoke(null, args);
    } catch (ReflectiveOperationException | RuntimeException e) {
      log(name + " failed: " + (e.getCause() != null ? e.getCause() : e));
    }
  }

  /** Samples for the Android output: the current track's frames at the clock's position, paced like a device. */
  int pull(int[] out, int frames) {
    long track;
    Stream stream;
    long at;
    int rate;
    synchronized (this) {
      if (!playing || queue.current == 0 || limitReached())
        return 0;
      track = queue.current;
      stream = Heap.orNull(queue.currentStream, Stream.class);
      rate = deviceRate();
      at = position() * rate / 1000;
    }
    pcm.read(track, stream, at, out, frames, rate / 2);
    try {
      Thread.sleep(frames * 1000L / Math.max(rate, 1));
    } catch (InterruptedException e) {
      return 0;
    }
    return isPlaying() ? frames : 0;
  }

  static void invoke(Object target, String name) {
    Method m = Stream.method(target, name);
    try {
      if (m != null)
        m.invoke(target);
    } catch (ReflectiveOperationException e) {
      log(name + " failed: " + e.getCause());
    }
  }

  /** The file queue: the track playing now and the one queued to follow it, with their stream providers. */
  static final class Queue extends Heap.Obj {
    final Engine engine;
    volatile long current;
    volatile long next;
    volatile long currentStream;
    volatile long nextStream;
    volatile boolean nativeDsd;
    volatile boolean exitAfterSong;

    Queue(Engine engine) {
      this.engine = engine;
    }

    static Queue at(long p) {
      return Heap.get(p, Queue.class);
    }

    /** Opens the track (reading its stream info from a local file when the track has none yet) and queues it. */
    synchronized boolean setNextDataSource(long track, long stream) {
      Record t = Record.at(track);
      if (engine.limitReached())
        return false;
      Stream s = Heap.orNull(stream, Stream.class);
      if (s == null && t.getString("FileName").matches("(?i)https?://.*"))
        stream = (s = new Stream.UrlStream(t.getString("FileName"))).ptr;
      boolean local = s != null ? s.file() != null : new File(t.getString("FileName")).isFile();
      if ((s == null && !local) || (local && t.getDouble("Duration") <= 0 && !Tags.fill(t, s, false, false))) {
        String line = "cannot open " + t.getString("FileName");
        log(line);
        app("logMessage", new Class<?>[] {String.class}, line);
        app("addToACRAErrorLog", new Class<?>[] {String.class}, line);
        return false;
      }
      if (current == 0) {
        current = track;
        currentStream = stream;
      } else {
        next = track;
        nextStream = stream;
      }
      return true;
    }

    synchronized void setNextToCurrent() {
      current = next;
      currentStream = nextStream;
      next = 0;
      nextStream = 0;
    }

    synchronized void clearNext() {
      next = 0;
      nextStream = 0;
    }

    synchronized void clearAll() {
      current = 0;
      currentStream = 0;
      clearNext();
    }
  }

  /** An output device: the engine's current output, or a UPnP stream device. */
  static class Output extends Heap.Obj {
    final Engine engine;
    final DoubleBuffer buffer = new DoubleBuffer(this);
    volatile int forcedRate;

    Output(Engine engine) {
      this.engine = engine;
    }

    static Output at(long p) {
      return Heap.get(p, Output.class);
    }

    Queue queue() {
      return engine.queue;
    }

    int rate() {
      return engine.deviceRate();
    }

    long framesPlayed() {
      return engine.position() * Math.max(rate(), 0) / 1000;
    }

    int bufferFrames() {
      synchronized (engine) {
        return engine.bufferFrames;
      }
    }

    List<Integer> rates() {
      synchronized (engine) {
        return new ArrayList<>(engine.androidRates);
      }
    }

    int originalRate() {
      long t = queue().current;
      return t == 0 ? 0 : Record.at(t).getInt("SampleRate");
    }

    String originalRateString() {
      int r = originalRate();
      return r % 1000 == 0 ? (r / 1000) + " kHz" : String.format(Locale.US, "%.1f kHz", r / 1000.0);
    }
  }

  /** The native disk buffer of an output: six blocks, read by the output, written one block ahead by the decoder. */
  static final class DoubleBuffer extends Heap.Obj {
    static final int BLOCKS = 6;
    final Output output;

    DoubleBuffer(Output output) {
      this.output = output;
    }

    static DoubleBuffer at(long p) {
      return Heap.get(p, DoubleBuffer.class);
    }

    long readPosition() {
      return output.framesPlayed() % ((long) BLOCKS * Math.max(output.bufferFrames(), 1));
    }

    long writeBlock() {
      return (output.framesPlayed() / Math.max(output.bufferFrames(), 1) + 1) % BLOCKS;
    }
  }

  /**
   * The UPnP stream output device: it hands the track's samples, as its decoder reads them from
   * the track's stream provider, to the app's own HTTP server (UPnPFileServer), which sends them
   * to the renderer.
   */
  static final class UPnPDevice extends Output {
    final Queue own;
    final Pcm pcm = new Pcm();
    private long frame;
    volatile boolean paused;
    volatile int supportedBits;

    UPnPDevice(Engine engine) {
      super(engine);
      own = new Queue(engine);
    }

    static UPnPDevice at(long p) {
      return Heap.get(p, UPnPDevice.class);
    }

    @Override
    Queue queue() {
      return own;
    }

    @Override
    int rate() {
      return forcedRate > 0 ? forcedRate : own.current == 0 ? -1 : Math.max(Record.at(own.current).getInt("SampleRate"), 1);
    }

    @Override
    long framesPlayed() {
      return frame;
    }

    int resolution() {
      int bits = own.current == 0 ? 0 : Record.at(own.current).getInt("Resolution");
      return bits > 0 ? bits : 16;
    }

    synchronized boolean prepare(int ms, long framesOffset) {
      if (own.current == 0)
        return false;
      frame = framesOffset > 0 ? framesOffset : ms * (long) rate() / 1000;
      return true;
    }

    synchronized int pull(int[] out, long frames) {
      Record t = own.current == 0 ? null : Record.at(own.current);
      if (t == null || engine.limitReached())
        return 0;
      long total = (long) (t.getDouble("Duration") * rate());
      int n = (int) Math.min(Math.min(frames, out.length / 2), total - frame);
      if (n <= 0)
        return 0;
      pcm.read(own.current, Heap.orNull(own.currentStream, Stream.class), frame, out, n, 0);
      frame += n;
      return n;
    }

    synchronized void stop(boolean resetToStart) {
      if (resetToStart)
        frame = 0;
      pcm.close();
    }
  }
}
