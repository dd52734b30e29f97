/*
 * Lists a vendor's products fetched from a server, with a search box that filters the list and a
 * tap menu whose actions depend on who opened the screen. onCreate reads the caller extra to
 * choose buyer mode (call or text the vendor) or seller mode (offer, send, edit or remove a
 * product), then starts ProdsLoadTask if a network is present. ProdsLoadTask fills the shared
 * details list that the adapter displays, then starts ImageLoadTask and keeps it in cur_task so
 * that menu actions and Back can cancel it. Edits and additions come back through
 * onActivityResult, and removals go through RemoveProd, which puts the row back if the server does
 * not confirm.
 */
package renteto.patadeal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewProductsActivity extends Activity {

    /**
     * Backing list handed to the adapter in onCreate; the tasks and result handlers all change
     * this same list and then call notifyDataSetChanged so the view follows.
     */
    ArrayList<ProductDetails> details;
    ListView lv;
    EditText inputSearch;
    /**
     * True only when the caller extra is seller_activity; it selects the four-item seller menu
     * over the two-item buyer menu.
     */
    Boolean seller;
    /**
     * Scratch bitmap written by onActivityResult and by ImageLoadTask on its worker thread; each
     * value is copied into a ProductDetails right after decoding.
     */
    private Bitmap image;
    /**
     * Holds the ImageLoadTask started after products load; seller actions, menu selections and
     * Back cancel it through this reference.
     */
    public AsyncTask cur_task;
    AdapterView.AdapterContextMenuInfo info;
    /**
     * Shared by ProdsLoadTask and RemoveProd: each onPreExecute replaces it with a new dialog, and
     * the matching onPostExecute dismisses whichever one is current.
     */
    ProgressDialog pDialog;
    final String TAG_SUCCESS = "success";
    final String TAG_MESSAGE = "message";
    /**
     * Each endpoint is posted to through JSONParser.makeHttpRequest, and its reply is read for the
     * success and message keys.
     */
    final String GETVENDORPRODS_URL = AppConfiguration.getBaseURL()+"getvendorprods.php";
    final String GETPRODIMAGES_URL = AppConfiguration.getBaseURL()+"getprodimages.php";
    final String REMOVEVENDORPRODS_URL = AppConfiguration.getBaseURL()+"removevendorprods.php";
    CustomProductAdapter adapter;
    /**
     * selectedPosition is the adapter position of the last tapped row; editSelected copies it when
     * an edit starts, so onActivityResult knows which entry of details to update.
     */
    int editSelected = 0, selectedPosition = 0;
    /**
     * Id of the product being deleted, read by RemoveProd when it builds its request.
     */
    String id_remove;
    /** The row taken out for that removal, and its index in details. */
    ProductDetails prod_remove;
    /**
     * Set from details.indexOf, so it is -1 if the row was not found; RemoveProd reinserts the row
     * only for a non-negative index.
     */
    int index_remove;
    ImageView imageview;
    ListView msgList;
    /**
     * The activity itself, kept final so anonymous listeners can pass it to AlertDialog.Builder
     * and to the adapter.
     */
    final Context context = this;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // getLanguageShared substitutes en for an empty stored value, so this test is always true
        // and the saved language is reapplied on every configuration change.
        if(!getLanguageShared().equals(""))
            setLocale(getLanguageShared());
    }

    /**
     * Reads the LANGUAGE key from the private patadeal preferences and falls back to en when it is
     * missing or empty; for example, an unset preference yields en.
     */
    public String getLanguageShared()
    {
        SharedPreferences sharedPrefs =  getSharedPreferences("patadeal", Context.MODE_PRIVATE);

        String lang = sharedPrefs.getString("LANGUAGE", "");
        if(lang.isEmpty())
            lang = "en";

        return lang;
    }

    public void setLocale(String lang)
    {
        // A fresh Configuration carries only the locale, and updateConfiguration applies it to the
        // base context's resources so later getString calls resolve in that language;
        // Locale.setDefault also changes default-locale behaviour, including the lowercasing in
        // the search watcher.
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_products);

        details = new ArrayList<ProductDetails>();

        // The launching intent must carry a caller extra, because equals is called on it directly;
        // any value other than seller_activity gives buyer mode.
        if(getIntent().getStringExtra("caller").equals("seller_activity"))
            seller = true;
        else
            seller = false;

        // The adapter wraps details itself, so the list view changes when details is changed and
        // the adapter is then notified.
        adapter = new CustomProductAdapter(details, context);
        msgList = (ListView)findViewById(R.id.list_prod_view);
        msgList.setAdapter(adapter);

        inputSearch = (EditText) findViewById(R.id.inputSearchProd);

        // Both onTextChanged and afterTextChanged pass the current text to the adapter's filter;
        // the second pass lowercases it with the default locale first, so typing Rice filters for
        // rice.
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                ViewProductsActivity.this.adapter.getFilter().filter(cs.toString());

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
                adapter.getFilter().filter(text);
            }
        });

        msgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                // phone is the vendor number from the launching intent; buyer mode dials or texts
                // it, and seller mode forwards it to the next screen.
                final String phone = getIntent().getStringExtra("phone");
                TextView titleView=(TextView)v.findViewById(R.id.title);
                // The title is read from the tapped row's view rather than from the list, and it
                // goes into the SMS body.
                final String title = (String)titleView.getText();
                // Kept in a field because the dialog listeners below run later and read the item
                // through adapter.getItem at this position.
                selectedPosition = position;

                CharSequence items[];
                AlertDialog.Builder builderopt;
                AlertDialog alertopt;


                // Buyer menu: index 0 dials the vendor and index 1 opens an SMS draft.
                if(seller != true)
                {
                    CharSequence[] items_tmp = new CharSequence[2];
                    items_tmp[0] = getString(R.string.call_seller);
                    items_tmp[1] = getString(R.string.sms_seller);

                    items = items_tmp;
                    builderopt = new AlertDialog.Builder(context);
                    builderopt.setTitle(getString(R.string.make_your_selection));
                    builderopt.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {

                            if(item == 0)
                            {
                                callVendor(phone);
                            }

                            if(item == 1)
                            {
                                messageVendor(phone, title);
                            }



                        }
                    });
                }

                else
                {
                    // Seller menu indexes: 0 offers the product publicly, 1 sends it to a
                    // customer, 2 edits it and 3 removes it; the handler below tests them in the
                    // order 2, 3, 1, 0.
                    CharSequence[] items_tmp = new CharSequence[4];
                    items_tmp[0] = getString(R.string.place_on_sale);
                    items_tmp[1] = getString(R.string.send_to_customer);
                    items_tmp[2] = getString(R.string.edit_product);
                    items_tmp[3] = getString(R.string.remove_product);

                    items = items_tmp;
                    builderopt = new AlertDialog.Builder(context);
                    builderopt.setTitle(getString(R.string.make_your_selection));
                    builderopt.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {

                            // Every seller action first cancels image loading, so ImageLoadTask
                            // returns at its next isCancelled check instead of writing images into
                            // rows that may be edited or removed.
                            if (cur_task != null) {
                                // cancel the currently running task, if it is still running
                                cur_task.cancel(true);
                            }

                            if(item == 2)
                            {
                                // Request code 1 routes the edited fields back to the first branch
                                // of onActivityResult, which applies them to details at
                                // editSelected.
                                Intent prodintent = new Intent(getApplicationContext(), ProductDetailsActivity.class);
                                editSelected = selectedPosition;
                                prodintent.putExtra("phone", phone);
                                prodintent.putExtra("desc", ((ProductDetails) adapter.getItem(selectedPosition)).getDesc());
                                prodintent.putExtra("title", ((ProductDetails) adapter.getItem(selectedPosition)).getTitle());
                                prodintent.putExtra("price", ((ProductDetails) adapter.getItem(selectedPosition)).getPrice());
                                prodintent.putExtra("id", ((ProductDetails) adapter.getItem(selectedPosition)).getId());
                                prodintent.putExtra("avail", ((ProductDetails) adapter.getItem(selectedPosition)).getAvail());
                                prodintent.putExtra("caller","edit");
                                prodintent.putExtra("unit",((ProductDetails) adapter.getItem(selectedPosition)).getUnit());
                                startActivityForResult(prodintent, 1);
                            }

                            else if(item == 3)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage(getString(R.string.are_you_sure_you_want_to_remove_this_item_))
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Runs only after the user confirms; the id, row and
                                                // index are stored in fields because RemoveProd
                                                // reads them during and after its request.
                                                id_remove = ((ProductDetails) adapter.getItem(selectedPosition)).getId();
                                                // The row is dropped from the local list before the
                                                // delete request is sent. RemoveProd puts it back
                                                // at its index unless the server confirms the delete.
                                                prod_remove = (ProductDetails) adapter.getItem(selectedPosition);
                                                index_remove = details.indexOf(prod_remove);
                                                details.remove(adapter.getItem(selectedPosition));
                                                adapter.notifyDataSetChanged();
                                                new RemoveProd().execute();
                                            }
                                        });
                                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }

                            else if(item == 1)
                            {

                                // With a customer_phone extra, the product goes straight to
                                // OfferProductActivity for that customer with public_only false;
                                // without one, RequestActivity opens in offer mode.
                                if(getIntent().getStringExtra("customer_phone") != null)
                                {
                                    Intent offerintent = new Intent(getApplicationContext(),OfferProductActivity.class);
                                    offerintent.putExtra("phone", phone);
                                    offerintent.putExtra("customer_phone", getIntent().getStringExtra("customer_phone"));
                                    offerintent.putExtra("prod_id", ((ProductDetails) adapter.getItem(selectedPosition)).getId());
                                    offerintent.putExtra("price", ((ProductDetails) adapter.getItem(selectedPosition)).price);
                                    offerintent.putExtra("public_only", false);
                                    startActivity(offerintent);

                                }

                                else
                                {
                                    Intent requestintent = new Intent(getApplicationContext(),RequestActivity.class);
                                    requestintent.putExtra("phone", phone);
                                    requestintent.putExtra("offer", true);
                                    requestintent.putExtra("prod_id", ((ProductDetails) adapter.getItem(selectedPosition)).getId());
                                    requestintent.putExtra("price", ((ProductDetails) adapter.getItem(selectedPosition)).price);
                                    requestintent.putExtra("public_only", false);
                                    startActivity(requestintent);
                                }

                            }

                            else if(item == 0)
                            {
                                // A public sale: customer_phone is empty and public_only is true.
                                Intent offerintent = new Intent(getApplicationContext(),OfferProductActivity.class);
                                offerintent.putExtra("phone", phone);
                                offerintent.putExtra("customer_phone", "");
                                offerintent.putExtra("prod_id", ((ProductDetails) adapter.getItem(selectedPosition)).getId());
                                offerintent.putExtra("price", ((ProductDetails) adapter.getItem(selectedPosition)).price);
                                offerintent.putExtra("public_only", true);
                                startActivity(offerintent);

                            }

                        }
                    });
                }



                    // Both branches leave a configured builder here, so one create and show covers
                    // either menu.
                    alertopt = builderopt.create();
                    alertopt.show();

                }
            });

        // Without an active network nothing is fetched, and the screen stays open with an empty
        // list behind the notice.
        if(isNetworkConnected())
            new ProdsLoadTask().execute();
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.no_internet_connection))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See which child activity is calling us back.
        if (requestCode == 1) {
            // The edit screen must return title, desc, price, avail, unit and pic; avail AVAILABLE
            // is stored as 1 and any other text as 0, so SOLD OUT becomes 0.
            if (resultCode == RESULT_OK) {
                details.get(editSelected).setTitle(data.getStringExtra("title"));
                details.get(editSelected).setDesc(data.getStringExtra("desc"));
                details.get(editSelected).setPrice(data.getStringExtra("price"));
                if(data.getStringExtra("avail").equals("AVAILABLE"))
                    details.get(editSelected).setAvail("1");
                else
                    details.get(editSelected).setAvail("0");

                details.get(editSelected).setUnit(data.getStringExtra("unit"));


                // Only a pic longer than one character is decoded from Base64, so an empty string
                // leaves the row's existing image.
                if(data.getStringExtra("pic").length() > 1) {
                    byte[] decodedString = Base64.decode(data.getStringExtra("pic"), Base64.DEFAULT);
                    image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    details.get(editSelected).setImage(image);
                }
                adapter.notifyDataSetChanged();

            }
        }

        else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // After a product is added, the list is emptied and fetched again rather than
                // patched, so it matches the server; ProdsLoadTask closes the screen if the new
                // fetch comes back empty.
                details.clear();
                adapter.notifyDataSetChanged();
                new ProdsLoadTask().execute();
            }
        }
    }

    private void messageVendor(String str, String title){
        // smsto addresses one number; the body is the inquiry text followed by the title and a
        // colon, so a title Maize ends the prefix with Maize: and a space.
        String uri = "smsto:" + str;
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));

        intent.putExtra("sms_body", getString(R.string.patadeal_inquiry_on_) + title +": ");
        intent.putExtra("compose_mode", true);
        intent.putExtra("exit_on_sent", true);

        // ActivityNotFoundException means no installed app handles the intent, and it is reported
        // with a dialog.
        try {
            startActivity(intent);
        }
        catch(ActivityNotFoundException ex)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.no_sms_service_available))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    private void callVendor(String str)
    {
        // A new listener is registered on each call. When the call ends it brings the app back to
        // the front and stops listening.
        PhoneCallListener phoneListener = new PhoneCallListener();
        // Listening for call state starts before the dial intent is sent, so the off-hook change
        // that PhoneCallListener waits for is delivered.
        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        String uri = "tel:" + str ;
        // ACTION_CALL places the call directly instead of opening the dialer with the number
        // filled in.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(uri));
        try {
            startActivity(intent);
        }
        catch(ActivityNotFoundException ex)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.no_phone_service_available))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Cancelling image loading before finishing lets the background loop return at its next
        // isCancelled check rather than keep requesting images for a closed screen.
        if (cur_task != null) {
            // cancel the currently running task, if it is still running
            cur_task.cancel(true);
        }
        finish();
    }

    private boolean isNetworkConnected() {
        // Checks only that an active network exists; a null from getActiveNetworkInfo means there
        // is none, and onCreate uses the result to decide whether to fetch.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        if(getIntent().getStringExtra("caller").equals("seller_activity")) {
            // Only seller mode gets the add-product menu; buyers get an empty menu.
            getMenuInflater().inflate(R.menu.view_products, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu selection cancels image loading, including one that matches no case below.
        if (cur_task != null) {
            // cancel the currently running task, if it is still running
            cur_task.cancel(true);
        }

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_addprod:
                Intent prodintent = new Intent(getApplicationContext(),SellerProductActivity.class);
                prodintent.putExtra("phone", getIntent().getStringExtra("phone"));
                prodintent.putExtra("menu", true);
                // Request code 2 makes onActivityResult clear and reload the whole list when the
                // add screen returns RESULT_OK.
                startActivityForResult(prodintent, 2);

                break;

            default:
                break;
        }
        return true;
    }

    //product fetching task

    class ProdsLoadTask extends AsyncTask<String, String, String> {
        Bitmap b;
        // Rows read in the background; onPostExecute hands them to details on the UI thread.
        ArrayList<ProductDetails> rows = new ArrayList<ProductDetails>();
        /**
         * Set only when no JSON reply came back, so onPostExecute shows the network failure text
         * rather than a no-products message.
         */
        boolean failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is cancelable, so Back dismisses it without stopping the task.
            pDialog = new ProgressDialog(ViewProductsActivity.this);
            pDialog.setMessage(getString(R.string.retrieving_products));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... param) {

            String response = null;

            int success;
            JSONObject json=null;

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // The vendor phone from the launching intent selects whose products the server
            // returns.
            params.add(new BasicNameValuePair("phone", getIntent().getStringExtra("phone")));

            try {
                JSONParser jsonParser = new JSONParser();

                json = jsonParser.makeHttpRequest(GETVENDORPRODS_URL,
                        "POST", params);

            } catch (Exception e) {
                // writing exception to log
                e.printStackTrace();
            }

            // A null reply produces a message string, but details stays empty, so onPostExecute
            // shows that message and closes the screen.
            if(json == null) {
                failed = true;
                response = getString(R.string.request_failed_please_check_your_internet_connection_and_try_again);
            }

            else {
                try {
                    // Getting JSON Array of receivers

                    success = json.getInt(TAG_SUCCESS);

                    // success 1 means posts holds one object per product, each needing title,
                    // desc, price, avail, id, unit and currency; a missing key throws
                    // JSONException, which leaves response null while the rows read so far stay in
                    // rows.
                    if (success == 1) {

                        JSONArray jsonreceivers = json.getJSONArray("posts");

                        // looping through All Receivers
                        for (int i = 0; i < jsonreceivers.length(); i++) {

                            JSONObject childJSONObject = jsonreceivers.getJSONObject(i);

                            ProductDetails Detail = new ProductDetails();

                            Detail.setTitle(childJSONObject.getString("title"));
                            Detail.setDesc(childJSONObject.getString("desc"));
                            Detail.setPrice(childJSONObject.getString("price"));
                            Detail.setAvail(childJSONObject.getString("avail"));
                            Detail.setId(childJSONObject.getString("id"));
                            Detail.setUnit(childJSONObject.getString("unit"));
                            Detail.currency = childJSONObject.getString("currency");
                            // Rows are only collected here. They reach details, and the
                            // adapter is notified, in onPostExecute on the UI thread.
                            rows.add(Detail);
                        }

                        response = json.getString(TAG_MESSAGE);

                    } else {
                        response = json.getString(TAG_MESSAGE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so appending rows here is the only point where the fetch
            // changes details.
            details.addAll(rows);
            adapter.notifyDataSetChanged();
            // This branch also covers a server reply with success != 1, because no rows were added
            // in that case. A null result means the JSON could not be parsed. Either way the user
            // sees a toast, the failure text when the request failed, and the screen closes instead
            // of showing an empty list.
            if(details.isEmpty() || result == null) {
                // failed is true only for a null reply, so its toast is the request-failed text;
                // otherwise the wording depends on seller or buyer mode.
                if(failed)
                    Toast.makeText(ViewProductsActivity.this, result, Toast.LENGTH_LONG).show();
                else if(getIntent().getStringExtra("caller").equals("seller_activity"))
                    Toast.makeText(ViewProductsActivity.this,getString(R.string.no_products_avaialable_at_this_time_pls_add), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(ViewProductsActivity.this,getString(R.string.no_products_avaialable_at_this_time), Toast.LENGTH_LONG).show();
                ViewProductsActivity.this.finish();
                pDialog.dismiss();
            }

            else if (result != null) {

                // Reaching this branch means details is non-empty and result is non-null, so this
                // path always shows the list and starts image loading.
                if(!details.isEmpty())
                {
                    adapter.notifyDataSetChanged();
                    lv = (ListView) findViewById(R.id.list_prod_view);
                    lv.setVisibility(View.VISIBLE);
                    pDialog.dismiss();
                    // ImageLoadTask copies details at the start of its background work, so it
                    // requests images only for the rows present then.
                    cur_task = new ImageLoadTask().execute(); //fetch images
                }
                else {
                    ViewProductsActivity.this.finish();
                    pDialog.dismiss();
                }
            }
        }
    }

    class RemoveProd extends AsyncTask<String, String, String> {
        Bitmap b;
        /**
         * Stays false for a null reply or a JSON error, and onPostExecute treats those cases the
         * same as a refused delete.
         */
        boolean removed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ViewProductsActivity.this);
            pDialog.setMessage(getString(R.string.deleting_product_));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... param) {

            String response = null;

            int success;
            JSONObject json=null;

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // Only the product id is sent; it was stored before the row left details.
            params.add(new BasicNameValuePair("id", id_remove));

            try {
                JSONParser jsonParser = new JSONParser();

                json = jsonParser.makeHttpRequest(REMOVEVENDORPRODS_URL,
                        "POST", params);

            } catch (Exception e) {
                // writing exception to log
                e.printStackTrace();
            }

            if(json == null)
                response = getString(R.string.request_failed_please_check_your_internet_connection_and_try_again);

            else {
                try {
                    success = json.getInt(TAG_SUCCESS);
                    removed = success == 1;

                    if (success == 1)
                        response = json.getString(TAG_MESSAGE);
                    else {
                        response = json.getString(TAG_MESSAGE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {

            // A delete the server did not confirm puts the row back and shows why.
            if (!removed) {
                // Reinserting at the saved index puts the row back where it was, so a row taken
                // from index 2 returns to index 2, ahead of the rows that followed it.
                if (index_remove >= 0)
                    details.add(index_remove, prod_remove);
                Toast.makeText(ViewProductsActivity.this, result != null ? result
                        : getString(R.string.request_failed_please_check_your_internet_connection_and_try_again), Toast.LENGTH_LONG).show();
            }
            // A restored row makes the list non-empty, so only a confirmed delete of the last
            // product closes the screen.
            if(!details.isEmpty())
            {
                adapter.notifyDataSetChanged();
                lv = (ListView) findViewById(R.id.list_prod_view);
                lv.setVisibility(View.VISIBLE);
                pDialog.dismiss();
            }
            else {
                ViewProductsActivity.this.finish();
                pDialog.dismiss();
            }
        }
    }

    //product image fetching task
    class ImageLoadTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {

            int success;
            JSONObject json = null;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Iterates over a copy, so the loop is not disturbed when the UI thread adds or
            // removes rows; the ProductDetails objects are shared, so images set here appear in
            // the live list.
            ArrayList<ProductDetails> details_copy = new ArrayList<ProductDetails>(details);

            for (ProductDetails d : details_copy) {

                // Each request carries this product's id alone, and a failed one leaves no reply.
                json = null;
                params.clear();
                params.add(new BasicNameValuePair("phone", getIntent().getStringExtra("phone")));
                params.add(new BasicNameValuePair("id", d.getId()));

                try {
                    JSONParser jsonParser = new JSONParser();

                    json = jsonParser.makeHttpRequest(GETPRODIMAGES_URL,
                            "POST", params);
                    // cancel(true) can interrupt the request, so both the normal path and the
                    // exception path check isCancelled and return before touching any row.
                    if (isCancelled()) return null;
                } catch (Exception e) {
                    // writing exception to log
                    if (isCancelled()) return null;
                    e.printStackTrace();
                }

                if (json == null) {
                    // The first product without a reply ends the loop, so the products after it
                    // get no image in this run.
                    return getString(R.string.request_failed_couldn_t_load_product_image_please_check_your_internet_connection_and_try_again);

                } else {

                    try {

                        success = json.getInt(TAG_SUCCESS);

                        if (success == 1) {
                            String img = json.getString("image");
                            // An image string of one character or less is skipped, and the row
                            // keeps whatever image it had.
                            if (img.length() > 1) {
                                byte[] decodedString = Base64.decode(img, Base64.DEFAULT);
                                image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                d.setImage(image);

                                // setImage runs on the worker thread, but the adapter must be
                                // notified on the UI thread, so the refresh is posted through the
                                // list view; one refresh is queued for each decoded image.
                                msgList.post(new Runnable() {
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
    }

    private class PhoneCallListener extends PhoneStateListener {

        /**
         * Separates the idle state that follows a call from any idle report made before the call
         * went off-hook.
         */
        private boolean isPhoneCalling = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Off-hook means a call is in progress, so the next idle state marks its end.
            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                isPhoneCalling = true;
            }

            // Idle after off-hook means the call ended: the app's launch intent is started with
            // FLAG_ACTIVITY_CLEAR_TOP to bring it back, then the listener unregisters itself with
            // LISTEN_NONE, so it acts once for each call.
            if (state == TelephonyManager.CALL_STATE_IDLE && isPhoneCalling) {

                // Restart app

                Intent i = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);

                isPhoneCalling = false;
            }
        }
    }
}
