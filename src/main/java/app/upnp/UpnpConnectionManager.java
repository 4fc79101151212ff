/*
 * Advertises the audio formats this renderer accepts as ConnectionManager sink protocol info. The
 * type list is built once when the class loads, and each new instance turns every entry into a
 * ProtocolInfo.
 */
package app.upnp;

import android.util.Log;

import java.util.ArrayList;

import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.util.MimeType;

public class UpnpConnectionManager extends ConnectionManagerService {

    /**
     * Shared by all instances and filled only by the static block below; this order is the order
     * in which the types are advertised.
     */
    private static final ArrayList<MimeType> mimeTypes = new ArrayList<>(); // MIME types that we support

    static {
        mimeTypes.add(new MimeType("audio", "mpeg"));
        mimeTypes.add(new MimeType("audio", "mpeg3"));
        mimeTypes.add(new MimeType("audio", "aac"));
        mimeTypes.add(new MimeType("audio", "ape"));
        mimeTypes.add(new MimeType("audio", "flac"));
        mimeTypes.add(new MimeType("audio", "mp4"));
        mimeTypes.add(new MimeType("audio", "x-ms-wma"));
        mimeTypes.add(new MimeType("audio", "x-wav"));
        mimeTypes.add(new MimeType("audio", "wav"));
        mimeTypes.add(new MimeType("audio", "aiff"));
        mimeTypes.add(new MimeType("audio", "dsd"));
        mimeTypes.add(new MimeType("audio", "dff"));
        mimeTypes.add(new MimeType("audio", "x-dff"));
        mimeTypes.add(new MimeType("audio", "x-dsf"));
        mimeTypes.add(new MimeType("audio", "iso"));
        mimeTypes.add(new MimeType("audio", "x-wavpack"));
    }

    public UpnpConnectionManager() {
        for (MimeType mimeType : mimeTypes) {
            try {
                // An entry that ProtocolInfo rejects is logged and skipped, so one bad type does
                // not stop the service from being built.
                sinkProtocolInfo.add(new ProtocolInfo(mimeType));
            } catch (IllegalArgumentException ex) {
                Log.e("eXtream", "Ignoring invalid MIME type: " + mimeType);
            }
        }
    }
}
