/*
 * Keeps a home-screen button up to date with the document review status. attach stores the current
 * activity and starts a poll loop on the main thread. Every 30 seconds the loop repaints the
 * button from the stored summary and calls refresh. refresh runs EviDocsCore.check on a single
 * background thread, then posts back to the main thread to repaint, passing whether the check
 * failed. Pausing or destroying the tracked activity stops the loop until attach is called again.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Keeps the view tagged "evi_docs_home" of the active screen in sync with the document status. */
public final class EviDocsHome implements Application.ActivityLifecycleCallbacks {
    private static EviDocsHome instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Held weakly so that the tracker does not keep a finished screen alive; the poll stops once
     * the reference is cleared.
     */
    private WeakReference<Activity> active = new WeakReference<>(null);
    /**
     * Guards against overlapping checks. It is read and written only on the main thread, by
     * refresh and by the runnable it posts back.
     */
    private boolean fetching = false;
    /**
     * Reschedules itself only while a live activity is tracked, so a cleared or finishing activity
     * ends the loop.
     */
    private final Runnable poll = new Runnable() { @Override public void run() { Activity current = active.get(); if (current != null && !current.isFinishing()) { paint(current, false); refresh(current); handler.postDelayed(this, 30000); } } };

    /**
     * Registers for lifecycle callbacks only on the first call. Later calls just retarget the
     * activity. Any error is swallowed so the calling screen is not disturbed.
     */
    public static void attach(Activity activity) {
        try {
            if (instance == null) {
                instance = new EviDocsHome();
                activity.getApplication().registerActivityLifecycleCallbacks(instance);
            }
            instance.active = new WeakReference<>(activity);
            // Removing before posting ensures that repeated attach calls leave exactly one poll
            // loop running.
            instance.handler.removeCallbacks(instance.poll);
            instance.handler.post(instance.poll);
        } catch (Throwable error) {}
    }

    private void refresh(final Activity activity) {
        // Skips the network when a check is already in flight or there is no token.
        if (fetching || EviDocsCore.token(activity).isEmpty()) return;
        fetching = true;
        // The background task receives the application context, not the activity.
        final Context app = activity.getApplicationContext();
        network.submit(new Runnable() { @Override public void run() { boolean ok = false; try { EviDocsCore.check(app, false); ok = true; } catch (Exception ignored) {} final boolean failed = !ok; handler.post(new Runnable() { @Override public void run() { fetching = false; Activity current = active.get(); if (current != null && !current.isFinishing()) paint(current, failed); } }); } });
    }

    private static void paint(Activity activity, boolean networkFailed) {
        try {
            // Returns quietly when the screen has no tagged view or the view is not a TextView.
            View button = activity.getWindow().getDecorView().findViewWithTag("evi_docs_home");
            if (!(button instanceof TextView)) return;
            TextView view = (TextView) button;
            JSONObject summary = EviDocsCore.summary(activity);
            // A missing status counts as "normal", which gives an empty detail line, and a missing
            // count reads as 0.
            String status = summary.optString("status", "normal"); int count = summary.optInt("count"); boolean signedIn = !EviDocsCore.token(activity).isEmpty();
            int background = Color.rgb(29, 48, 70), stroke = Color.rgb(60, 87, 114), foreground = Color.rgb(216, 231, 244);
            String detail;
            // Each known status sets its own text and colour triple. For example, "waiting" with
            // count 3 gives the detail "Ожидает юриста · 3" in amber tones. Any other status keeps
            // the default colours and shows no detail.
            if ("revision".equals(status)) { detail = "Требуется доработка · " + count; background = Color.rgb(91, 35, 48); stroke = Color.rgb(221, 96, 113); foreground = Color.rgb(255, 221, 224); }
            else if ("processing".equals(status)) { detail = "Юрист проверяет · " + count; background = Color.rgb(31, 59, 99); stroke = Color.rgb(91, 153, 231); foreground = Color.rgb(214, 231, 255); }
            else if ("waiting".equals(status)) { detail = "Ожидает юриста · " + count; background = Color.rgb(81, 58, 27); stroke = Color.rgb(211, 161, 73); foreground = Color.rgb(255, 229, 183); }
            else if ("approved".equals(status)) { detail = "Документы приняты · " + count; background = Color.rgb(28, 70, 55); stroke = Color.rgb(89, 180, 141); foreground = Color.rgb(202, 247, 224); }
            else detail = "";
            // The sign-in hint takes precedence over the no-connection hint, and neither is added
            // to an empty detail.
            if (!signedIn && !detail.isEmpty()) detail += " · войдите";
            else if (networkFailed && !detail.isEmpty()) detail += " · нет связи";
            String title = "Документы на проверку  ›";
            SpannableString text = new SpannableString(title + (detail.isEmpty() ? "" : "\n" + detail));
            // The span starts at title.length() + 1 to skip the newline, so only the detail line
            // is shrunk to 82%.
            if (!detail.isEmpty()) text.setSpan(new RelativeSizeSpan(0.82f), title.length() + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(text); view.setTextColor(foreground); view.setContentDescription("Документы на проверку. " + detail);
            // The corner radius is 14 dp, and the stroke width is at least 1 pixel even on
            // low-density screens.
            GradientDrawable shape = new GradientDrawable(); shape.setColor(background); float scale = activity.getResources().getDisplayMetrics().density; shape.setCornerRadius(14f * scale); shape.setStroke((int)Math.max(1f, scale), stroke); view.setBackground(shape);
        } catch (Throwable error) {}
        // Runs even when painting threw, because it sits outside the try block.
        EviDocsAttention.show(activity);
    }

    /**
     * Only the tracked activity stops the loop. Pauses of other activities are ignored.
     */
    @Override public void onActivityPaused(Activity activity) { if (active.get() == activity) { active.clear(); handler.removeCallbacks(poll); } }
    @Override public void onActivityDestroyed(Activity activity) { onActivityPaused(activity); }
    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityResumed(Activity a) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
}
