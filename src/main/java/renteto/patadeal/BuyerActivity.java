/*
 * Shows a buyer the product categories in an expandable list and makes sure the server knows the
 * buyer's phone number. onCreate either starts RetrieveCategoriesAsync behind a loading dialog or,
 * with no network, builds the built-in groups and children at once. populateList builds the
 * adapter from groupList and goodsCollection, closes that dialog, and then settles the buyer phone
 * by asking for it, reusing a stored vendor phone, or leaving it alone. Picking a child opens one
 * of three activities with the category name. UpdatePhone and SavePhoneRegID post the number off
 * the UI thread and write it to the "patadeal" preferences only on success; that file also holds
 * the city, language and registration id.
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
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyerActivity extends Activity {
    /**
     * Built by populateList or by the offline branch of onCreate; the child-click listener reads
     * children from it, so it must be set before any click arrives.
     */
    ExpandableListAdapter expListAdapter;
    ExpandableListView expListView;
    /**
     * Group names in display order; createGroupList appends to it, so calling that twice on one
     * instance would list each group twice.
     */
    List<String> groupList = new ArrayList<String>();
    /**
     * Scratch slot that loadChild fills and createCollection then files under the current group.
     */
    List<String> childList;
    /**
     * Maps each group name to its child list; LinkedHashMap keeps the groups in insertion order,
     * which is groupList order.
     */
    Map<String, List<String>> goodsCollection = new LinkedHashMap<String, List<String>>();
    /**
     * Maps a displayed child name to the category name passed on to the next activity;
     * getTranslation looks names up here.
     */
    Map<String, String> translation = new LinkedHashMap<String, String>();
    /**
     * The phones are read from preferences in onCreate and the city in the phone-change dialog;
     * populateList checks both phones to choose how to get the buyer's number.
     */
    String city, storedPhone, storedVendorPhone;
    /**
     * Read once in onCreate; SavePhoneRegID posts it as regID, empty if none was stored.
     */
    private String regID;
    /**
     * The number with dashes stripped, set on the UI thread before a task starts and read by that
     * task in the background.
     */
    private String mBuyerPhone;
    /**
     * Progress dialog for UpdatePhone and SavePhoneRegID; each task replaces it in onPreExecute
     * and dismisses it in onPostExecute.
     */
    private ProgressDialog pDialog;
    /**
     * Loading dialog for the category fetch, shown in onCreate and closed in populateList.
     */
    ProgressDialog dialog;
    /**
     * Same key that getRegistrationId reads.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * The activity itself, kept in a final field so the anonymous listeners can build dialogs and
     * intents with it.
     */
    final Context context = this;

    /**
     * Key of the int in the server reply; in both tasks only the value 1 counts as success.
     */
    final String TAG_SUCCESS = "success";
    final String TAG_MESSAGE = "message";
    //URLs to add and change the buyer's phone
    final String ADDBUYERPHONE_URL = AppConfiguration.getBaseURL() + "addbuyerphone.php";
    final String CHANGEBUYERPHONE_URL = AppConfiguration.getBaseURL() + "changebuyerphone.php";

    /**
     * Returns null for any name that was never put into translation, and that null would then
     * travel on as the category extra.
     */
    private String getTranslation(String cat) {
        return translation.get(cat);

    }

    /**
     * Pairs each group with its children by comparing group names with the literals below, so a
     * group renamed in createGroupList must be renamed here too; a group that matches no branch
     * gets whatever childList the previous group left, or null if it is the first.
     */
    private void createCollection() {
        // temporary reference object
        String[] electronicsCat = {
                "Mobile Phones",
                "Computers/Tablets",
                "TVs & Sound Systems",
                "Appliances (Fridge/AC)",
                "Cameras/MP3 players/Others"
        };

        String[] bodyCats = {
                "Hair Products",
                "Creams and Makeup",
                "Personal Hygiene (Soap)",
                "Medicines"
        };

        String[] autoCats = {
                "Trucks and Buses Spares",
                "4x4 Spares",
                "Salon Cars Spares",
                "Used Cars",
                "Motorcycles and Spares",
                "Bicycles and Spares"
        };

        String[] hardwareCats = {
                "Tools",
                "Electrical Equipment",
                "Building Material and Finishing",
                "Home Fittings (Fixtures/Sinks)",
                "Furniture"
        };

        String[] houseCats = {
                "Small Appliances (Toaster/Iron)",
                "Kitchenware/Utensils",
                "House Cleaning Items",
                "Cooking Ingredients",
                "Condiments (Jam/Ketchup)",
                "Carpet and Decor",
                "Mattress and Beddings"
        };

        String[] clothesCats = {
                "Babies",
                "Ladies",
                "Gents",
                "Purses",
                "Jewelery",
                "Watches",
        };

        String[] giftCats = {
                "Sports Equipment",
                "Toys",
                "Gift Items"
        };

        String[] suppliesCats = {
                "Stationery/Office Supplies",
                "Hospital Supplies",
                "Lab Equipment",
                "Books"
        };

        String[] servicesCats = {
                "Carpenter",
                "Tailor",
                "Plumber",
                "Electrician",
                "Printing and Design"
        };

        // Walks groupList in order, so createGroupList must run first; with an empty groupList the
        // map stays empty.
        for (String good : groupList) {
            if (good.equals("Electronics & Computers")) {
                loadChild(electronicsCat);
            } else if (good.equals("Body, Cosmetics and Health")) {
                loadChild(bodyCats);
            } else if (good.equals("Automobiles, Bicycles and Spares")) {
                loadChild(autoCats);
            } else if (good.equals("Hardware & Furniture")) {
                loadChild(hardwareCats);
            } else if (good.equals("Home and Grocery")) {
                loadChild(houseCats);
            } else if (good.equals("Clothes, Shoes and Jewelery")) {
                loadChild(clothesCats);
            } else if (good.equals("Gifts, Toys and Sports Goods")) {
                loadChild(giftCats);
            } else if (good.equals("Medical, School and Office Supplies")) {
                loadChild(suppliesCats);
            } else if (good.equals("Services")) {
                loadChild(servicesCats);
            }

            goodsCollection.put(good, childList);
        }
    }

    private void createGroupList() {
        groupList.add("Electronics & Computers");
        groupList.add("Body, Cosmetics and Health");
        groupList.add("Automobiles, Bicycles and Spares");
        groupList.add("Hardware & Furniture");
        groupList.add("Home and Grocery");
        groupList.add("Clothes, Shoes and Jewelery");
        groupList.add("Gifts, Toys and Sports Goods");
        groupList.add("Medical, School and Office Supplies");
        groupList.add("Services");
    }

    /**
     * Reads the flag with default true, so the first call on a fresh install returns true and
     * writes false; every later call returns false. It uses "MyPrefsFile", not the "patadeal" file
     * that holds the phones.
     */
    private boolean firstTime() {
        SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        if (settings.getBoolean("my_first_time_pd_customer", true)) {
            //the app is being launched for first time
            settings.edit().putBoolean("my_first_time_pd_customer", false).commit();
            return true;
        }
        return false;
    }

    /**
     * Multiplies by the screen density and adds 0.5 so the int cast rounds to nearest: 3 at
     * density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
     */
    public int getDipsFromPixel(float pixels) {

        final float scale = getResources().getDisplayMetrics().density;

        return (int) (pixels * scale + 0.5f);

    }

    /**
     * Returns false only when the system reports no active network; it does not test whether that
     * network can reach the server.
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

    /**
     * A fresh list is made on every call, so each group gets its own child list and not a shared
     * one. The built-in names are the server's names, so each one translates to itself.
     */
    private void loadChild(String[] categories) {
        // Replacing the field rather than clearing it keeps lists already stored in
        // goodsCollection untouched.
        childList = new ArrayList<String>();
        for (String category : categories) {
            childList.add(category);
            translation.put(category, category);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buyer);

        expListView = (ExpandableListView) findViewById(R.id.expandableListViewMainList);

        // With a network, the task gets the role "buyer", the stored language and this activity,
        // and the loading dialog stays up until populateList closes it. Without one, the built-in
        // lists show at once, and populateList is not called from here, so this branch raises no
        // phone prompt.
        if (isNetworkConnected()) {
            dialog = ProgressDialog.show(BuyerActivity.this, "", getString(R.string.loading_product_categories), true);
            dialog.show();
            RetrieveCategoriesAsync retcats = new RetrieveCategoriesAsync();
            retcats.execute("buyer", getLanguageShared(), BuyerActivity.this);
        } else {
            createGroupList();
            createCollection();
            expListAdapter = new ExpandableListAdapter(
                    BuyerActivity.this, groupList, goodsCollection);
            expListView.setAdapter(expListAdapter);
        }

        //To get the selected product category
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Looks up the child by group and child index and maps it through translation;
                // selected is final so the dialog listener below can use it.
                final String selected = getTranslation((String) expListAdapter.getChild(groupPosition, childPosition));
                CharSequence[] items = {getString(R.string.send_product_request), getString(R.string.view_all_vendors), getString(R.string.view_products)};
                AlertDialog.Builder builderopt = new AlertDialog.Builder(context);
                builderopt.setTitle(getString(R.string.make_your_selection));
                builderopt.setItems(items, new DialogInterface.OnClickListener() {
                    // item is the index into items: 0 sends a product request, 1 lists vendors, 2
                    // lists products.
                    public void onClick(DialogInterface dialog, int item) {
                        //When the buyer chooses to view all vendors
                        if (item == 1) {
                            Intent intent_list_menu = new Intent(context, SellerListMenuActivity.class);
                            intent_list_menu.putExtra("category", selected);
                            context.startActivity(intent_list_menu);
                        } //When the buyer chooses to send a product request
                        else if (item == 0) {
                            Intent intent_product = new Intent(context, ContactActivity.class);
                            // The key here is "Category" with a capital C while the other two
                            // targets get "category"; each must stay as its target activity
                            // expects.
                            intent_product.putExtra("Category", selected);
                            startActivity(intent_product);
                        } else if (item == 2) {

                            Intent intent_view_all_products = new Intent(context, ViewAllProductsActivity.class);
                            intent_view_all_products.putExtra("category", selected);
                            startActivity(intent_view_all_products);

                        }
                    }
                });
                AlertDialog alertopt = builderopt.create();
                alertopt.show();

                // Returning true marks the click as handled.
                return true;
            }
        });

        // These run while onCreate still holds the UI thread, so they are set before any later
        // UI-thread callback, such as populateList, reads them.
        storedPhone = getBuyerPhoneShared();
        storedVendorPhone = getVendorPhoneShared();
        regID = getRegistrationId(context);

    }

    /**
     * Empty string when no vendor phone was stored under VENDOR_PHONE in "patadeal".
     */
    public String getVendorPhoneShared() {
        SharedPreferences settings = getSharedPreferences("patadeal", Context.MODE_PRIVATE);
        String phone = settings.getString("VENDOR_PHONE", "");
        if (phone.isEmpty()) {
            phone = "";
        }
        return phone;
    }

    /**
     * Reads the same key as PROPERTY_REG_ID from "patadeal"; with no stored id the result is
     * empty, and SavePhoneRegID then posts an empty regID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        return registrationId;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        // The registration ID is kept in the app's shared preferences.
        return getSharedPreferences("patadeal", Context.MODE_PRIVATE);
    }


    /**
     * Empty string when BUYER_PHONE is unset; populateList treats empty as no buyer phone.
     */
    public String getBuyerPhoneShared() {
        SharedPreferences settings = getSharedPreferences("patadeal", Context.MODE_PRIVATE);
        String phone = settings.getString("BUYER_PHONE", "");
        if (phone.isEmpty()) {
            phone = "";
        }
        return phone;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.buyer, menu);
        return true;
    }

    /**
     * Every branch falls through to return false, so the item is reported as not consumed even
     * when it was handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_productsearch: {
                Intent intent_searchproducts = new Intent(context, TabSearchProductShops.class);
                intent_searchproducts.putExtra("caller", "buyer");
                startActivity(intent_searchproducts);
            }
            break;

            case R.id.action_changephone: {
                // A single-line phone field capped at 16 characters, which holds 13 digits plus
                // the three dashes the watcher below inserts.
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                input.setSingleLine();
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(16);
                input.setFilters(FilterArray);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.phone_number));
                builder.setMessage(getString(R.string.please_enter_your_cell_phone_number));
                builder.setView(input);
                // Not cancelable and with only one button, so the dialog closes only through that
                // button, which stays disabled until the text passes the check in onTextChanged.
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.continue_word), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Editable value = input.getText();
                        // Dashes are stripped, so 1234-567-890-123 becomes the 13 characters
                        // 1234567890123 that the check expects; the prefix must also match one of
                        // the seven *_code string resources.
                        mBuyerPhone = value.toString().replaceAll("-", "");
                        if ((mBuyerPhone.length() == 13) && (mBuyerPhone.startsWith(getString(R.string.tz_code)) || mBuyerPhone.startsWith(getString(R.string.kq_code)) || mBuyerPhone.startsWith(getString(R.string.rw_code)) || mBuyerPhone.startsWith(getString(R.string.ug_code)) || mBuyerPhone.startsWith(getString(R.string.mz_code)) || mBuyerPhone.startsWith(getString(R.string.za_code)) || mBuyerPhone.startsWith(getString(R.string.zw_code)))) {
                            // The old number is re-read, because UpdatePhone sends it as origphone
                            // next to the new one. The new number is stored only once the server
                            // took it, so the old one stays while the change fails.
                            storedPhone = getBuyerPhoneShared();
                            if (isNetworkConnected()) {
                                // The task runs in the background, so the city check and the city
                                // screen below happen at once, before the server has answered.
                                new UpdatePhone().execute();
                                city = getBuyerCity();
                                // Only a buyer who already has a stored city is sent on to the
                                // city screen.
                                if (!city.isEmpty()) {
                                    Intent intent_city = new Intent(context, CityBuyerActivity.class);
                                    startActivity(intent_city);
                                }
                            } else {
                                // Offline, only a notice is shown; the number is neither sent nor
                                // stored, so the user has to use the menu item again.
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        context);
                                builder.setMessage(getString(R.string.no_internet_connection))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog, int id) {
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        } else {
                            // Reached when the 16 characters do not hold exactly 13 once dashes
                            // are removed, for example when the text carries four dashes.
                            Toast.makeText(
                                    BuyerActivity.this,
                                    getString(R.string.not_a_valid_cell_phone_number),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                );
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // getButton only returns the button once the dialog exists, so this must come
                // after alertDialog.show.
                final Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setEnabled(false);
                input.addTextChangedListener(new TextWatcher() {
                    // Length before the current edit, so afterTextChanged can tell typing, where
                    // the text grows, from deleting.
                    int len = 0;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        String str = input.getText().toString();
                        len = str.length();

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // Enables the button only at exactly 16 characters with an allowed prefix,
                        // that is 13 digits and three dashes; the positive handler checks the
                        // stripped form again.
                        if ((input.getText().length() == 16) && (input.getText().toString().startsWith(getString(R.string.tz_code)) || input.getText().toString().startsWith(getString(R.string.kq_code)) || input.getText().toString().startsWith(getString(R.string.rw_code)) || input.getText().toString().startsWith(getString(R.string.ug_code)) || input.getText().toString().startsWith(getString(R.string.mz_code)) || input.getText().toString().startsWith(getString(R.string.za_code)) || input.getText().toString().startsWith(getString(R.string.zw_code)))) {
                            button.setEnabled(true);
                        } else {
                            button.setEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // numb is the text before any dash is added below; each append or insert
                        // edits the field and runs this watcher again, and in that nested run the
                        // new length no longer hits the append cases.
                        String numb = input.getText().toString();
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Typing 1234 gives 1234-, then 567 gives 1234-567-, then 890 gives
                        // 1234-567-890-, so 13 digits end as 16 characters; after a deletion len
                        // is larger, so no dash is added back.
                        if (numb.length() == 4 && len < numb.length()) {
                            input.append("-");
                        }

                        if (numb.length() == 8 && len < numb.length()) {
                            input.append("-");
                        }

                        // The branches below run only when the 12 case did not, and each inserts a
                        // missing dash before the last character: 12345 becomes 1234-5, 1234-5678
                        // becomes 1234-567-8, and 1234-567-8901 becomes 1234-567-890-1.
                        if (numb.length() == 12 && len < numb.length()) {
                            input.append("-");
                        } else if (numb.length() == 5 && !numb.contains("-")) {
                            input.getText().insert(numb.length() - 1, "-");
                        } else if (numb.length() == 9 && !(numb.substring(8).contains("-"))) {
                            input.getText().insert(numb.length() - 1, "-");
                        } else if (numb.length() == 13 && !(numb.substring(12).contains("-"))) {
                            input.getText().insert(numb.length() - 1, "-");
                        }
                    }
                });

            }
            break;

            // Opens the city screen directly, with no phone check.
            case R.id.action_changecity: {
                Intent intent_city = new Intent(context, CityBuyerActivity.class);
                startActivity(intent_city);

            }
            break;

            default:
                break;

        }
        return false;
    }

    /**
     * Empty string when BUYER_CITY is unset; the phone-change path opens the city screen only when
     * it is not empty.
     */
    public String getBuyerCity() {
        SharedPreferences settings = getSharedPreferences("patadeal", Context.MODE_PRIVATE);
        String city = settings.getString("BUYER_CITY", "");
        if (city.isEmpty()) {
            city = "";
        }
        return city;

    }

    /**
     * Accepts an optional sign, optional digits, an optional dot, then at least one digit: "-12.5"
     * and ".5" match, while "12." and "" do not.
     */
    public boolean isNumeric(String s) {
        return s.matches("[-+]?\\d*\\.?\\d+");
    }

    /**
     * true keeps groupList and goodsCollection as they are, so a caller passing true must fill
     * them first; false builds the built-in lists. The adapter is rebuilt either way, then the
     * buyer phone is settled in one of the three branches below.
     */
    public void populateList(boolean response) {

        if (!response) {
            createGroupList();
            createCollection();
        }

        expListAdapter = new ExpandableListAdapter(
                BuyerActivity.this, groupList, goodsCollection);
        expListView.setAdapter(expListAdapter);


        // Closes the loading dialog shown in onCreate, so this method relies on onCreate's network
        // branch having run.
        dialog.dismiss();

        //If buyer phone number is not set  prompt for buyers phone number

        if (storedPhone.isEmpty() && storedVendorPhone.isEmpty()) {
            // Neither phone is known, so the buyer is asked with the same validation and dash
            // formatting as the change-phone menu item.
            final EditText input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            input.setSingleLine();
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(16);
            input.setFilters(FilterArray);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.phone_number));
            builder.setMessage(getString(R.string.please_enter_your_cell_phone_number));
            builder.setView(input);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.continue_word), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Editable value = input.getText();
                    mBuyerPhone = value.toString().replaceAll("-", "");
                    if ((mBuyerPhone.length() == 13) && (mBuyerPhone.startsWith(getString(R.string.tz_code)) || mBuyerPhone.startsWith(getString(R.string.kq_code)) || mBuyerPhone.startsWith(getString(R.string.rw_code)) || mBuyerPhone.startsWith(getString(R.string.ug_code)) || mBuyerPhone.startsWith(getString(R.string.mz_code)) || mBuyerPhone.startsWith(getString(R.string.za_code)) || mBuyerPhone.startsWith(getString(R.string.zw_code)))) {

                        // SavePhoneRegID stores the number once the server took it; until then the
                        // next launch asks again.
                        if (isNetworkConnected()) {
                            new SavePhoneRegID().execute();
                            // The help screen opens only on this networked path, and only if
                            // firstTime has not been called before.
                            if (firstTime()) {
                                Intent intent_help = new Intent(context, HelpActivity.class);
                                intent_help.putExtra("message", getString(R.string.help_buyer_msg));
                                startActivity(intent_help);
                            }
                        } else {
                            // Offline, nothing is sent or stored, so with BUYER_PHONE still empty
                            // the next populateList asks again.
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    context);
                            builder.setMessage(getString(R.string.no_internet_connection))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog, int id) {
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {
                        Toast.makeText(BuyerActivity.this, getString(R.string.not_a_valid_cell_phone_number), Toast.LENGTH_LONG).show();
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            final Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setEnabled(false);
            // Same formatting and enabling rules as the watcher in the change-phone dialog.
            input.addTextChangedListener(new TextWatcher() {
                int len = 0;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    String str = input.getText().toString();
                    len = str.length();

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if ((input.getText().length() == 16) && (input.getText().toString().startsWith(getString(R.string.tz_code)) || input.getText().toString().startsWith(getString(R.string.kq_code)) || input.getText().toString().startsWith(getString(R.string.rw_code)) || input.getText().toString().startsWith(getString(R.string.ug_code)) || input.getText().toString().startsWith(getString(R.string.mz_code)) || input.getText().toString().startsWith(getString(R.string.za_code)) || input.getText().toString().startsWith(getString(R.string.zw_code)))) {
                        button.setEnabled(true);
                    } else {
                        button.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String numb = input.getText().toString();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (numb.length() == 4 && len < numb.length()) {
                        input.append("-");
                    }

                    if (numb.length() == 8 && len < numb.length()) {
                        input.append("-");
                    }

                    if (numb.length() == 12 && len < numb.length()) {
                        input.append("-");
                    } else if (numb.length() == 5 && !numb.contains("-")) {
                        input.getText().insert(numb.length() - 1, "-");
                    } else if (numb.length() == 9 && !(numb.substring(8).contains("-"))) {
                        input.getText().insert(numb.length() - 1, "-");
                    } else if (numb.length() == 13 && !(numb.substring(12).contains("-"))) {
                        input.getText().insert(numb.length() - 1, "-");
                    }
                }
            });
        } else if (storedPhone.isEmpty() && !(storedVendorPhone.isEmpty())) {
            // Only a vendor phone is known: it is reused as the buyer phone and registered without
            // asking.
            mBuyerPhone = storedVendorPhone;
            if (isNetworkConnected()) {
                new SavePhoneRegID().execute();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        context);
                builder.setMessage(getString(R.string.no_internet_connection))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            // Runs whether or not the registration was started.
            if (firstTime()) {
                Intent intent_help = new Intent(context, HelpActivity.class);
                intent_help.putExtra("message", getString(R.string.help_buyer_msg));
                startActivity(intent_help);
            }
        } else {
            // A buyer phone is already stored, so nothing is sent; only the first-run help may
            // show.
            if (firstTime()) {
                Intent intent_help = new Intent(context, HelpActivity.class);
                intent_help.putExtra("message", getString(R.string.help_buyer_msg));
                startActivity(intent_help);
            }
        }
    }

    /**
     * Writes mBuyerPhone, not storedPhone, so mBuyerPhone must hold the accepted number; both
     * tasks call this only after a success reply.
     */
    public void captureBuyerPhoneinSharedPref() {
        SharedPreferences prefs = getSharedPreferences("patadeal", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("BUYER_PHONE", mBuyerPhone);
        editor.commit();

    }

    /**
     * Posts the new number with the old one as origphone; the Boolean result is true only for a
     * reply whose success value is 1.
     */
    class UpdatePhone extends AsyncTask<String, Boolean, Boolean> {
        List<String> receivers = new ArrayList<String>();

        protected Boolean doInBackground(String... args) {
            Boolean result = null;
            JSONObject json = null;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("phone", mBuyerPhone));
            params.add(new BasicNameValuePair("origphone", storedPhone));
            try {

                JSONParser jsonParser = new JSONParser();
                // Any exception during the request leaves json null, which counts as failure.
                json = jsonParser.makeHttpRequest(CHANGEBUYERPHONE_URL, "POST", params);

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (json == null) {
                result = false;
            } else {
                try {

                    int success = json.getInt(TAG_SUCCESS);
                    if (success == 1) {
                        result = true;

                    } else {
                        result = false;
                    }

                } catch (JSONException e) {
                    // A reply without an int success leaves result null, and onPostExecute treats
                    // null as failure.
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Runs on the UI thread; stores the new number only on success and otherwise keeps the old
         * stored number and shows a notice.
         */
        protected void onPostExecute(final Boolean success) {

            pDialog.dismiss();
            if (success != null && success) {
                captureBuyerPhoneinSharedPref();
            } else {
                Toast.makeText(BuyerActivity.this, getString(R.string.request_failed_please_check_your_internet_connection_and_try_again), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Assigned to the shared field so onPostExecute can dismiss it; it is cancelable, so
            // the user can close it while the request keeps running.
            pDialog = new ProgressDialog(BuyerActivity.this);
            pDialog.setMessage(getString(R.string.saving));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

    }

    /**
     * Posts the buyer phone together with the stored registration id; on success the number goes
     * to BUYER_PHONE, on failure nothing is shown or stored.
     */
    class SavePhoneRegID extends AsyncTask<String, Boolean, Boolean> {
        List<String> receivers = new ArrayList<String>();

        protected Boolean doInBackground(String... args) {
            Boolean result = null;
            JSONObject json = null;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("phone", mBuyerPhone));
            params.add(new BasicNameValuePair("regID", regID));
            try {

                JSONParser jsonParser = new JSONParser();
                // Failure follows the same rules as UpdatePhone: a thrown exception gives false, a
                // reply without the success key gives null.
                json = jsonParser.makeHttpRequest(ADDBUYERPHONE_URL, "POST", params);

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (json == null) {
                result = false;
            } else {
                try {

                    int success = json.getInt(TAG_SUCCESS);
                    if (success == 1) {
                        result = true;

                    } else {
                        result = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        protected void onPostExecute(final Boolean success) {

            pDialog.dismiss();
            if (success != null && success) {
                captureBuyerPhoneinSharedPref();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(BuyerActivity.this);
            pDialog.setMessage(getString(R.string.saving));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

    }


    /**
     * Reapplies the stored language after a configuration change, so the new configuration's
     * locale does not replace it in the resources.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!getLanguageShared().equals("")) {
            setLocale(getLanguageShared());
        }
    }

    /**
     * Falls back to "en" when LANGUAGE is unset; onCreate passes this value to the category fetch.
     */
    public String getLanguageShared() {
        SharedPreferences settings = getSharedPreferences("patadeal", Context.MODE_PRIVATE);
        String language = settings.getString("LANGUAGE", "");
        if (language.isEmpty()) {
            language = "en";
        }
        return language;

    }

    /**
     * Sets the process default locale and updates the base context's resources, so later getString
     * calls resolve in that language, such as "en".
     */
    public void setLocale(String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

}
