package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.preference.PreferenceManager;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.NativeProviderFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Media source of the user's own radio stations. The stations are kept in the preferences as a
 * JSON list of Name and Address, the attribute names of the XML import and export. A station
 * opens like a Shoutcast one: playlist links are resolved first.
 */
public class RadioStationModel extends AbstractMediaSource implements StreamProviderCallbacks {

    private final PlaylistUrlResolver resolver;

    public RadioStationModel(MediaPlaybackService service) {
        this.service = service;
        resolver = new PlaylistUrlResolver(service);
    }

    /**
     * Never returns null; a missing or unreadable list gives an empty one.
     */
    static ArrayList<ESDTrackInfo> loadRadioStations(Context context) {
        ArrayList<ESDTrackInfo> stations = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(PreferenceManager.getDefaultSharedPreferences(context).getString("RadioStations", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject station = array.getJSONObject(i);
                ESDTrackInfo info = ESDTrackInfo.getNewESDTrackInfo();
                info.setTitle(station.optString("Name"));
                info.setFileName(station.optString("Address"));
                stations.add(info);
            }
        } catch (Exception e) {
            Progress.logE("loadRadioStations", e);
        }
        return stations;
    }

    static void saveRadioStations(ArrayList<ESDTrackInfo> stations, Context context) {
        try {
            JSONArray array = new JSONArray();
            for (ESDTrackInfo info : stations) {
                JSONObject station = new JSONObject();
                station.put("Name", info.getTitle());
                station.put("Address", info.getFileName());
                array.put(station);
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("RadioStations", array.toString()).apply();
        } catch (Exception e) {
            Progress.logE("saveRadioStations", e);
        }
    }

    /**
     * Opens the live stream at url through the app's HTTP client and hands the provider to the
     * callback; onComplete when it cannot be opened. Runs on the caller's (background) thread.
     */
    static void openRadioStream(String url, ESDTrackInfo trackInfo, MediaPlaybackService service, StreamCallback2 callback) {
        AudioServer.associateName("Radio openAsync");
        try {
            // A live stream can neither be sought nor told by its extension what it holds
            trackInfo.setSeekable(false);
            trackInfo.setDecodeByAVCodec(true);

            ESDHTTPClient client = new ESDHTTPClient("RadioStationModel");
            client.setTitle(trackInfo.getTitle());
            client.requestIcy(true);
            if (client.init(service, false) && client.setURL(url)) {
                callback.onStreamReady(url, NativeProviderFactory.newHttpStreamProvider(client));
            } else {
                Progress.appendErrorLog("openRadioStream failed for " + url);
                callback.onComplete();
            }
        } catch (Exception e) {
            Progress.logE("openRadioStream", e);
            callback.onComplete();
        }
        AudioServer.removeTidFromLogStack();
    }

    @Override
    public void onStart() {
    }

    @Override
    public int getModelNr() {
        return 2;
    }

    @Override
    public void openFileStream(String folder, StreamCallback streamCallback) {
        // Stations have no folders
        streamCallback.onStreamReady(null);
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void openTrackAsync(ESDTrackInfo trackInfo, StreamCallback2 callback) {
        resolver.openTrackAsync(trackInfo, callback);
    }
}
