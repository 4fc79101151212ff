package com.talridex.usbaudioplayerprotrial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part that the phone plays and Robolectric leaves out: a started service is created
 * and gets its start commands, a binding to it is connected once it runs, the storage permission
 * prompt is answered by a user who allows it, and the main looper runs until the screen settles.
 * No app logic: everything shown is created and joined by the app's own code.
 */
public final class Phone {
    private static ServiceController<? extends Service> service;
    private static IBinder binder;
    private static final List<ServiceConnection> connected = new ArrayList<>();
    private static int startId;
    private static Activity current;
    private static final java.util.Deque<ActivityController<? extends Activity>> shown = new java.util.ArrayDeque<>();
    /** Every activity shown and service created since the test began, the newest first: they end with the app. */
    private static final java.util.Deque<ActivityController<? extends Activity>> activities = new java.util.ArrayDeque<>();
    private static final java.util.Deque<ServiceController<? extends Service>> services = new java.util.ArrayDeque<>();

    private Phone() {
    }

    /** Starts the activity that the launcher intent names, through create, start, resume and visible. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity that this intent names, as the phone does when it hands the app one. */
    public static Activity launch(Intent intent) {
        // -DextraArgs=-Dlogcat=true shows the app's log
        if (Boolean.getBoolean("logcat"))
            ShadowLog.stream = System.out;
        service = null;
        binder = null;
        connected.clear();
        startId = 0;
        Application app = RuntimeEnvironment.getApplication();
        // A binding without BIND_AUTO_CREATE waits for the service to be started, as on a phone.
        System.setProperty("robolectric.bindRealServices", "true");
        retrofitAsOnThePhone();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        Activity activity = controller.setup().visible().get();
        current = activity;
        shown.clear();
        shown.push(controller);
        activities.push(controller);
        settle();
        answerPermissionPrompt(controller);
        return activity;
    }

    /**
     * Retrofit picks its platform by the VM's name when it is first used: on the phone's VM it
     * calls back on the main thread, as the app's callbacks that touch views expect.
     */
    private static void retrofitAsOnThePhone() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, Phone.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Starts the app and closes the first start's dialogs as a user would (see StartTest). */
    public static Activity launchPastStartupDialogs() {
        Activity activity = launch();
        for (String button : new String[]{"OK", "Not now", "OK"})
            click(activity, button);
        return activity;
    }

    /** The activity on screen. */
    public static Activity activity() {
        return current;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The permission dialog pauses the activity; a user who allows it grants what was asked, the
     * result is delivered and the activity resumes.
     */
    static void answerPermissionPrompt(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null)
            return;
        controller.pause();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
        settle();
    }

    /** Runs the main looper, letting background work post back, until the screen settles. */
    public static void settle() {
        for (int i = 0; i < 40; i++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawFrame();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window, as the phone does each frame; scrolling views move on there. */
    private static void drawFrame() {
        if (current == null)
            return;
        View root = current.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0)
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Creates a started service and hands each new binding its binder, as the phone does. */
    private static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(serviceClass(started), started).create();
                services.push(service);
                binder = service.get().onBind(new Intent().setComponent(started.getComponent()));
            }
            service.get().onStartCommand(started, 0, ++startId);
        }
        if (service == null)
            return;
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            if (!connected.contains(connection) && !shadowOf(app).getUnboundServiceConnections().contains(connection)) {
                connected.add(connection);
                connection.onServiceConnected(new ComponentName(app, service.get().getClass()), binder);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shows the activity that this intent (one the app started) names over the one on screen,
     * which pauses and stops, as the phone does.
     */
    public static Activity open(Intent intent) {
        ActivityController<? extends Activity> below = shown.peek();
        below.pause();
        ActivityController<? extends Activity> top = Robolectric.buildActivity(activityClass(intent), intent).setup().visible();
        below.stop();
        shown.push(top);
        activities.push(top);
        current = top.get();
        settle();
        return current;
    }

    /**
     * The activity on top goes away (it finished itself, or the user pressed back) and the one
     * below comes back, as the phone does.
     */
    public static Activity closeTop() {
        ActivityController<? extends Activity> top = shown.pop();
        if (!top.get().isFinishing())
            top.get().onBackPressed();
        top.pause();
        ActivityController<? extends Activity> below = shown.peek();
        below.restart().resume();
        top.stop().destroy();
        current = below.get();
        settle();
        return current;
    }

    /**
     * Another app starts this intent; the activity on top (singleTask) gets it through onPause,
     * onNewIntent and onResume, as the phone does.
     */
    public static void deliver(Intent intent) {
        shown.peek().newIntent(intent);
        settle();
    }

    /**
     * The app ends, as when the user leaves it and the phone stops its service: each of its
     * activities and services goes through its own end, so nothing of this test's app acts in the
     * next test's.
     */
    public static void end() {
        while (!activities.isEmpty())
            activities.pop().close();
        while (!services.isEmpty())
            services.pop().destroy();
    }

    /** The running service, once the app has started it. */
    public static Service service() {
        return service == null ? null : service.get();
    }

    /** The dialog on top, if one shows. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The window on top: a shown dialog's, else the activity's. */
    public static View topWindow(Activity activity) {
        Dialog dialog = shownDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The texts on a window, buttons in brackets. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            CharSequence text = ((TextView) view).getText();
            out.append("  ").append(view instanceof Button ? "[" + text + "]" : text).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Clicks the button with this text on the window on top, as a user would. */
    public static boolean click(Activity activity, String text) {
        View button = find(topWindow(activity), text);
        if (button == null)
            return false;
        button.performClick();
        settle();
        return true;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof Button && text.equalsIgnoreCase(((Button) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
