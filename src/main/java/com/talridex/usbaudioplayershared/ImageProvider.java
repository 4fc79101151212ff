/*
 * Keeps three bitmaps decoded from app resources in one instance that is created on first use.
 * setResources must be called first: it stores the Resources and decodes the icon, the logo and
 * the placeholder right away. A decode that gives null stops the remaining decodes, shows an error
 * dialog and logs the failure. Until a load succeeds, the bitmap fields can stay null.
 */
package com.talridex.usbaudioplayershared;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageProvider {
    public Bitmap iconBitmap;
    public Bitmap logoBitmap;

    public Bitmap placeholderBitmap;

    private Resources m_resources;

    private static ImageProvider m_instance = null;

    private ImageProvider() {
    }

    public static ImageProvider getInstance() {
        if (m_instance == null)
            m_instance = new ImageProvider();

        return m_instance;
    }

    public boolean loadBitmaps() {
        try {
            iconBitmap = BitmapFactory.decodeResource(m_resources, DrawableIds.iconImage);
            // A null decode is turned into a RuntimeException so that one catch block handles all
            // three failures; bitmaps decoded before it keep their new values.
            if (iconBitmap == null)
                throw new RuntimeException();

            logoBitmap = BitmapFactory.decodeResource(m_resources, DrawableIds.logoImage);
            if (logoBitmap == null)
                throw new RuntimeException();

            placeholderBitmap = BitmapFactory.decodeResource(m_resources, DrawableIds.placeholderImage);
            if (placeholderBitmap == null)
                throw new RuntimeException();

            return true;

        } catch (RuntimeException e) {
            ErrorReporter.showExceptionDialog(Progress.m_activity, "in ImageProvider", e, true);
            return false;
        }
    }

    public Bitmap getPlaceholderBitmap() {
        return placeholderBitmap;
    }

    public void setResources(Resources resources) {
        m_resources = resources;
        if (!loadBitmaps())
            Logger.logError("Failed to read images! m_resources = " + m_resources);
    }

}
