/*
 * Stand-in for sardine-android's OkHttpSardine (see Sardine): WebDAV requests sent with OkHttp,
 * multistatus answers read with the platform's XML pull parser.
 */
package com.thegrizzlylabs.sardineandroid.impl;

import android.util.Xml;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpSardine implements Sardine {
    private static final String DAV = "DAV:";
    private static final String PROPFIND = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<propfind xmlns=\"DAV:\"><prop><resourcetype/><getcontentlength/><getlastmodified/></prop></propfind>";

    private OkHttpClient client;

    public OkHttpSardine() {
        this(new OkHttpClient());
    }

    /** Sends through this client, e.g. one that answers digest challenges. */
    public OkHttpSardine(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public void setCredentials(final String username, final String password) {
        final String authorization = Credentials.basic(username, password);
        client = client.newBuilder().authenticator((route, response) ->
                authorization.equals(response.request().header("Authorization")) ? null
                        : response.request().newBuilder().header("Authorization", authorization).build()).build();
    }

    @Override
    public List<DavResource> list(String url) throws IOException {
        // Only three properties are asked for here, whereas sardine-android's list(url) sends an
        // allprop PROPFIND and fills in many more fields of each DavResource.
        Request request = new Request.Builder().url(url).header("Depth", "1")
                .method("PROPFIND", RequestBody.create(MediaType.get("text/xml; charset=utf-8"), PROPFIND)).build();
        try (Response response = execute(request)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(response.body().byteStream(), null);
            return readMultistatus(parser);
        } catch (XmlPullParserException e) {
            throw new IOException("Bad PROPFIND answer from " + url, e);
        }
    }

    @Override
    public boolean exists(String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).head().build()).execute()) {
            if (response.isSuccessful())
                return true;
            if (response.code() == 404)
                return false;
            throw new SardineException("HEAD " + url + " failed", response.code());
        }
    }

    @Override
    public InputStream get(String url) throws IOException {
        return execute(new Request.Builder().url(url).get().build()).body().byteStream();
    }

    private Response execute(Request request) throws IOException {
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new SardineException(request.method() + " " + request.url() + " failed", response.code());
        }
        return response;
    }

    /** The resources of a multistatus answer: per response its href, collection type, size and date. */
    private static List<DavResource> readMultistatus(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<DavResource> resources = new ArrayList<>();
        String href = null;
        boolean directory = false;
        Long length = -1L;
        Date modified = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && DAV.equals(parser.getNamespace())) {
                switch (parser.getName()) {
                    case "response":
                        href = null;
                        directory = false;
                        length = -1L;
                        modified = null;
                        break;
                    case "href":
                        href = parser.nextText().trim();
                        break;
                    case "collection":
                        directory = true;
                        break;
                    case "getcontentlength":
                        String text = parser.nextText().trim();
                        length = text.isEmpty() ? -1L : Long.valueOf(text);
                        break;
                    case "getlastmodified":
                        modified = parseDate(parser.nextText().trim());
                        break;
                    default:
                        break;
                }
            } else if (event == XmlPullParser.END_TAG && DAV.equals(parser.getNamespace())
                    && "response".equals(parser.getName()) && href != null) {
                resources.add(new DavResource(URI.create(href.replace(" ", "%20")).getPath(), directory, length, modified));
            }
        }
        return resources;
    }

    /**
     * Only the RFC 1123 date form is read here, and any other text gives null; sardine-android
     * tries several date formats before giving up.
     */
    private static Date parseDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
