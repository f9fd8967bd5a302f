/*
 * Sets up each Robolectric screen test and gives it helpers for driving the app. Before a test it
 * points EviSales at the test application and clears its registered flag. It then installs the
 * host stubs, starts an OfficeServer and runs one EviExchange, failing if that exchange fails.
 * After the test it stops the server and uninstalls the host. Subclasses open MainActivity with
 * home, follow started intents with next, and find views by tag, by leading text, by first
 * EditText or by list row descr. Each helper that acts on the UI idles the main looper afterwards,
 * so posted work has run before the next assertion.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;
import stubs.OfficeServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the phone would: data store installed, office data loaded, home launched. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class HostTest {
    /**
     * Created in install and stopped in uninstall, so each test gets its own server.
     */
    OfficeServer office;

    @Before public void install() throws Exception {
        // Robolectric keeps statics between tests: each test starts as a new process of the app
        EviSales.context = Host.app();
        // registered is a private static, so it is reached only through reflection. setAccessible
        // must come before set, and set takes null because a static field has no instance.
        java.lang.reflect.Field registered = EviSales.class.getDeclaredField("registered");
        registered.setAccessible(true);
        registered.set(null, false);
        // Host.install runs first because the office server and the exchange below are both handed
        // Host.app().
        Host.install();
        office = OfficeServer.start(Host.app());
        // An empty list is passed as the second argument. Setup fails if the exchange returns
        // false, so a test body only runs with office data loaded.
        assertTrue(EviExchange.run(Host.app(), new java.util.ArrayList<String>()));
    }

    @After public void uninstall() {
        // Shutdown runs in the reverse order of install: the server stops before the host is
        // uninstalled.
        office.stop();
        Host.uninstall();
    }

    /**
     * Builds MainActivity through its full lifecycle and gives it window focus. It then idles so
     * that work posted during creation has run before the caller inspects views.
     */
    static MainActivity home() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        idle();
        return home;
    }

    /** Starts the activity the given one asked for, as the phone would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the intent that from last started, failing with "nothing started" if there is
        // none. The new activity is built from that intent, so its extras arrive as they would on
        // a device.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        T started = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return started;
    }

    /**
     * Runs the tasks already due on the paused main looper; delayed tasks stay queued until the
     * clock reaches them.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work finish: runs the main looper and the clock on until the condition holds. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 rounds. Each round sleeps 50 ms of real time for background threads,
        // then advances the looper clock 100 ms so delayed posts run. The wait is bounded at about
        // 5 s real time and 10 s looper time before the final assert fails with "timed out".
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        org.junit.Assert.assertTrue("timed out", condition.getAsBoolean());
    }

    static View tag(Activity a, String tag) {
        // Searches the decor view rather than the content view, so views anywhere in the window
        // are found. It returns null when no view carries the tag.
        return a.getWindow().getDecorView().findViewWithTag(tag);
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    /**
     * Only the most recently shown dialog is searched; earlier ones are ignored.
     */
    static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d.getWindow().getDecorView();
    }

    /** The first shown view whose text starts with the given text. */
    static TextView text(View root, String start) {
        // Depth-first search: the root is checked before its children, and children go in index
        // order, so the first match in layout order wins. Returns null when nothing matches.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(start)) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), start);
                if (found != null) return found;
            }
        return null;
    }

    static android.widget.EditText findEdit(View root) {
        // The same depth-first walk as text, returning the first EditText or null.
        if (root instanceof android.widget.EditText) return (android.widget.EditText) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.widget.EditText found = findEdit(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** The descr column of each row the list shows. */
    static java.util.List<String> rows(android.widget.ListView list) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(EviModernUi.value((android.database.Cursor) list.getAdapter().getItem(i), "descr"));
        return out;
    }

    /** Taps (or with long, holds) the list row whose descr is given. */
    static void row(android.widget.ListView list, String descr, boolean hold) {
        // indexOf picks the topmost row when several rows share a descr.
        int position = rows(list).indexOf(descr);
        org.junit.Assert.assertTrue("no row " + descr, position >= 0);
        // The row view is built fresh from the adapter rather than taken from the screen, so the
        // row need not be laid out.
        View view = list.getAdapter().getView(position, null, list);
        if (hold) list.getOnItemLongClickListener().onItemLongClick(list, view, position, 0);
        else list.performItemClick(view, position, 0);
        idle();
    }

    /** Presses the positive button of the latest AlertDialog. */
    static void confirm() {
        // The latest dialog must be an AlertDialog for the cast to hold. click idles afterwards.
        click(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE));
    }

    static void tap(View root, String start) {
        TextView view = text(root, start);
        assertNotNull("no «" + start + "»", view);
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        click(target);
    }
}
