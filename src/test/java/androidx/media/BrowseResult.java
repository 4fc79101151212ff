package androidx.media;

/**
 * The answer to a media browser's request, as the browsing app (Android Auto) gets it: what the
 * service sends. Its constructor and hook are the library's package-private ones, hence this package.
 */
public class BrowseResult<T> extends MediaBrowserServiceCompat.Result<T> {
    public T sent;

    public BrowseResult() {
        super("browse request");
    }

    @Override
    void onResultSent(T result) {
        sent = result;
    }
}
