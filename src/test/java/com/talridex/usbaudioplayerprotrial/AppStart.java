package com.talridex.usbaudioplayerprotrial;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program as the phone does (see Phone), prints what is on the screen and writes a
 * picture of it. Run: mvn -B -q test -Dtest=AppStart (add -DextraArgs=-Dlogcat=true for the log).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity activity = Phone.launch();
        System.out.println((Phone.shownDialog() != null ? "Dialog on " : "Screen of ")
                + activity.getClass().getSimpleName() + ":\n" + Phone.texts(Phone.topWindow(activity)));
        File picture = new File("target/screens/start.png");
        takePicture(activity, picture);
        System.out.println("Picture: " + picture.getAbsolutePath());
    }

    /** Draws the activity's window, with a shown dialog's window centred over it, to a PNG. */
    static void takePicture(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (Phone.shownDialog() != null) {
            View top = Phone.topWindow(activity);
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}
