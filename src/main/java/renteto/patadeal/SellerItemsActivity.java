/*
 * Lets a seller tick the product categories they sell in a two-level expandable list, then posts
 * that choice to the server with the phone number from the launching intent and an optional GPS
 * fix. Online, onCreate hands the work to RetrieveCategoriesAsync together with this activity.
 * Offline, it builds built-in groups through createGroupList and then createCollection, and marks
 * the names passed in the "categories" extra. Taps toggle names in the adapter's selectedList. The
 * Done button leads through a GPS prompt and getLocation to startProcess, which joins the
 * selection into listString and starts SetVendorItems; that task reads listString, lat and lon,
 * and finishes the activity when the server reports success.
 */
package renteto.patadeal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SellerItemsActivity extends Activity {

	ExpandableListAdapterSeller expListAdapter;
	ExpandableListView expListView;
	List<String> groupList = new ArrayList<String>();
	List<String> childList;
	/**
	 * Keyed by group name in insertion order, so groups keep the order of groupList; each value is
	 * the child list loadChild built for that group.
	 */
	Map<String, List<String>> goodsCollection = new LinkedHashMap<String, List<String>>();
	private ProgressDialog pDialog;
	final String TAG_SUCCESS = "success";
	final String TAG_MESSAGE = "message";
	final String CHANGEVENDORITEMS_URL = AppConfiguration.getBaseURL() + "changevendoritems.php";
	/**
	 * Built by startProcess and read by SetVendorItems on its background thread; it is reset on
	 * every startProcess call.
	 */
	String listString = "";
	/**
	 * Loading dialog for the online category fetch; populateList dismisses it, while pDialog
	 * belongs to the upload.
	 */
	ProgressDialog dialog;
	/**
	 * getTranslation uses this for names sent to the server; rev_translation maps names from the
	 * categories extra back to list names.
	 */
	Map<String, String> translation = new LinkedHashMap<String, String>();
	Map<String, String> rev_translation = new LinkedHashMap<String, String>();
	Context context = this;
	/**
	 * Both start at 0 (lat by field default) and keep whatever getLocation last wrote, so a later
	 * press that skips GPS resends the earlier fix.
	 */
	double lon = 0, lat;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reapplies the saved language after each configuration change; with no saved language the
		// current locale is left alone.
		super.onConfigurationChanged(newConfig);
		if (!getLanguageShared().equals(""))
			setLocale(getLanguageShared()); // please set your previously
											// saved language

	}

	/**
	 * Sets both the default Locale and the base context's resources, so later getString calls
	 * resolve in that language.
	 */
	public void setLocale(String language) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}

	/**
	 * The built-in lists have no entries in either map, so a name with no entry stands for itself.
	 */
	private String getTranslation(String cat) {
		return translation.containsKey(cat) ? translation.get(cat) : cat;
	}

	private String getRevTranslation(String cat) {
		return rev_translation.containsKey(cat) ? rev_translation.get(cat) : cat;
	}

	/**
	 * Needs createGroupList to have run first, since it walks groupList; a group matching no
	 * branch gets whatever childList last held, or null for the first group.
	 */
	private void createCollection() {

		String[] electronics_cats = { "Mobile Phones", "Computers/Tablets", "TVs & Sound Systems", "Appliances (Fridge/AC)", "Cameras/MP3 players/Others" };
		String[] body_cats = { "Hair Products", "Creams and Makeup", "Personal Hygiene (Soap)", "Medicines" };
		String[] auto_cats = { "Trucks and Buses Spares", "4x4 Spares", "Salon Cars Spares", "Used Cars", "Motorcycles and Spares", "Bicycles and Spares" };
		String[] hardware_cats = { "Tools", "Electrical Equipment", "Building Material and Finishing", "Home Fittings (Fixtures/Sinks)", "Furniture" };
		String[] house_cats = { "Small Appliances (Toaster/Iron)", "Kitchenware/Utensils", "House Cleaning Items", "Cooking Ingredients", "Condiments (Jam/Ketchup)", "Carpet and Decor", "Mattress and Beddings" };
		String[] clothes_cats = { "Babies", "Ladies", "Gents", "Purses", "Jewelery", "Watches" };
		String[] gifts_cats = { "Sports Equipment", "Toys", "Gift Items" };
		String[] supplies_cats = { "Stationery/Office Supplies", "Hospital Supplies", "Lab Equipment", "Books" };
		String[] services_cats = { "Carpenter","Tailor","Plumber","Electrician","Printing and Design" };
		
		// for loop for assigning subcategories to categories

		for (String good : groupList) {
			if (good.equals("Electronics & Computers")) {
				loadChild(electronics_cats);
			} else if (good.equals("Body, Cosmetics and Health")) {
				loadChild(body_cats);
			} else if (good.equals("Automobiles, Bicycles and Spares")) {
				loadChild(auto_cats);
			} else if (good.equals("Hardware & Furniture")) {
				loadChild(hardware_cats);
			} else if (good.equals("Home and Grocery")) {
				loadChild(house_cats);
			}  else if (good.equals("Clothes, Shoes and Jewelery")) {
				loadChild(clothes_cats);
			} else if (good.equals("Gifts, Toys and Sports Goods")) {
				loadChild(gifts_cats);
			}  else if (good.equals("Medical, School and Office Supplies")) {
				loadChild(supplies_cats);
			} else if (good.equals("Services")) {
				loadChild(services_cats);
			}


			// loadChild replaces childList with a fresh list each time, so every group keeps its
			// own list instead of sharing one instance.
			goodsCollection.put(good, childList);
		}

	}

	/**
	 * Appends rather than replaces, so a second call would list every group twice.
	 */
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
	 * The flag defaults to true and is written false on its first read, so only the first call
	 * returns true; it lives in "MyPrefsFile", not the language preferences.
	 */
	private boolean firstTime() {
		SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		boolean value = settings.getBoolean("my_first_time_pd_seller_item", true);

		if (value) { // first time
			settings.edit().putBoolean("my_first_time_pd_seller_item", false).commit();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Multiplies by display density and adds 0.5 before truncating, to round to nearest; e.g. 10
	 * at density 1.75 gives 17.5 + 0.5 = 18.0, returned as 18.
	 */
	public int getDipsFromPixel(float pixels) {
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (pixels * scale + 0.5f);
	}

	/**
	 * Only with the GPS provider enabled does it read a fix and go on to startProcess; otherwise
	 * it asks, and only Cancel continues, while Enable GPS opens settings and leaves the upload to
	 * a later Done press.
	 */
	private void getLocation() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (enabled == true) {

			// Get the best description of where we are
			Criteria criteria = new Criteria();
			// With enabledOnly false the chosen provider need not be switched on, so its last fix
			// may be old or absent.
			String bestProvider = locationManager.getBestProvider(criteria, false);

			LocationListener loc_listener = new LocationListener() {
				public void onLocationChanged(Location l) {
				}

				public void onProviderEnabled(String p) {
				}

				public void onProviderDisabled(String p) {
				}

				public void onStatusChanged(String p, int status, Bundle extras) {
				}
			};

			// Register the listener with the Location Manager to receive location updates
			locationManager.requestLocationUpdates(bestProvider, 0, 0, loc_listener);
			// Get the last known location
			Location location = locationManager.getLastKnownLocation(bestProvider);
			// getLastKnownLocation returns null when the provider has no fix, and the catch turns
			// that into 0,0.
			try {
				lat = location.getLatitude();
				lon = location.getLongitude();
			} catch (NullPointerException e) {
				lat = 0;
				lon = 0;
			}
			// Only the last known fix is read here. The listener registered above never updates
			// lat or lon, and with no fix both fall back to 0, so it is removed at once.
			locationManager.removeUpdates(loc_listener);
			startProcess();
		} else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(R.string.gps_is_disabled_in_your_device_would_you_like_to_enable_it_).setCancelable(false).setPositiveButton("Enable GPS", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(callGPSSettingIntent);
				}
			});
			alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					startProcess();
				}
			});
			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
		}
	}

	/**
	 * Returns true whenever an active network is reported; that network's connection state is not
	 * consulted.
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

	// adding Items to the childList
	private void loadChild(String[] categories) {
		// A new list on every call, so lists already stored in goodsCollection for earlier groups
		// stay unchanged.
		childList = new ArrayList<String>();
		for (String category : categories)
			childList.add(category);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_items);

		expListView = (ExpandableListView) findViewById(R.id.ExpandableListView1);

		// Online, the adapter is only built later in populateList; offline, the built-in lists are
		// shown at once.
		if (isNetworkConnected()) {
			dialog = ProgressDialog.show(this, "", getString(R.string.loading_product_categories), true);
			dialog.show();
			RetrieveCategoriesAsync retcats = new RetrieveCategoriesAsync();
			retcats.execute("selleritems", getLanguageShared(), this);
		} else {
			// display list from offline
			createGroupList();
			createCollection();
			expListAdapter = new ExpandableListAdapterSeller(this, groupList, goodsCollection);
			expListView.setAdapter(expListAdapter);
			populateSelectedList();
		}

		// The listener reads expListAdapter at click time, not when set, so it works with the
		// adapter populateList builds after the fetch.
		expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Toggles the tapped name in the adapter's selection; returning true marks the
				// click as handled.
				String selected = (String) expListAdapter.getChild(groupPosition, childPosition);

				if (expListAdapter.selectedList.contains(selected)) {
					expListAdapter.selectedList.remove(selected);
				} else {
					expListAdapter.selectedList.add(selected);
				}
				expListAdapter.notifyDataSetChanged();
				return true;
			}

		});

		Button doneButton = (Button) findViewById(R.id.buttonVendorItemDone);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without GPS hardware the prompt is skipped and the current lat and lon are sent;
				// an empty selection only shows a reminder and sends nothing.
				boolean hasGPS = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
				if (expListAdapter.selectedList.size() > 0) {
					if (hasGPS) {
						// get current GPS location
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(R.string.would_you_like_to_set_your_gps_location_press_yes_if_at_shop_and_gps_is_enabled_);
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getLocation();
							}
						});
						builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								startProcess();
							}
						});

						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					} else {
						startProcess();
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(getString(R.string.please_select_cat)).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog alert = builder.create();
					alert.show();

				}
			}
		});

		// Shows the help screen only on the first creation after install, through firstTime.
		if (firstTime()) {
			Intent intent = new Intent(context, HelpActivity.class);
			intent.putExtra("message", getString(R.string.please_let_the_categories_of_items_you_sell_if_you_are_not_sure_please_select_search_product_by_pressing_the_menu_button_if_you_need_further_assistance_please_contact_customer_service));
			startActivity(intent);
		}
	}

	/**
	 * Reads "LANGUAGE" from the "patadeal" preferences; when unset it returns an empty string,
	 * which callers treat as no override.
	 */
	public String getLanguageShared() {
		SharedPreferences settings = getSharedPreferences("patadeal", Context.MODE_PRIVATE);
		String language = settings.getString("LANGUAGE", "");
		if (language.isEmpty())
			language = "";
		return language;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.seller_items, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the product search item is handled, opening the product list with caller "seller";
		// the method returns false in every case.
		switch (item.getItemId()) {
		case R.id.action_productsearch:
			Intent intent = new Intent(context, ProductListActivity.class);
			intent.putExtra("caller", "seller");
			startActivity(intent);
			break;
		}

		return false;
	}

	/**
	 * Ends the online load started in onCreate: false falls back to the built-in lists, true uses
	 * groupList and goodsCollection as already filled; either way it dismisses dialog, so that
	 * dialog must exist first.
	 */
	public void populateList(boolean response) {
		if (!response) {
			createGroupList();
			createCollection();
		}
		expListAdapter = new ExpandableListAdapterSeller(this, groupList, goodsCollection);
		expListView.setAdapter(expListAdapter);
		populateSelectedList();
		dialog.dismiss();

	}

	/**
	 * Needs the adapter to exist and replaces selectedList, so earlier taps are lost. E.g.
	 * "Toys,Books," splits into Toys and Books (split drops the trailing empty piece), each mapped
	 * back through getRevTranslation; a leading empty piece is skipped.
	 */
	private void populateSelectedList() {
		String category = getIntent().getStringExtra("categories");
		if (!category.equals("") || category.length() > 0) {
			category.trim();
			ArrayList<String> selected = new ArrayList<String>(Arrays.asList(category.split(",")));
			expListAdapter.selectedList = new ArrayList<String>();
			for (String s : selected) {
				if (!s.equals("") || s.length() > 0)
					expListAdapter.selectedList.add(getRevTranslation(s));

			}
		} else {
			expListAdapter.selectedList = new ArrayList<String>();
		}

	}

	/**
	 * Every name except a lone space is sent, each followed by a comma, e.g. Toys and Books give
	 * "Toys,Books,"; with nothing selected listString stays empty and nothing is sent or shown.
	 */
	private void startProcess() {
		// get all selected items, afresh on every press
		listString = "";
		for (String s : expListAdapter.selectedList) {
			if (!s.equals(" ") || s.length() > 1)
				listString += getTranslation(s) + ",";
		}

		if (!listString.isEmpty()) {
			// check for network connectivity
			if (isNetworkConnected()) {
				new SetVendorItems().execute();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.no_internet_connection).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}

		}
	}

	/**
	 * Posts listString, the phone extra, lat and lon; doInBackground returns the message to show,
	 * and saved tells onPostExecute which toast to use.
	 */
	class SetVendorItems extends AsyncTask<String, String, String> {

		List<String> receivers = new ArrayList<String>();
		// Set when the server accepts the update.
		boolean saved;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(SellerItemsActivity.this);
			pDialog.setMessage(getString(R.string.updating_items_));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * Sends the selected categories and location to the server
		 * */
		protected String doInBackground(String... args) {
			JSONObject json = null;
			String message = null;
			Intent intent = getIntent();

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("categories", listString));
			params.add(new BasicNameValuePair("phone", intent.getStringExtra("phone")));
			params.add(new BasicNameValuePair("lat", String.valueOf(lat)));
			params.add(new BasicNameValuePair("lon", String.valueOf(lon)));

			try {

				JSONParser jsonParser = new JSONParser();
				json = jsonParser.makeHttpRequest(CHANGEVENDORITEMS_URL, "POST", params);

			} catch (Exception e) {
				e.printStackTrace();

			}

			// A null reply means the request threw or returned nothing, so the generic
			// connection-failure text is returned.
			if (json == null) {
				message = getString(R.string.request_failed_please_check_your_internet_connection_and_try_again);

			} else {
				try {
					// Only success equal to 1 counts. saved is set before the message is read, so
					// even if reading it throws, the thank-you toast still appears; finish does
					// not stop the task from reaching onPostExecute.
					if (json.getInt(TAG_SUCCESS) == 1) {
						saved = true;
						finish();
						message = json.getString(TAG_MESSAGE);
					} else {
						message = json.getString(TAG_MESSAGE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply missing either key leaves message null, so onPostExecute shows
					// nothing unless saved was already set.
					message = null;
				}
			}
			return message;
		}

		/**
		 * After completing background task Dismiss the progress dialog and show a confirmation
		 * **/
		protected void onPostExecute(String result) {

			// dismiss the dialog after the request
			pDialog.dismiss();
			// A saved update brings the thank-you toast. Otherwise the server's or the failure message
			// is shown, and the screen stays open for another try.
			if (saved) {
				Toast.makeText(SellerItemsActivity.this, getString(R.string.thank_you_login), Toast.LENGTH_LONG).show();
			} else if (result != null) {
				Toast.makeText(SellerItemsActivity.this, result, Toast.LENGTH_LONG).show();
			}
		}

	}
}
