/*
 * Lists the "locales" extra sorted without regard to case, and narrows the list as the user types
 * in the search field. When "locale_edit" is absent, a tap starts InfoActivity with the locale
 * plus the city, name, phone and location extras received. When it is present, the tap returns
 * locale and city to the caller as RESULT_OK. Both paths then finish this activity.
 */
package renteto.patadeal;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The locales of the city chosen in CityActivity. In a shop registration (no "locale_edit") the
 * choice goes on to InfoActivity; from InfoActivity's change-locale it returns city and locale.
 */
public class LocaleListActivity extends ListActivity {

    /**
     * Shared by the text watcher and the click handler. After filtering, its positions index the
     * filtered rows.
     */
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locale_list);

        ArrayList<String> locales = getIntent().getStringArrayListExtra("locales");
        // Sorts the extra's list in place, ignoring case: ["moshi", "Arusha", "dodoma"] becomes
        // ["Arusha", "dodoma", "moshi"]. The extra is required.
        Collections.sort(locales, String.CASE_INSENSITIVE_ORDER);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, locales);
        setListAdapter(adapter);

        ((EditText) findViewById(R.id.inputSearch)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // ArrayAdapter's filter runs asynchronously and keeps the items whose words start
                // with the typed text, ignoring case.
                adapter.getFilter().filter(cs);
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent intent = getIntent();
        // Read from the adapter rather than the original list, so the position maps to the
        // filtered row the user tapped.
        String locale = adapter.getItem(position);
        // No "locale_edit" extra means a shop registration, so the choice moves the flow forward
        // instead of returning.
        if (intent.getStringExtra("locale_edit") == null) {
            Intent infointent = new Intent(getApplicationContext(), InfoActivity.class);
            infointent.putExtra("locale", locale);
            infointent.putExtra("city", intent.getStringExtra("city"));
            infointent.putExtra("name", intent.getStringExtra("name"));
            infointent.putExtra("phone", intent.getStringExtra("phone"));
            infointent.putExtra("location", intent.getStringExtra("location"));
            startActivity(infointent);
        } else {
            Intent result = new Intent();
            result.putExtra("locale", locale);
            result.putExtra("city", intent.getStringExtra("city"));
            setResult(RESULT_OK, result);
        }
        // Finishing in both branches means going back from InfoActivity skips this list.
        finish();
    }
}
