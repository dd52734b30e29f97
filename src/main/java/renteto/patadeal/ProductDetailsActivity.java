/*
 * A product form that is filled from the extras in "edit" mode; otherwise only the title is preset
 * from "product". Submitting checks that title, description and price are not blank, then asks
 * whether to take a picture. The camera result, or a no, leads to SaveProduct, which posts every
 * field plus the phone, id, category and related extras to the web service. On success the saved
 * values go back to the caller and the activity finishes; on failure a toast appears and the form
 * stays open.
 */
package renteto.patadeal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Adds a product (caller "add": phone, product, category, related) or edits one (caller "edit":
 * phone, title, desc, price, id, avail, unit), with an optional picture from the camera, and saves
 * it through setvendorprod.php. RESULT_OK carries title, desc, price, avail ("AVAILABLE" when
 * available), unit and pic (the Base64 picture, "" when unchanged).
 */
public class ProductDetailsActivity extends Activity {

    /**
     * The request code for the camera. onActivityResult does not check it, since this is the only
     * request the activity starts.
     */
    static final int TAKE_PICTURE = 1;
    /**
     * The three arrays are parallel, seven units each: index k is the same unit in every language.
     * This is what lets an edited unit map across languages.
     */
    static final int[] UNITS_EN = {R.string.per_item_en, R.string.per_kg_en, R.string.per_gram_en,
            R.string.per_litre_en, R.string.per_packet_en, R.string.per_carton_en, R.string.per_hour_en};
    static final int[] UNITS_FR = {R.string.per_item_fr, R.string.per_kg_fr, R.string.per_gram_fr,
            R.string.per_litre_fr, R.string.per_packet_fr, R.string.per_carton_fr, R.string.per_hour_fr};
    static final int[] UNITS_SW = {R.string.per_item_sw, R.string.per_kg_sw, R.string.per_gram_sw,
            R.string.per_litre_sw, R.string.per_packet_sw, R.string.per_carton_sw, R.string.per_hour_sw};

    EditText titleText, descText, priceText;
    ToggleButton availButton;
    Spinner unitSpinner;
    ProgressDialog pDialog;
    /**
     * Base64 JPEG of the camera thumbnail. It stays "" when no picture is taken, and that empty
     * string is both sent and returned as pic.
     */
    String pic = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        Intent intent = getIntent();

        titleText = (EditText) findViewById(R.id.editTextProdTitle);
        descText = (EditText) findViewById(R.id.editTextProdDetails);
        priceText = (EditText) findViewById(R.id.EditTextProdPrice);
        availButton = (ToggleButton) findViewById(R.id.toggleButtonAvailable);
        unitSpinner = (Spinner) findViewById(R.id.spinnerUnit);
        final TextView limitText = (TextView) findViewById(R.id.textViewLimitDetails);

        String language = getSharedPreferences("patadeal", MODE_PRIVATE).getString("LANGUAGE", "");
        // Any stored value other than "fr" or "sw", including none, gives the English units.
        int[] unitIds = language.equals("fr") ? UNITS_FR : language.equals("sw") ? UNITS_SW : UNITS_EN;
        List<String> units = new ArrayList<String>();
        for (int id : unitIds) {
            units.add(getString(id));
        }
        ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, units);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);

        descText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Counts down from 80: after 75 characters it shows 5.
                limitText.setText(String.valueOf(80 - s.length()));
            }
        });

        // The "caller" extra is required; the add flow passes "add".
        if (intent.getStringExtra("caller").equals("edit")) {
            titleText.setText(intent.getStringExtra("title"));
            descText.setText(intent.getStringExtra("desc"));
            priceText.setText(intent.getStringExtra("price"));
            // Only the exact string "1" turns the toggle on; any other value, or none, leaves it
            // off.
            availButton.setChecked("1".equals(intent.getStringExtra("avail")));
            // A unit saved under another language selects the same unit in this one.
            for (int[] ids : new int[][] {UNITS_EN, UNITS_FR, UNITS_SW}) {
                // Compares the stored unit text with every string of all three languages. A match
                // at index k selects position k, the same unit in the current language. Example: a
                // unit saved as the French per-kg string matches UNITS_FR[1], so position 1 is
                // selected and shows per-kg in the current language.
                for (int k = 0; k < ids.length; k++) {
                    if (getString(ids[k]).equals(intent.getStringExtra("unit"))) {
                        unitSpinner.setSelection(k);
                    }
                }
            }
        } else {
            // In add mode only the title is preset, from the chosen product name; description and
            // price start blank.
            titleText.setText(intent.getStringExtra("product"));
        }

        findViewById(R.id.buttonProdDetailsSubmit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The checks run in order and stop at the first blank field, so only one error
                // shows at a time. Text made only of spaces counts as blank.
                if (titleText.getText().toString().trim().isEmpty()) {
                    titleText.setError(getString(R.string.please_enter_a_valid_title));
                } else if (descText.getText().toString().trim().isEmpty()) {
                    descText.setError(getString(R.string.please_enter_a_valid_description));
                } else if (priceText.getText().toString().trim().isEmpty()) {
                    priceText.setError(getString(R.string.please_enter_a_valid_price));
                } else {
                    ask(R.string.would_you_like_to_take_a_picture_of_the_product_, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // The intent carries no output URI, so the camera returns only a
                                // small thumbnail in the "data" extra.
                                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE);
                            } else {
                                // The negative button saves without a picture.
                                new SaveProduct().execute();
                            }
                        }
                    });
                }
            }
        });
    }

    private void ask(int question, DialogInterface.OnClickListener answer) {
        // One listener serves both buttons and tells them apart by which.
        new AlertDialog.Builder(this).setMessage(getString(question))
                .setPositiveButton(getString(R.string.yes), answer)
                .setNegativeButton(getString(R.string.no), answer)
                .create().show();
    }

    /**
     * The camera hands back a thumbnail; it is saved as the product's picture. Without one the
     * vendor may save the product without a picture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel, missing data or missing thumbnail leads to the "save without a picture?"
        // question. Answering no leaves the form open and unsaved.
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().get("data") != null) {
            // Compressed as JPEG at quality 90, then Base64-encoded with DEFAULT flags, which
            // insert line breaks. JSONParser's form encoding escapes those breaks.
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            pic = Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT);
            new SaveProduct().execute();
        } else {
            ask(R.string.would_you_like_to_save_the_product_without_a_picture_, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new SaveProduct().execute();
                    }
                }
            });
        }
    }

    /**
     * Copies the form values on the UI thread in onPreExecute, so doInBackground never touches
     * views.
     */
    class SaveProduct extends AsyncTask<String, String, Boolean> {
        String title, desc, price, unit;
        boolean available;

        @Override
        protected void onPreExecute() {
            title = titleText.getText().toString().trim();
            desc = descText.getText().toString().trim();
            price = priceText.getText().toString().trim();
            unit = unitSpinner.getSelectedItem().toString();
            available = availButton.isChecked();
            // The non-cancelable dialog blocks the form while the request runs; onPostExecute
            // dismisses it.
            pDialog = new ProgressDialog(ProductDetailsActivity.this);
            pDialog.setMessage(getString(R.string.saving_product_));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * True when the web service answers success 1.
         */
        protected Boolean doInBackground(String... args) {
            Intent intent = getIntent();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // In add mode there is no "id" extra, and in edit mode no "category" or "related". A
            // null value is sent by JSONParser as the name followed by "=" with nothing after it.
            params.add(new BasicNameValuePair("phone", intent.getStringExtra("phone")));
            params.add(new BasicNameValuePair("id", intent.getStringExtra("id")));
            params.add(new BasicNameValuePair("title", title));
            params.add(new BasicNameValuePair("desc", desc));
            params.add(new BasicNameValuePair("price", price));
            // Sent as "1" or "0", but returned to the caller as AVAILABLE or OUT_OF_STOCK.
            params.add(new BasicNameValuePair("avail", available ? "1" : "0"));
            params.add(new BasicNameValuePair("unit", unit));
            params.add(new BasicNameValuePair("category", intent.getStringExtra("category")));
            params.add(new BasicNameValuePair("related", intent.getStringExtra("related")));
            params.add(new BasicNameValuePair("pic", pic));
            // JSONParser returns null when the request or the parse fails, and that counts as not
            // saved.
            JSONObject json = new JSONParser().makeHttpRequest(SellerProductActivity.SET_URL, "POST", params);
            // optInt gives 0 when "success" is missing or not a number, so only an explicit 1
            // counts as saved.
            return json != null && json.optInt("success") == 1;
        }

        protected void onPostExecute(Boolean saved) {
            // Dismissed before either outcome is handled.
            pDialog.dismiss();
            if (!saved) {
                Toast.makeText(ProductDetailsActivity.this,
                        getString(R.string.request_failed_please_check_your_internet_connection_and_try_again),
                        Toast.LENGTH_LONG).show();
                // On failure the activity stays open, with the form and pic kept, so the user can
                // submit again.
                return;
            }
            Intent result = new Intent();
            result.putExtra("title", title);
            result.putExtra("desc", desc);
            result.putExtra("price", price);
            result.putExtra("avail", available ? "AVAILABLE" : "OUT_OF_STOCK");
            result.putExtra("unit", unit);
            result.putExtra("pic", pic);
            setResult(RESULT_OK, result);
            // setResult is called before finish, so the caller's onActivityResult receives these
            // extras.
            finish();
        }
    }
}
