/*
 * Keeps one image at several sizes, each Bitmap stored under the Dimensions it was decoded or
 * requested at, together with a Palette derived from it. The source is a resource, a Bitmap or a
 * URL; setBitmap and setUrl discard every earlier size, and a successfully loaded source records
 * fullSize as the key of its unscaled copy. scaledFor and findLargerOrScaled match keys by width
 * and height, and on a miss they scale a stored bitmap and cache the result under the requested
 * key. reload and usePlaceholderPalette replace the palette and update the public loading and busy
 * flags.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.palette.graphics.Palette;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class OneImageCache {
    private String sourcePath = "";
    private String label = "";
    /**
     * True while the palette comes from the placeholder rather than the image; set by
     * usePlaceholderPalette and cleared by a successful reload.
     */
    public boolean loading = false;
    /**
     * Set only for the duration of reload.
     */
    public AtomicBoolean busy = new AtomicBoolean(false);
    public OneImageCache() {

    }

    /**
     * Used both as a bitmap key and as a plain width and height pair. It does not override equals
     * or hashCode, so two equal sizes are different HashMap keys, and lookups go through
     * findExact.
     */
    public static class Dimensions {
        public int width;
        public int height;

        public Dimensions(int w, int h) {
            width = w;
            height = h;
        }
    }
    private int resourceId = -1;

    Palette palette;

    HashMap<Dimensions, Bitmap> bitmaps = new HashMap<>();

    Dimensions fullSize;

    /**
     * Linear search by value that returns the first stored bitmap whose key has the same width and
     * height, or null.
     */
    private Bitmap findExact(Dimensions dims) {
        Iterator it = bitmaps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            Dimensions dim = (Dimensions) pair.getKey();
            if (dim != null && dim.width == dims.width && dim.height == dims.height ) {
                return (Bitmap) pair.getValue();
            }
        }
        return null;

    }

    public OneImageCache(Context c, int id) {
        resourceId = id;
        Bitmap bmp = BitmapFactory.decodeResource(c.getResources(),
                id);
        fullSize = new Dimensions(bmp.getWidth(), bmp.getHeight());

        bitmaps.put(fullSize, bmp);
    }


    /**
     * Returns the largest size with the target's aspect ratio that fits inside src: it first
     * scales the target to src's width and, if that overflows src, scales it to src's height
     * instead. For src 200x100 and target 400x400, width scaling gives 200x200, which is too tall,
     * so height scaling gives 100x100.
     */
    public static Dimensions fitSize(Dimensions src, Dimensions target) {
        float ratioX = (float) src.width / (float) target.width;
        float ratioY = (float) src.height / (float) target.height;
        int fitX = (int) Math.floor(target.width * ratioX);
        int fitY = (int) Math.floor(target.height * ratioX);

        if (fitX > src.width || fitY > src.height) {
            fitX = (int) Math.floor(target.width * ratioY);
            fitY = (int) Math.floor(target.height * ratioY);
        }
        return new Dimensions(fitX, fitY);
    }

    public void usePlaceholderPalette() {
        // Builds the palette from a synthetic 64x64 image, mostly near-black with a near-white
        // strip along the bottom, and marks the cache as loading.
        Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setARGB(255, 10, 10, 10);
        canvas.drawRect(0, 0, 64, 64, paint);
        paint.setARGB(255, 255, 255, 255);
        canvas.drawRect(0, 50, 64, 40, paint);
        paint.setARGB(255, 240, 240, 240);
        canvas.drawRect(0, 59, 64, 64, paint);

        loading = true;
        palette = Palette.from(bmp).generate();
    }

    public void reload() {
        busy.set(true);
        // Regenerates the palette from the full-size bitmap. loading is cleared only when that
        // bitmap exists, so a missing image keeps the placeholder state.
        Dimensions dims = getFullSize();
        Bitmap bmp = dims != null ? scaledFor(dims) : null;
        if (bmp != null) {
            palette = Palette.from(bmp).generate();
            loading = false;
        }
        busy.set(false);
    }

    synchronized Bitmap scaledFor(Dimensions dims) {
        // A non-positive width means the full size is wanted.
        if (dims.width <= 0 && fullSize != null)
            dims = fullSize;

        if (dims.width > 0) {
            Bitmap cack = findExact(dims);
            if (cack != null)
                return cack;
            // On a miss, scales the full-size bitmap so its aspect ratio fits the request and
            // caches it under the requested key. Asking 300x300 of a 1000x500 original yields a
            // 300x150 bitmap stored under 300x300, so the next identical request is an exact hit.
            Bitmap bmp = findExact(fullSize);
            if (bmp != null) {
                Dimensions scaledSize = fitSize(dims, fullSize);
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, scaledSize.width, scaledSize.height, true);
                bitmaps.put(dims, scaled);

                return scaled;
            }
        }
        return null;
    }


    /**
     * Returns an exact match if there is one, otherwise remembers the widest stored bitmap. When
     * scale is true and that bitmap is at least as wide as requested, it is stretched to exactly
     * dims without keeping the aspect ratio, cached and returned; in any other case the result is
     * null.
     */
    Bitmap findLargerOrScaled(Dimensions dims, boolean scale) {
        int maxWidth = 0;
        Bitmap largerBitmap = null;
        Iterator it = bitmaps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            Dimensions dim = (Dimensions) pair.getKey();
            if (dim != null && dim.width == dims.width && dim.height == dims.height ) {
                return (Bitmap) pair.getValue();
            } else if (dim != null && dim.width > maxWidth) {
                largerBitmap = (Bitmap) pair.getValue();
                maxWidth = dim.width;
            }
        }
        if (scale && maxWidth >= dims.width) {
            Bitmap scaled = Bitmap.createScaledBitmap(largerBitmap, dims.width, dims.height, true);
            bitmaps.put(dims, scaled);
            return scaled;
        }
        return null;
    }

    String getLabel() {
        return label;
    }

    Dimensions getFullSize() {
        return fullSize;
    }

    public Palette getPalette() { return palette; }

    public void setBitmap(Bitmap bmp, String imageSrcPath, String label) {
        // Replacing the map drops every size cached for the previous image.
        bitmaps = new HashMap<>();
        resourceId = -1;
        this.label = label;
        sourcePath = imageSrcPath;
        final int MAX_WIDTH = 2048;
        // Caps both sides at 2048 while keeping the aspect ratio, trying width first and then
        // height: 4096x8192 gives 2048x4096 by width, which is too tall, so height gives
        // 1024x2048.
        if (bmp != null && (bmp.getWidth() > MAX_WIDTH || bmp.getHeight() > MAX_WIDTH)) {
            int widthSrc = bmp.getWidth();
            int heightSrc = bmp.getHeight();
            float ratioX = MAX_WIDTH / (float) widthSrc;
            float ratioY = MAX_WIDTH / (float) heightSrc;
            int fitX = (int) Math.floor(widthSrc * ratioX);
            int fitY = (int) Math.floor(heightSrc * ratioX);

            if (fitX > MAX_WIDTH || fitY > MAX_WIDTH) {
                fitX = (int) Math.floor(widthSrc * ratioY);
                fitY = (int) Math.floor(heightSrc * ratioY);
            }

            bmp = Bitmap.createScaledBitmap(bmp, fitX, fitY, true);
        }
        // A null bitmap leaves the map empty and fullSize at its earlier value.
        if (bmp != null) {
            fullSize = new Dimensions(bmp.getWidth(), bmp.getHeight());
            bitmaps.put(fullSize, bmp);
        }
    }

    public boolean setUrl(String url, String label) {
        bitmaps = new HashMap<>();
        resourceId = -1;
        this.label = label;
        sourcePath = url;
        try {
            // Downloads and decodes on the calling thread; the stream is closed even if decoding
            // throws.
            java.io.InputStream in = new java.net.URL(url).openStream();
            Bitmap bmp;
            try {
                bmp = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }

            // Returns true only when decoding produced a bitmap; otherwise the map stays empty.
            if (bmp != null) {
                fullSize = new Dimensions(bmp.getWidth(), bmp.getHeight());
                bitmaps.put(fullSize, bmp);
                return true;
            }

        } catch (MalformedURLException e) {
            Progress.appendErrorLog("MalformedURLException in OneImageCache::setURL");
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in OneImageCache::setURL " + e.getMessage());
        }

        return false;
    }
}
