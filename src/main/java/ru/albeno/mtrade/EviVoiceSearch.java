/*
 * Adds a microphone action to an activity's options menu, launches the platform speech recognizer
 * in Russian, and feeds the recognised phrase back into the activity's search. add records the
 * activity's own search action view weakly, per activity. result either writes the phrase into
 * that view or, if the view is gone, parks it in pendingQueries until the next add. result must be
 * called from onActivityResult, and it also re-delivers the phrase as an ACTION_SEARCH intent
 * through the activity's onNewIntent.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public final class EviVoiceSearch {
    private static final int MENU_ID = 15144229;
    private static final WeakHashMap<Activity, WeakReference<View>> searchViews = new WeakHashMap<>();
    private static final WeakHashMap<Activity, String> pendingQueries = new WeakHashMap<>();

    public static void add(final Activity activity, Menu menu) {
        // The search item is looked up by the resource name "action_search" in the app's package;
        // an activity without it gets only the voice item.
        MenuItem searchItem = menu.findItem(activity.getResources().getIdentifier("action_search", "id", activity.getPackageName()));
        if (searchItem != null) {
            View view = searchItem.getActionView();
            if (view != null) {
                searchViews.put(activity, new WeakReference<>(view));
                String pending = pendingQueries.remove(activity);
                if (pending != null) showQuery(view, pending);
            }
        }
        // Reusing the item with the fixed id keeps repeated calls on one menu from adding a second
        // voice entry.
        MenuItem item = menu.findItem(MENU_ID);
        if (item == null) item = menu.add(0, MENU_ID, 1, "Голосовой поиск");

        EviMicIcon icon = new EviMicIcon(0xFFC8EAF6);
        int size = EviModernUi.dp(activity, 24);
        icon.setBounds(0, 0, size, size);

        ImageButton button = new ImageButton(activity);
        button.setImageDrawable(icon);
        button.setBackground(EviModernUi.bg(activity, 0xFF24475D));
        int padding = EviModernUi.dp(activity, 10);
        button.setPadding(padding, padding, padding, padding);
        button.setContentDescription("Голосовой поиск. Произнесите название");
        button.setLayoutParams(new ViewGroup.LayoutParams(
            EviModernUi.dp(activity, 44), EviModernUi.dp(activity, 44)));
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { start(activity); }
        });
        item.setIcon(icon);
        item.setActionView(button);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Both the action button and a plain item click call start, so the recognizer launches
        // whichever way the item is rendered.
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem clicked) {
                start(activity);
                return true;
            }
        });
    }

    public static void start(Activity activity) {
        if (activity.isFinishing()) return;
        // The prompt asks for a client when the activity's class simple name contains "Client",
        // otherwise for a product. Up to three alternatives are requested, and EviVoiceRules.first
        // keeps the first non-blank one.
        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
            .putExtra(RecognizerIntent.EXTRA_PROMPT,
                activity.getClass().getSimpleName().contains("Client") ? "Назовите клиента" : "Назовите товар");
        // A device without a recognizer throws ActivityNotFoundException, and a blocked service
        // throws SecurityException; both end in a toast instead of a crash.
        try { activity.startActivityForResult(speech, EviVoiceRules.REQUEST); }
        catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Голосовой поиск недоступен на этом телефоне. Используйте ввод с клавиатуры.",
                Toast.LENGTH_LONG).show();
        }
        catch (SecurityException e) {
            Toast.makeText(activity, "Сервис распознавания недоступен. Используйте обычный поиск.", Toast.LENGTH_LONG).show();
        }
    }

    private static void showQuery(View search, String query) {
        try {
            // setQuery with false only fills in the text without submitting it; submission goes
            // through the onNewIntent call in result.
            search.getClass().getMethod("setIconified", boolean.class).invoke(search, false);
            // Any failure is swallowed, and the query is simply not shown.
            search.getClass().getMethod("setQuery", CharSequence.class, boolean.class).invoke(search, query, false);
            search.clearFocus();
        } catch (Exception ignored) {}
    }

    /**
     * Returns false only for other request codes, so the caller can still handle those; a
     * cancelled or failed recognition is consumed with no message.
     */
    public static boolean result(Activity activity, int request, int resultCode, Intent data) {
        if (request != EviVoiceRules.REQUEST) return false;
        if (resultCode != Activity.RESULT_OK) return true;
        String query = "";
        // An exception while reading the extras leaves the query empty, which ends in the toast
        // below.
        try { query = EviVoiceRules.first(data == null ? null :
            data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)); } catch (Exception ignored) {}
        if (query.length() == 0) {
            Toast.makeText(activity, "Не удалось распознать название. Повторите или введите его вручную.",
                Toast.LENGTH_SHORT).show(); return true;
        }
        WeakReference<View> reference = searchViews.get(activity);
        View search = reference == null ? null : reference.get();
        if (search != null) showQuery(search, query);
        else pendingQueries.put(activity, query);
        // Copying the current intent keeps its extras and changes only the action and the query.
        Intent search_intent = activity.getIntent() == null ? new Intent() : new Intent(activity.getIntent());
        search_intent.setAction(Intent.ACTION_SEARCH);
        search_intent.putExtra(SearchManager.QUERY, query);
        // getMethod sees only public methods, so this works when the activity declares onNewIntent
        // public; otherwise the toast asks the user to press search.
        try { activity.getClass().getMethod("onNewIntent", Intent.class).invoke(activity, search_intent); }
        catch (Exception e) {
            Toast.makeText(activity, "Нажмите поиск, чтобы применить распознанный текст.", Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
