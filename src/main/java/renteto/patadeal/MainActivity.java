/*
 * Applies the stored language before inflating the layout, then routes the two buttons to
 * BuyerActivity or SellerActivity. While no "registration_id" is stored, each launch registers
 * with Google Cloud Messaging in the background and saves the id. The options menu offers three
 * languages; picking one stores its code, applies it and recreates the activity so all text
 * reloads. Language and registration id share the private "patadeal" preferences.
 */
package renteto.patadeal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Locale;

/**
 * The launcher: customers go on to BuyerActivity, businesses to SellerActivity. It registers for
 * pushes once and lets the user choose the app's language.
 */
public class MainActivity extends Activity {

    /** The sender the web service pushes with. */
    static final String SENDER_ID = "patadeal";
    /**
     * Parallel to LANGUAGE_NAMES: the dialog shows LANGUAGE_NAMES[i] and stores LANGUAGES[i], so
     * both arrays must keep the same order and length.
     */
    static final String[] LANGUAGES = {"en", "fr", "sw"};
    static final String[] LANGUAGE_NAMES = {"English", "Français", "Kiswahili"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, so the layout's strings resolve in the chosen language.
        setLocale(getLanguageShared());
        setContentView(R.layout.activity_main);

        findViewById(R.id.buttonCustomer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, BuyerActivity.class));
            }
        });
        findViewById(R.id.buttonVendorMain).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SellerActivity.class));
            }
        });

        // Checked on every launch. A failed registration stores nothing, so the next onCreate
        // tries again.
        if (getPreferences().getString("registration_id", "").isEmpty()) {
            new RegisterPushes().execute();
        }
    }

    private SharedPreferences getPreferences() {
        // The same preferences file is read by ProductDetailsActivity for LANGUAGE and by
        // SellerActivity for the vendor keys.
        return getSharedPreferences("patadeal", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_changelang) {
            return super.onOptionsItemSelected(item);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.language));
        builder.setItems(LANGUAGE_NAMES, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // commit writes synchronously, so the code is already stored when recreate's
                // onCreate reads it back.
                getPreferences().edit().putString("LANGUAGE", LANGUAGES[which]).commit();
                setLocale(LANGUAGES[which]);
                // Rebuilds the activity so every view is inflated again with the new strings.
                recreate();
            }
        });
        builder.create().show();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the stored language after a configuration change the activity handles, instead
        // of keeping the locale that newConfig brings.
        setLocale(getLanguageShared());
    }

    /**
     * The stored LANGUAGE, "en" when none is stored.
     */
    public String getLanguageShared() {
        String language = getPreferences().getString("LANGUAGE", "");
        // A missing key and an empty stored value both fall back to "en".
        return language.isEmpty() ? "en" : language;
    }

    public void setLocale(String language) {
        // Sets the JVM default locale and updates the base context's resources. Only strings
        // resolved afterwards use the new language, which is why the caller recreates the activity
        // or sets the locale before inflating.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Registers with the push service and stores the id under "registration_id", which
     * BuyerActivity sends with the buyer's phone.
     */
    class RegisterPushes extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... args) {
            try {
                // register blocks on the network, so it runs in doInBackground.
                String regId = GoogleCloudMessaging.getInstance(MainActivity.this).register(SENDER_ID);
                getPreferences().edit().putString("registration_id", regId).commit();
            } catch (IOException e) {
                // A failure is only logged. No id is stored, so registration is retried on the
                // next launch.
                e.printStackTrace();
            }
            return null;
        }
    }
}
