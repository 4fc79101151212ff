/*
 * Accepts connections on one background thread and hands each socket to its own daemon thread,
 * which reads a single request, answers it and closes the socket. serve parses the request line
 * and headers, then checks the decoded path with isShared before opening anything. It opens either
 * a content resolver descriptor or a plain file to get a length and a stream. The Range header, if
 * any, narrows that to a start and an end, which choose the status line, the length headers and
 * how many bytes are skipped and copied.
 */
package app.upnp;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import com.talridex.usbaudioplayershared.AppUtils;
import com.talridex.usbaudioplayershared.FileBrowserFragment;
import com.talridex.usbaudioplayershared.MediaPlaybackService;
import com.talridex.usbaudioplayershared.Progress;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * HTTP server for the UPnP media server: "/" followed by the URL-encoded path of a local file (or
 * a content:// URI) serves that file, as MediaContentDirectory and AvTransportService build their
 * URLs. GET and HEAD, with a single byte range for seeking. Only what the media server shares is
 * served: files under the storage roots and documents under the SAF top folders.
 */
public class FileServer {
    /**
     * Supplies the content resolver, and the context for the preferences and storage roots that
     * isShared reads.
     */
    private final MediaPlaybackService service;
    /**
     * Bound to port 0, so the system picks a free port; getPort reports it for building the file
     * URLs.
     */
    private final ServerSocket serverSocket;

    public FileServer(MediaPlaybackService service) throws IOException {
        this.service = service;
        serverSocket = new ServerSocket(0);

        Thread serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs until accept throws: closing the server socket raises a
                    // SocketException, which ends the loop quietly, while other I/O errors are
                    // logged.
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        Thread session = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "UPnPFileServer session");
                        // Session threads and the accept thread are daemons, so open connections
                        // do not keep the process alive.
                        session.setDaemon(true);
                        session.start();
                    }
                } catch (SocketException e) {
                    // closed
                } catch (IOException e) {
                    Progress.logE("while FileServer", e);
                }
            }
        }, "UPnPFileServer");
        serverThread.setDaemon(true);
        serverThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Always closes the socket in the finally, whatever happens. A missing request line, meaning
     * the client closed at once, ends the session with no reply.
     */
    private void serve(Socket socket) {
        try {
            // ISO-8859-1 maps each byte to one char, so header bytes read through unchanged; the
            // path's percent-encoding is decoded separately as UTF-8 below.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            String requestLine = in.readLine();
            if (requestLine == null)
                return;
            // "GET /a.flac HTTP/1.1" splits into method, target and version; fewer than two parts
            // name no target.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                sendStatus(out, "400 Bad Request");
                return;
            }
            String range = null;
            // Headers are read up to the blank line that ends them. Only Range is kept, and if it
            // appears twice the last one wins.
            String line = in.readLine();
            while (line != null && line.length() > 0) {
                int p = line.indexOf(':');
                // p > 0 skips lines with no colon or an empty name; the name is matched ignoring
                // case.
                if (p > 0 && line.substring(0, p).trim().equalsIgnoreCase("range"))
                    range = line.substring(p + 1).trim();
                line = in.readLine();
            }

            String method = parts[0];
            if (!method.equals("GET") && !method.equals("HEAD")) {
                sendStatus(out, "405 Method Not Allowed");
                return;
            }

            String uri = parts[1];
            // The query string is cut off before decoding, so "?x" never becomes part of a file
            // name.
            int qmi = uri.indexOf('?');
            if (qmi >= 0)
                uri = uri.substring(0, qmi);
            // "/%2Fstorage%2Fa%20b.flac" decodes to "/storage/a b.flac". URLDecoder also turns '+'
            // into a space.
            String path = URLDecoder.decode(uri.startsWith("/") ? uri.substring(1) : uri, "UTF-8");

            long length;
            InputStream is;
            // The share check runs before any open, so nothing outside the roots is touched.
            // Unshared paths get the same 404 as missing ones.
            if (!isShared(path)) {
                sendStatus(out, "404 Not Found");
                return;
            }
            if (path.startsWith("content:")) {
                // The descriptor's length can be AssetFileDescriptor.UNKNOWN_LENGTH (-1). In that
                // case Range is ignored, no Content-Length is sent, and the stream is copied until
                // it ends.
                AssetFileDescriptor afd = service.getContentResolver().openAssetFileDescriptor(Uri.parse(path), "r");
                if (afd == null) {
                    sendStatus(out, "404 Not Found");
                    return;
                }
                length = afd.getLength();
                is = afd.createInputStream();
            } else {
                File file = new File(path);
                // isFile rejects directories as well as paths that do not exist.
                if (!file.isFile()) {
                    sendStatus(out, "404 Not Found");
                    return;
                }
                length = file.length();
                is = new FileInputStream(file);
            }

            try {
                // "bytes=start-" or "bytes=start-end"; anything else gets the whole file
                long start = 0;
                // For an empty file end is -1, so a request without Range gets Content-Length 0
                // and no body.
                long end = length - 1;
                boolean partial = false;
                if (range != null && range.startsWith("bytes=") && length >= 0) {
                    // A limit of -1 keeps the empty trailing part, so "bytes=500-" gives ["500",
                    // ""]. The suffix form "-500" has an empty first part, and "0-1,5-9" splits
                    // into three parts; both are served whole with 200.
                    String[] bounds = range.substring(6).split("-", -1);
                    if (bounds.length == 2 && bounds[0].length() > 0) {
                        start = Long.parseLong(bounds[0].trim());
                        if (bounds[1].trim().length() > 0)
                            end = Math.min(end, Long.parseLong(bounds[1].trim()));
                        partial = true;
                    }
                }
                // A start past the end, such as "bytes=1000-" on a 1000-byte file (end 999),
                // cannot be served.
                if (partial && start > end) {
                    sendStatus(out, "416 Range Not Satisfiable");
                    return;
                }

                String extension = AppUtils.getFileExtension(path).toLowerCase();
                // Android's extension table is tried first; MediaContentDirectory covers
                // extensions it does not know.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mimeType == null)
                    mimeType = MediaContentDirectory.toMimeType(extension).toString();

                StringBuilder header = new StringBuilder();
                header.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
                header.append("Content-Type: ").append(mimeType).append("\r\n");
                header.append("Accept-Ranges: bytes\r\n");
                // When the length is unknown, no length headers are sent and the body simply ends
                // when the connection closes.
                if (length >= 0) {
                    header.append("Content-Length: ").append(end - start + 1).append("\r\n");
                    if (partial)
                        header.append("Content-Range: bytes ").append(start).append("-").append(end).append("/").append(length).append("\r\n");
                }
                header.append("Connection: close\r\n\r\n");
                out.write(header.toString().getBytes(StandardCharsets.ISO_8859_1));

                // HEAD gets the same headers and no body.
                if (method.equals("GET")) {
                    long skipped = 0;
                    // skip may skip fewer bytes than asked, so it repeats; it stops if a call
                    // makes no progress.
                    while (skipped < start) {
                        long n = is.skip(start - skipped);
                        if (n <= 0)
                            break;
                        skipped += n;
                    }
                    // With an unknown length the budget is unlimited, and the loop ends at end of
                    // stream.
                    long remaining = length >= 0 ? end - start + 1 : Long.MAX_VALUE;
                    byte[] buffer = new byte[65536];
                    while (remaining > 0) {
                        // The min keeps each read inside the range, and the cast is safe because
                        // the value is never above 65536.
                        int read = is.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                        if (read < 0)
                            break;
                        out.write(buffer, 0, read);
                        remaining -= read;
                    }
                }
                out.flush();
            } finally {
                // Closing here frees the stream on the 416 return and on write failures too.
                is.close();
            }
        } catch (SocketException e) {
            // the client went away
        } catch (Exception e) {
            Progress.logE("FileServer session", e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Local paths are compared in canonical form, so ".." and links can't lead out of a root. A
     * document URI starts with the URI of the SAF tree that it was listed from.
     */
    private boolean isShared(String path) throws IOException {
        // Content URIs are matched against SAF tree URIs saved under "SAFtopfolders"; an empty set
        // shares none. Local paths are matched against the storage roots.
        ArrayList<String> roots = new ArrayList<>();
        if (path.startsWith("content:")) {
            roots.addAll(PreferenceManager.getDefaultSharedPreferences(service).getStringSet("SAFtopfolders", new HashSet<String>()));
        } else {
            FileBrowserFragment.collectStorageRoots(service, new ArrayList<String>(), roots);
            for (int i = 0; i < roots.size(); i++)
                roots.set(i, new File(roots.get(i)).getCanonicalPath() + "/");
            // The requested path is resolved the same way as the roots, so both sides of
            // startsWith are in canonical form.
            path = new File(path).getCanonicalPath();
        }
        for (String root : roots)
            if (path.startsWith(root))
                return true;
        return false;
    }

    private void sendStatus(OutputStream out, String status) throws IOException {
        // Every error reply has an empty body and closes the connection, just as the file replies
        // do.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
