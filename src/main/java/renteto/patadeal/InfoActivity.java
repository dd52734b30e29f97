/*
 * Lets a vendor edit their profile and send it to the server. The fields are prefilled from the
 * launching intent's extras, and the phone field regroups its digits with dashes as the user
 * types. Submit checks the fields and the network, then starts SetVendorInfo. That task's
 * onPreExecute, doInBackground and onPostExecute share this activity's fields, so the values read
 * at submit time are the ones posted and later saved. City and locale start from intent extras and
 * can be replaced through the menu's CityActivity round trip. The stored language is reapplied
 * whenever the configuration changes.
 */
package renteto.patadeal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for editing a vendor's name, phone, location and pseller flag. Submitting posts them to
 * changevendorinfo.php and, once the server accepts them, saves them to the "patadeal" preferences
 * and opens SellerItemsActivity.
 */
public class InfoActivity extends Activity {

    /**
     * name, phone and location are overwritten on every submit tap and then read by the background
     * task and the preference writers. phoneorig keeps the number the screen opened with and is
     * sent as origphone. city and locale come from the intent or from CityActivity.
     */
    String phone, name, location, phoneorig, city, locale;
    final String TAG_SUCCESS = "success";
    final String TAG_MESSAGE = "message";
    /**
     * Built once per instance by appending the script name to the configured base URL.
     */
    final String CHANGEVENDORINFO_URL = AppConfiguration.getBaseURL() + "changevendorinfo.php";
    Context context = this;
    Intent intent;
    String value,mCategory;
    EditText nameText,locationText,phoneText;
    String phoneNo;
    String message;
    int keyDel;
    /**
     * Created in SetVendorInfo.onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog pDialog;
    CheckBox checkBox;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // getLanguageShared falls back to "en", so this test always passes and a language is
        // reapplied after every configuration change.
        if (!getLanguageShared().equals(""))
            setLocale(getLanguageShared());
    }


    /**
     * Reads LANGUAGE from the "patadeal" preferences and returns "en" when it is missing or empty.
     */
    public String getLanguageShared()
    {
        String language;

        SharedPreferences prefs = getSharedPreferences("patadeal", Context.MODE_PRIVATE);
        language = prefs.getString("LANGUAGE", "");

        if(language.isEmpty())
            language = "en";

        return language;
    }

    /**
     * Sets the JVM default locale and pushes a fresh Configuration carrying only that locale into
     * the base context's resources.
     */
    public void setLocale(String language)
    {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;

        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }


    /**
     * Returns the stored VENDOR_pSELLER value, or "" when nothing is stored. "1" means the box
     * should be checked.
     */
    public String getVendorSellerShared()
    {
        String pseller;

        SharedPreferences prefs = getSharedPreferences("patadeal", Context.MODE_PRIVATE);
        pseller = prefs.getString("VENDOR_pSELLER", "");

        if(pseller.isEmpty())
            pseller = "";

        return pseller;
    }

    /**
     * Reports only whether any active network exists. The request can still fail, and
     * doInBackground handles that through a null result.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return true;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        checkBox = (CheckBox) findViewById(R.id.checkBoxpseller);
        intent = getIntent();



            // The intent extra takes precedence: "1" checks the box and any other value unchecks
            // it. Without the extra the stored flag is used, and if that is also empty the box
            // keeps its layout state.
            String tempSeller = intent.getStringExtra("pseller");
            if (tempSeller != null) {
                if (tempSeller.equals("1"))
                    checkBox.setChecked(true);
                else
                    checkBox.setChecked(false);
            }
            else {
                if (!getVendorSellerShared().isEmpty()) {
                    if (getVendorSellerShared().equals("1"))
                        checkBox.setChecked(true);
                    else
                        checkBox.setChecked(false);
                }
            }




        nameText = (EditText) findViewById(R.id.editVendorName);
        name = intent.getStringExtra("name");
        if(name!=null) {
            // The literal string "null" is treated like a missing name, so the field stays empty.
            if (name.compareTo("null")!= 0 )

             nameText.setText(name);
        }

        phoneText = (EditText) findViewById(R.id.editVendorPhone);
        phoneorig = intent.getStringExtra("phone");
        // Expects a non-null "phone" extra of at least 10 characters, grouped 4-3-3-rest. For
        // example, "255712345678" becomes "2557-123-456-78".
        phoneText.setText(phoneorig.substring(0,4) + "-" + phoneorig.substring(4, 7) + "-" +
                phoneorig.substring(7,10) + "-" + phoneorig.substring(10));
        // Inserts dashes while typing to keep the grouped phone number format
        phoneText.addTextChangedListener(new TextWatcher()
                {
                    // Text length before the current edit, set in beforeTextChanged, so
                    // afterTextChanged can tell growth from deletion.
                    int len=0;

                                          @Override
                                          public void afterTextChanged(Editable s) {
                                              String str = phoneText.getText().toString();
                                              try {
                                                  Thread.sleep(10);
                                              } catch (InterruptedException e) {
                                                  e.printStackTrace();
                                              }

                                              // Dashes are appended at lengths 4, 8 and 12 only
                                              // while the text grows. Typing the fourth digit
                                              // turns "2557" into "2557-", while backspacing from
                                              // "2557-" to "2557" has len 5 and adds nothing. The
                                              // append re-enters this watcher, but the new length
                                              // of 5 already contains a dash and matches no
                                              // branch.
                                              if (str.length() == 4 && len < str.length())
                                                      phoneText.append("-");
                                              if ( str.length() == 8 && len < str.length())
                                                       phoneText.append("-");
                                              // The else-if chain hangs off this third test only.
                                              // Its branches repair a digit typed where a dash
                                              // belongs by inserting the dash before the last
                                              // character. "25571" becomes "2557-1", and at length
                                              // 9 only index 8 onward is checked, so "2557-1234"
                                              // becomes "2557-123-4".
                                              if ( str.length() == 12 && len < str.length())
                                                      phoneText.append("-");
                                              else if (str.length() == 5 && !str.contains("-")) {
                                                      phoneText.getText().insert(str.length() - 1, "-");
                                              } else if (str.length() == 9 && !str.substring(8).contains("-")) {
                                                      phoneText.getText().insert(str.length() - 1, "-");
                                              } else if (str.length()  == 13 && !str.substring(12).contains("-")) {
                                                      phoneText.getText().insert(str.length() - 1, "-");
                                              }

                                          }

                                          @Override
                                          public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                  try {
                                                      Thread.sleep(10);
                                                  } catch (InterruptedException e) {
                                                      e.printStackTrace();
                                                  }

                                              String str = phoneText.getText().toString();
                                              len = str.length();
                                          }

                                          @Override
                                          public void onTextChanged(CharSequence s, int start, int before,
                                                                    int count) {
                                              try {
                                                  Thread.sleep(10);
                                              } catch (InterruptedException e) {
                                                  e.printStackTrace();
                                              }

                                          }
                                      }
        );

        locationText = (EditText) findViewById(R.id.editVendorLocation);

        location = intent.getStringExtra("location");
        if(location!=null) {
            if (location.compareTo("null") != 0)
             locationText.setText(location);
        }

        Button submitButton = (Button) findViewById(R.id.buttonSubmitVendor);
        submitButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                boolean cancel = false;
                View focusView = null;
                // Fresh values are copied into the shared fields on every tap. Dashes are stripped
                // from the phone, so the request and the preferences get the number without
                // grouping.
                name = nameText.getText().toString();
                phone = phoneText.getText().toString();
                phone = phone.replaceAll("-","");
                location = locationText.getText().toString();

                // Names shorter than two characters are rejected, including empty ones.
                if (name.equals("") || name.length() < 2) {
                    nameText.setError(getString(R.string.error_field_required));
                    focusView = nameText;
                    cancel = true;
                }
                // The phone test sits in this if's else branch, so it runs only when the location
                // passes. focusView ends on the last field flagged.
                if(location.equals("") || location.length() < 2) {
                    locationText.setError(getString(R.string.error_field_required));
                    focusView = locationText;
                    cancel = true;
                }
                else if ( phone.length()  < 13 ||
                        !(phone.startsWith(getString(R.string.tz_code))  ||
                                phone.startsWith(getString(R.string.kq_code)) ||
                                phone.startsWith(getString(R.string.ug_code)) ||
                                phone.startsWith(getString(R.string.rw_code)) ||
                                phone.startsWith(getString(R.string.mz_code)) ||
                                phone.startsWith(getString(R.string.za_code)) ||
                                phone.startsWith(getString(R.string.zw_code)))) {
                    // Reached when the dash-free phone is shorter than 13 characters or starts
                    // with none of the seven country-code strings.
                    phoneText.setError(getString(R.string.error_invalid_email));
                    focusView = phoneText;
                    cancel = true;
                }

                if(cancel)
                    focusView.requestFocus();
                else {
                    // With no active network, the dialog's OK button only closes it and nothing is
                    // sent. Otherwise each valid tap starts a new task instance, since an
                    // AsyncTask can execute only once.
                    if(!isNetworkConnected()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(getString(R.string.no_internet_connection))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                    else
                        new SetVendorInfo().execute();
                }
            }
        });

                // Initial city and locale from the launching intent. onActivityResult may later
                // replace them before a submit.
                city = intent.getStringExtra("city");
                locale = intent.getStringExtra("locale");

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.info, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Request code 1 is what onActivityResult matches. The locale_edit extra is passed as
            // "info" to CityActivity.
            case R.id.action_change_locale:
                Intent intent = new Intent(context, CityActivity.class);
                intent.putExtra("locale_edit","info");
                startActivityForResult(intent,1);
                break;
        }
        return true;
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK with non-null data replaces the values, so backing out of CityActivity
        // keeps the old ones. A returned intent lacking either extra sets that field to null.
        if (requestCode == 1) {

            if(resultCode == RESULT_OK){

                if (data != null) {
                    city = data.getStringExtra("city");
                    locale = data.getStringExtra("locale");
                }

            }
        }
    }

    /**
     * Writes the fixed value "x" under VENDOR_PASS. Called after every accepted update.
     */
    public void capturePassIdSharedPref() {
        SharedPreferences prefs = getSharedPreferences("patadeal",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("VENDOR_PASS", "x");
        editor.commit();
    }

    /**
     * Each capture method writes one key with commit(), which saves synchronously, and uses the
     * field's value at the moment of the call.
     */
    public void capturePhoneinSharedPref() {
        SharedPreferences prefs = getSharedPreferences("patadeal",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("VENDOR_PHONE", phone);
        editor.commit();
    }

    public void captureLocaleinSharedPref() {
        SharedPreferences prefs = getSharedPreferences("patadeal",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("VENDOR_LOCALE", locale);
        editor.commit();
    }

    public void captureCityinSharedPref() {
        SharedPreferences prefs = getSharedPreferences("patadeal",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("VENDOR_CITY", city);
        editor.commit();
    }
    public void captureLocationinSharedPref() {
        SharedPreferences prefs = getSharedPreferences("patadeal",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("VENDOR_LOCATION", location);
        editor.commit();
    }

    public void captureNameinSharedPref() {
        SharedPreferences prefs = getSharedPreferences("patadeal",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("VENDOR_NAME", name);
        editor.commit();
    }

    /**
     * Stores the checkbox state at call time as "1" or "0", the same encoding the request sends.
     */
    public void capturePsellerinSharedPref() {
        SharedPreferences prefs = getSharedPreferences("patadeal",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();


        if(checkBox.isChecked())
            editor.putString("VENDOR_pSELLER", "1");
        else
            editor.putString("VENDOR_pSELLER", "0");
        editor.commit();
    }
    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
     * thread. All three read and write the enclosing activity's fields and the saved flag.
     */
    class SetVendorInfo extends AsyncTask<String, String, String> {
        List<String> receivers = new ArrayList<String>();
        // Set when the server accepts the update and sends the categories.
        boolean saved;
        @Override
        protected String doInBackground(String... args) {
            String msg;
            JSONObject json = null;
            // Form fields for the POST. Only location is trimmed. city and locale can be null if
            // neither the intent nor CityActivity supplied them.
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("name", name));
            pairs.add(new BasicNameValuePair("phone", phone));
            pairs.add(new BasicNameValuePair("location", location.trim()));
            pairs.add(new BasicNameValuePair("origphone", phoneorig));
            pairs.add(new BasicNameValuePair("city", city));
            pairs.add(new BasicNameValuePair("locale", locale));

            if(checkBox.isChecked())
                pairs.add(new BasicNameValuePair("pseller", "1"));
            else
                pairs.add(new BasicNameValuePair("pseller", "0"));

            try {
                JSONParser jsonParser = new JSONParser();
                json = jsonParser.makeHttpRequest(CHANGEVENDORINFO_URL, "POST", pairs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // json stays null when the request threw or returned nothing. The failure string
            // returned here is shown by onPostExecute.
            if (json == null) {
                msg = getString(R.string.request_failed_please_check_your_internet_connection_and_try_again);
                return msg;
            }
            try {
                // On success the activity is finished, and categories are kept for
                // SellerItemsActivity. The message is returned either way; onPostExecute tells
                // the two apart by saved.
                int success = json.getInt(TAG_SUCCESS);
                // Only a success value of 1 counts as accepted. Any other integer returns the
                // server's message with saved left false.
                if (success==1)
                {
                      mCategory = json.getString("categories");
                    saved = true;
                    finish();
                    msg = json.getString(TAG_MESSAGE);
                    return msg;
                } else {
                    msg = json.getString(TAG_MESSAGE);
                    return msg;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached when success, message or categories is missing or unparsable; onPostExecute
            // then shows nothing, and goes on only if saved was set.
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            // Preferences are written only once the server has accepted the update, using the
            // values taken at submit time.
            if (saved) {
                capturePassIdSharedPref();
                capturePhoneinSharedPref();
                captureNameinSharedPref();
                captureLocationinSharedPref();
                captureLocaleinSharedPref();
                captureCityinSharedPref();
                capturePsellerinSharedPref();
            }

            // The progress dialog is closed in every outcome before the result is acted on.
            pDialog.dismiss();
            // Only an accepted update opens SellerItemsActivity. Otherwise the server's or the
            // failure message is shown and the vendor stays on this screen.
            if (saved) {

                    Intent editintent = new Intent(getApplicationContext(), SellerItemsActivity.class);
                    editintent.putExtra("phone", phone);
                    editintent.putExtra("categories", mCategory);
                    startActivity(editintent);
            } else if (result != null)
                Toast.makeText(InfoActivity.this, result, Toast.LENGTH_LONG).show();

        }

        /**
         * Before starting background thread, show progress dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is cancelable, so the back key can hide it, but that does not stop the
            // running task.
            pDialog = new ProgressDialog(InfoActivity.this);
            pDialog.setMessage(getString(R.string.updating_information));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

    }
}
