/*
 * Streams audio to Cast receivers over plain HTTP. The constructor binds the port and starts a
 * daemon thread that accepts connections, records each socket in sessions and serves it on its own
 * daemon thread. serve answers 404 unless the request path matches the current file name;
 * otherwise it sends a WAV header and then packs blocks pulled from the AudioServer until a read
 * returns no frames. setFormat may be called at any time, but each request reads the format only
 * once. stop ends the accept loop by closing the listening socket and then closes the open
 * sessions.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.AudioServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * HTTP server for Cast output: the engine's output, read from the AudioServer, is sent as one
 * endless stereo WAV stream under the file name given by setFormat. Binding a port that is taken
 * throws BindException.
 */
class CastHttpServer {
    private final AudioServer audioServer;
    private final ServerSocket serverSocket;
    private final Thread serverThread;
    /**
     * Guarded by its own lock: the accept thread adds sockets, each session's finally removes its
     * own, and stop closes and clears the rest.
     */
    private final ArrayList<Socket> sessions = new ArrayList<>();

    /**
     * Volatile so that values written by setFormat are seen by the session threads. While fileName
     * is null, every request gets a 404.
     */
    private volatile String fileName = null;
    private volatile int sampleRate = 44100;
    private volatile int bytesPerSample = 4;

    CastHttpServer(int port, AudioServer audioServer) throws IOException {
        this.audioServer = audioServer;
        serverSocket = new ServerSocket(port);

        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Blocks until a client connects. Closing serverSocket in stop makes this
                        // throw SocketException, which ends the loop.
                        final Socket socket = serverSocket.accept();
                        synchronized (sessions) {
                            sessions.add(socket);
                        }
                        // Each connection gets its own thread, because a stream runs until the
                        // engine stops giving data and would otherwise block further accepts.
                        Thread session = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "CastHTTPServer session");
                        session.setDaemon(true);
                        session.start();
                    }
                } catch (SocketException e) {
                    // stopped
                } catch (IOException e) {
                    Progress.logE("while CastHTTPServer", e);
                }
            }
        }, "CastHTTPServer");
        serverThread.setDaemon(true);
        serverThread.start();
    }

    /**
     * bytesPerSample is 2, 3 or 4 (16, 24 or 32 bits).
     */
    void setFormat(String fileName, int sampleRate, int bytesPerSample) {
        this.fileName = fileName;
        this.sampleRate = sampleRate;
        this.bytesPerSample = bytesPerSample;
    }

    /**
     * Closes the port and every open stream. The port is free once this returns: the socket is
     * released when the thread waiting in accept has left it.
     */
    void stop() {
        try {
            serverSocket.close();
            serverThread.join(1000);
        } catch (IOException e) {
            Progress.logE("stop CastHTTPServer", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A session whose socket is closed here fails on its next write. Its finally then waits
        // for this lock, so its removal cannot disturb this loop.
        synchronized (sessions) {
            for (Socket socket : sessions) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            sessions.clear();
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            // Only the request line is used. The header lines are read up to the blank line and
            // dropped, and any body is ignored.
            String requestLine = in.readLine();
            String line = in.readLine();
            while (line != null && line.length() > 0)
                line = in.readLine();
            if (requestLine == null)
                return;

            String[] parts = requestLine.split(" ");
            // The name is read into a local once, so a concurrent setFormat cannot change it
            // between the null check and the compare.
            String name = fileName;
            // For example, "GET /song%20one.wav HTTP/1.1" gives the path "song one.wav", and a
            // request line without a second word gives an empty path.
            String path = parts.length > 1 ? URLDecoder.decode(parts[1].startsWith("/") ? parts[1].substring(1) : parts[1], "UTF-8") : "";
            if (name == null || !path.equals(name)) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }

            // Rate and width are taken once here as well, so the WAV header and the packing below
            // always agree.
            int rate = sampleRate;
            int resolutionBytes = bytesPerSample;
            out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));

            // RIFF header of a stream whose length is not known: the sizes are set to the maximum
            int blockAlign = 2 * resolutionBytes;
            // blockAlign is two channels times the sample width. For 48000 Hz at 3 bytes it is 6,
            // the byte rate is 288000 and bits per sample is 24. The 44 bytes are the 12-byte RIFF
            // part, the 24-byte fmt chunk (PCM format 1, 2 channels) and the 8-byte data chunk
            // head.
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put(new byte[]{'R', 'I', 'F', 'F'}).putInt(Integer.MAX_VALUE - 8).put(new byte[]{'W', 'A', 'V', 'E'});
            header.put(new byte[]{'f', 'm', 't', ' '}).putInt(16).putShort((short) 1).putShort((short) 2);
            header.putInt(rate).putInt(rate * blockAlign).putShort((short) blockAlign).putShort((short) (resolutionBytes * 8));
            header.put(new byte[]{'d', 'a', 't', 'a'}).putInt(Integer.MAX_VALUE - 44);
            out.write(header.array());
            // A HEAD request gets the status line and the WAV header but no audio.
            if (parts[0].equals("HEAD")) {
                out.flush();
                return;
            }

            int framesPerRead = 4096;
            // Two ints per frame, one per channel. byteBuffer holds exactly one full block at the
            // chosen width.
            int[] intBuffer = new int[framesPerRead * 2];
            byte[] byteBuffer = new byte[framesPerRead * blockAlign];
            while (true) {
                int read = audioServer.getDataForNativePlaybackInt(intBuffer, framesPerRead, false);
                // Zero or less is the end of the stream or an engine issue, as for AudioTrack output
                if (read <= 0)
                    break;
                // read counts frames. With 4096 frames at 2 bytes, 8192 samples are packed at n*2
                // and 16384 bytes are written.
                for (int n = 0; n < read * 2; ++n) {
                    if (resolutionBytes == 4)
                        UPnPFileServer.pack32BitSample(byteBuffer, n * 4, intBuffer[n]);
                    else if (resolutionBytes == 3)
                        UPnPFileServer.pack24BitSample(byteBuffer, n * 3, intBuffer[n]);
                    else
                        UPnPFileServer.pack16BitSample(byteBuffer, n * 2, intBuffer[n]);
                }
                out.write(byteBuffer, 0, read * blockAlign);
            }
            out.flush();
        } catch (SocketException e) {
            // the receiver went away or the server was stopped
        } catch (Exception e) {
            Progress.logE("CastHTTPServer session", e);
        } finally {
            // Runs on every exit, including 404, HEAD and errors, so sessions never keeps a
            // finished socket.
            synchronized (sessions) {
                sessions.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
