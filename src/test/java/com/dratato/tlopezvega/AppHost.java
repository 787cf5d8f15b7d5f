package com.dratato.tlopezvega;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the part of the Android system for the app under Robolectric: one device with its
 * ANDROID_ID, granted permissions and location providers; activities and services the app starts
 * or stops are created, brought forward or destroyed, as the activity manager would.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private int startId;

    public AppHost(String androidId) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId); // the app reads it there
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        LocationManager manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** A location fix from the device's GPS. */
    public void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location);
        pump();
    }

    /** Opens an activity as the launcher would. */
    public <T extends Activity> T launch(Class<T> activity) {
        start(new Intent(app, activity));
        pump();
        return top();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() {
        return stack.isEmpty() ? null : (T) stack.get(stack.size() - 1).get();
    }

    /** Runs what is due on the main thread and carries out the app's start and stop requests. */
    public void pump() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean acted = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                stopService(intent);
                acted = true;
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                acted = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                start(intent);
                acted = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    destroy(stack.remove(i), i == stack.size());
                    acted = true;
                }
            }
            if (!acted) return;
        }
    }

    /** Waits, pumping the main thread, until the condition holds (the app's network work runs on real threads). */
    public void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            try {
                if (Boolean.TRUE.equals(condition.call())) return;
            } catch (Exception ignored) {
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sends the top activity to the background (Home key) and brings it back. */
    public void background() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.pause().saveInstanceState(new Bundle()).stop();
    }

    public void foreground() {
        stack.get(stack.size() - 1).restart().resume();
        pump();
    }

    public <T extends Service> T service(Class<T> cls) {
        for (ServiceController<? extends Service> controller : services) {
            if (cls.isInstance(controller.get())) return cls.cast(controller.get());
        }
        return null;
    }

    /** Texts on the screen: the top activity, then each dialog still showing. */
    public String screenText() {
        StringBuilder text = new StringBuilder(texts(top().getWindow().getDecorView()));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) text.append(texts(dialog.getWindow().getDecorView()));
        }
        return text.toString();
    }

    /** Texts shown under that view, one a line (a hint where a field is empty). */
    public static String texts(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    /** The first row the app's SQLite database gives for that query, its columns joined by "|" ("a|b"), or null. */
    public String row(String sql, String... args) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("db_ejemplo_t").getPath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor cursor = db.rawQuery(sql, args)) {
            if (!cursor.moveToFirst()) return null;
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(cursor.getString(i));
            return row.toString();
        }
    }

    /** Changes the app's SQLite database as something outside the app would (time passed, another screen). */
    public void exec(String sql, Object... args) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("db_ejemplo_t").getPath(), null, 0)) {
            db.execSQL(sql, args);
        }
    }

    /** Titles and texts ("title: text") of the notifications showing. */
    public List<String> notifications() {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            out.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return out;
    }

    /** Waits for the AsyncTasks queued so far (they run one after another) to end and their results to show. */
    public void settle() {
        boolean[] done = {false};
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        waitFor("the lookups under way", () -> done[0]);
        pump();
    }

    /** Taps what shows that text (on the top activity or a shown dialog), as a finger would. */
    public void tap(String text) {
        List<View> roots = new ArrayList<>();
        roots.add(top().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
        }
        for (View root : roots) {
            View view = find(root, text);
            while (view != null && !view.isClickable()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
            if (view != null) {
                view.performClick();
                pump();
                return;
            }
        }
        throw new AssertionError("nothing on screen shows " + text);
    }

    /** The Back key, delivered to the front window (a shown dialog, else the top activity). */
    public void back() {
        Window.Callback front = latestDialog() != null ? latestDialog() : top();
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        pump();
    }

    /** A finger drag from (x, y) of the view, held first (a long press) when hold is true. */
    public static void drag(View view, float x, float y, float dx, float dy, boolean hold) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Opens the top screen's side menu (as a swipe from the left edge would) and taps that item. */
    public void menu(String item) {
        DrawerLayout drawer = drawer(top().getWindow().getDecorView());
        drawer.openDrawer(GravityCompat.START, false);
        pump();
        tap(item);
        // The app's menus close the drawer with a slide that needs drawn frames; here it ends at once.
        drawer.closeDrawer(GravityCompat.START, false);
        pump();
    }

    private static DrawerLayout drawer(View view) {
        if (view instanceof DrawerLayout) return (DrawerLayout) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            DrawerLayout found = drawer(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps "Salir" in the side menu with System.exit refused; returns the exits the app asked for. */
    public Exits salir() {
        Exits exits = refuseExit();
        try {
            menu("Salir");
        } finally {
            System.setSecurityManager(null);
        }
        return exits;
    }

    /** Makes System.exit throw, as the process would end there; undo with System.setSecurityManager(null). */
    public static Exits refuseExit() {
        Exits exits = new Exits();
        System.setSecurityManager(exits);
        return exits;
    }

    /** The statuses the app asked System.exit for, and when it first did. */
    public static final class Exits extends SecurityManager {
        public final List<Integer> statuses = new CopyOnWriteArrayList<>();
        public volatile Instant first;

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            if (first == null) first = Instant.now();
            statuses.add(status);
            throw new SecurityException("exit refused by the test");
        }
    }

    public static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Draws a window into a PNG under target/screens (needs @GraphicsMode(NATIVE)). */
    public static File screenshot(View decor, String name) throws Exception {
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView label = (TextView) view;
            CharSequence shown = label.getText().length() > 0 ? label.getText() : label.getHint();
            if (shown != null && shown.length() > 0) text.append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        Class<? extends Activity> cls;
        if (intent.getComponent() == null) return; // an implicit intent (dialer, navigation): no screen of the app
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return; // not one of the app's screens (dialer, settings): nothing to run here
        }
        boolean bringBack = (intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) != 0;
        for (int i = stack.size() - 1; bringBack && i >= 0; i--) {
            if (stack.get(i).get().getClass() == cls && !stack.get(i).get().isFinishing()) {
                while (stack.size() - 1 > i) destroy(stack.remove(stack.size() - 1), true);
                stack.get(i).newIntent(intent);
                return;
            }
        }
        if (!stack.isEmpty() && !top().isFinishing()) background();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    private void destroy(ActivityController<? extends Activity> controller, boolean wasTop) {
        Activity activity = controller.get();
        if (!activity.isDestroyed()) {
            if (wasTop) controller.pause();
            controller.stop().destroy();
        }
        if (wasTop && !stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).restart().resume();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        for (ServiceController<? extends Service> controller : services) {
            if (controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                controller.withIntent(intent).startCommand(0, ++startId);
                return;
            }
        }
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            services.add(Robolectric.buildService(cls, intent).create().startCommand(0, ++startId));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void stopService(Intent intent) {
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
                services.remove(i).destroy();
                return;
            }
        }
    }
}
