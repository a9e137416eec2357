// The host's part (Robolectric is this app's Android host): what the start runner and the tests
// do to drive the app as a device would, starting recorded activities and running the looper.
package com.belmetor.squidvpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmetor.squidvpn.activities.LaunchActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

public final class AppHost {
    static {
        HostNetwork.install();
    }

    private AppHost() {
    }

    /**
     * Runs the main looper, and what other threads post to it, until the condition holds; the
     * looper's clock goes on with the real one.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * As idleUntil, closing each full-screen ad that shows, as a user does.
     */
    public static boolean idleClosingAdsUntil(BooleanSupplier condition, long timeoutMillis) {
        return idleUntil(() -> {
            closeAd();
            return condition.getAsBoolean();
        }, timeoutMillis);
    }

    /**
     * The next activity the app started, created and shown as the system would; null if none.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> startNext(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            return null;
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Waits for the app to start a service of the type and creates and starts it as the system
     * would; other services it started or bound are passed over. Null if none came in time.
     */
    public static <T extends Service> ServiceController<T> startService(Class<T> type, long timeoutMillis) {
        Intent[] found = new Intent[1];
        if (!idleUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }, timeoutMillis)) {
            return null;
        }
        return Robolectric.buildService(type, found[0]).create().startCommand(0, 1);
    }

    /**
     * Launches the app from its launcher activity and runs it until the activity it leads to
     * opens, as a user does: a launch ad is closed once its close control shows.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> next, long timeoutMillis) {
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        View close = launch.get().findViewById(com.belmetor.squidvpn.R.id.close);
        idleUntil(() -> {
            if (close.isShown()) {
                close.performClick();
            }
            return launch.get().isFinishing();
        }, timeoutMillis);
        return startNext(next);
    }

    /**
     * Closes the full-screen ad on show, as a user does with its close control; false if none
     * shows.
     */
    public static boolean closeAd() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        View close = find(dialog.getWindow().getDecorView(), "Close");
        if (close == null) {
            return false;
        }
        close.performClick();
        return true;
    }

    /**
     * The shown view whose text is the one given, or null.
     */
    public static View find(View view, String text) {
        return find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /**
     * The first shown view that matches, or null.
     */
    public static View find(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The texts the screen shows, top to bottom.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Draws what the activity shows into a PNG.
     */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.getViewRootImpl().dispatchAppVisibility(true);
        ShadowLooper.idleMainLooper();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
