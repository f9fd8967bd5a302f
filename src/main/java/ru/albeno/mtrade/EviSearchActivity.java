/*
 * Base screen with a search menu: typed text, ACTION_SEARCH intents and voice results all end in
 * the subclass's search method. The menu is inflated from R.menu.search. EviVoiceSearch adds its
 * own item to that menu and receives every activity result.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.Menu;
import android.widget.SearchView;

import ru.evitrade.app.R;

/** A list screen searched by typed text or by a voice phrase (EviVoiceSearch); both reach search. */
public abstract class EviSearchActivity extends Activity {
    abstract void search(String query);

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String query) { return onQueryTextChange(query); }
            // search runs on every keystroke, and submit goes the same way. A null query becomes
            // "" and text is trimmed, so typing only spaces clears the filter.
            @Override public boolean onQueryTextChange(String query) { search(query == null ? "" : query.trim()); return true; }
        });
        EviVoiceSearch.add(this, menu);
        return true;
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Text arriving in an ACTION_SEARCH intent is trimmed like typed text.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) search(intent.getStringExtra(SearchManager.QUERY).trim());
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Every result is handed to EviVoiceSearch.result together with its request code.
        EviVoiceSearch.result(this, request, result, data);
    }
}
