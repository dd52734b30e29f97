/*
 * A fragment that lists sellers and lets the buyer act on one. With no arguments it fetches
 * sellers for the host intent's category and the buyer's stored city and phone in a background
 * task, splits private from other sellers, shows the others and reports their count and per-locale
 * tally to the host through onSellerListLoad. With a "select_locale" or "pseller" argument it
 * instead copies lists already held by the host SellerListMenuActivity and shows one of them.
 * sellerList, private_sellerList and pseller_bool are the shared state: getList picks the list on
 * screen, and every click action reads a row through it.
 */
package renteto.patadeal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must implement onSellerListLoad, which onAttach enforces, and must also be a
 * SellerListMenuActivity, because onCreateView casts getActivity() to it to read the original
 * lists and store the running task.
 */
public class SellerListActivity extends Fragment {

	/**
	 * Rows of non-private sellers, each a map with the keys name, phone, location, lat, long,
	 * city, locale and product; the fetch task appends to it and the locale filter replaces it.
	 */
	ArrayList<Map<String, Object>> sellerList;
	/**
	 * Rows of private sellers, with the same keys as sellerList; it is shown only when the
	 * "pseller" argument is "1".
	 */
	ArrayList<Map<String, Object>> private_sellerList;
	String category;
	private ProgressDialog pDialog;
	ListView lv;
	SimpleAdapter adapter;
	SimpleAdapter private_adapter;
	Context context;
	onSellerListLoad mListener;
	/**
	 * True only after the private list has been put on screen, so getList and every click handler
	 * index the list the adapter shows.
	 */
	Boolean pseller_bool;
	final String TAG_SUCCESS = "success";
	final String TAG_MESSAGE = "message";
	/**
	 * Built once, when the fragment is created, from the base URL that AppConfiguration gives.
	 */
	final String GETVENDORINFOBYCITY_URL = AppConfiguration.getBaseURL()
			+ "getvendorinfobycity.php";

	public SellerListActivity() {
		sellerList = new ArrayList<Map<String, Object>>();
		private_sellerList = new ArrayList<Map<String, Object>>();
		// context is assigned again in onCreateView, where the host activity is available; the
		// dialogs, the toast and the call listener use it.
		context = getActivity();
		pseller_bool = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// checks the preferences for a language, this prevents the locale being
		// reset
		if (!getLanguageShared().equals("")) {
			// getLanguageShared falls back to "en", so with no stored language English is applied
			// again after each configuration change.
			setLocale(getLanguageShared());
		}
	}

	public String getLanguageShared() {
		// Reads the language code saved under "LANGUAGE" in the "patadeal" preferences and returns
		// "en" when none is stored.
		String language = getActivity()
				.getSharedPreferences("patadeal", Context.MODE_PRIVATE)
				.getString("LANGUAGE", "");
		if (language.isEmpty()) {
			language = "en";
		}
		return language;
	}

	public void setLocale(String language) {
		Locale locale = new Locale(language);
		// This changes the process-wide default locale as well as the host's base resources, so
		// later resource lookups anywhere in the app use the new language.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getActivity()
				.getBaseContext()
				.getResources()
				.updateConfiguration(
						config,
						getActivity().getBaseContext().getResources()
								.getDisplayMetrics());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails at attach time if the host lacks the callback, rather than later when
			// the fetch task reports its result.
			mListener = (onSellerListLoad) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnArticleSelectedListener");
		}
	}

	/**
	 * this function retrieves the buyer's phone number from the shared
	 * preferences
	 */
	public String getBuyerPhoneShared() {
		// Returns the stored buyer phone, or an empty string when none is saved; the fetch task
		// sends it as the "phone" parameter.
		String BuyerPhone = getActivity()
				.getSharedPreferences("patadeal", Context.MODE_PRIVATE)
				.getString("BUYER_PHONE", "");
		if (BuyerPhone.isEmpty()) {
			BuyerPhone = "";
		}
		return BuyerPhone;
	}

	private void callVendor(int position) {
		PhoneCallListener phoneListener = new PhoneCallListener();
		TelephonyManager telephonyManager = (TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is registered before the call starts so that it sees OFFHOOK and then IDLE
		// and can bring the app back when the call ends.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		String selectedPhone = (String) getList().get(position).get("phone");
		// Rows store phones with dashes added for display, so they are removed before building the
		// tel: URI; for example "0712-345-678" dials as "0712345678".
		selectedPhone = selectedPhone.replaceAll("-", "");
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + selectedPhone));
		try {
			// ACTION_CALL places the call directly; if no activity can handle it, a dialog with
			// only an OK button is shown instead.
			startActivity(callIntent);
		} catch (ActivityNotFoundException e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("No Phone Service Available.")
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	/**
	 * this function retrieves the buyer's city from the shared preferences
	 */
	public String getBuyerCity() {
		// Returns the stored buyer city, or an empty string when none is saved; the server query
		// filters sellers by it.
		String BuyerCity = getActivity()
				.getSharedPreferences("patadeal", Context.MODE_PRIVATE)
				.getString("BUYER_CITY", "");
		if (BuyerCity.isEmpty()) {
			BuyerCity = "";
		}
		return BuyerCity;
	}

	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Only a null active network counts as offline; any other result lets the fetch go ahead.
		if (ni == null) {
			return false;
		} else {
			return true;
		}
	}
	public boolean isPlayAvailable()
	{
		boolean gps_status=false;
		try
		{

			// Any result other than SUCCESS, or any exception from the check, is reported as Play
			// services being unavailable, which makes showLocation fall back to a text dialog.
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
			if(resultCode==ConnectionResult.SUCCESS)
			{
				gps_status=true;
			}
		}
		catch(Exception e)
		{
			gps_status=false;
		}
		return gps_status;
	}

	private void messageVendor(int position) {
		String selectedPhone = (String) getList().get(position)
				.get("phone");
		selectedPhone = selectedPhone.replaceAll("-", "");
		String uri = "smsto:" + selectedPhone;
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
		// The SMS composer opens with "Sent via patadeal:" already written and is asked to close
		// once the message is sent.
		intent.putExtra("sms_body", "Sent via patadeal:");
		intent.putExtra("compose_mode", true);
		intent.putExtra("exit_on_sent", true);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("No SMS service available.")
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The category comes from the host activity's intent, not from the fragment arguments, and
		// is sent to the server by the fetch task.
		category = getActivity().getIntent().getStringExtra("category");
		View rootView = inflater.inflate(R.layout.activity_seller_list,
				container, false);
		lv = (ListView) rootView.findViewById(android.R.id.list);
		context = getActivity();
		Bundle args = getArguments();
		String select_locale = "";
		String pseller =  "";
		if (args != null) {
			select_locale = args.getString("select_locale");
			pseller = args.getString("pseller");
		}

		// Three paths: a non-empty locale filters the host's list, pseller "1" shows the host's
		// private list, and with neither argument the list is fetched from the server.
		if ((select_locale != null && !select_locale.equals(""))||(pseller != null && !pseller.equals(""))) {
			if (select_locale != null && !select_locale.equals("")) {
				sellerList = new ArrayList<Map<String, Object>>(
						((SellerListMenuActivity) getActivity()).sellerListOrig);

				// The loop walks the host's original list while removing from the copy, so it
				// never changes the collection it iterates; a row whose locale differs from
				// select_locale is dropped from the copy.
				for (Map<String, Object> seller1 : ((SellerListMenuActivity) getActivity()).sellerListOrig) {
					// keeps only the sellers of the selected locale
					if (!((String) seller1.get("locale"))
							.equals(select_locale)) {
						sellerList.remove(seller1);
					}
				}
				// Keys used in Hashmap
				String[] from = { "name", "phone", "product" };

				// Ids of views in seller_list layout
				int[] to = { R.id.seller_name, R.id.seller_phone,
						R.id.check_image };

				// Instantiating an adapter to store each items
				adapter = new SimpleAdapter(getActivity(), sellerList,
						R.layout.seller_list, from, to);
				// SimpleAdapter binds name and phone to text views and product to check_image,
				// which shows the checkmark drawable when product holds its resource id.
				lv.setAdapter(adapter);
			}
			else if (pseller != null) {
				if (pseller.equals("1")) {
					// A fresh copy of the host's private list, so changes made here do not reach
					// the host's list.
					private_sellerList=new ArrayList<Map<String, Object>>(
						((SellerListMenuActivity) getActivity()).privatesellerListOrig);
					// Keys used in Hashmap
					String[] from = { "name", "phone", "product" };
	
					// Ids of views in seller_list layout
					int[] to = { R.id.seller_name, R.id.seller_phone,
							R.id.check_image };
	
					// Instantiating an adapter to store each items
					private_adapter = new SimpleAdapter(getActivity(), private_sellerList,
							R.layout.seller_list, from, to);
					lv.setAdapter(private_adapter);
					// Set after the adapter so that getList returns private_sellerList for clicks
					// from this point on.
					pseller_bool = true;
				}
			}
			else
			{
				pseller_bool = false;
			}
		} else {
			// The started task is stored in the host's cur_task; without a network only a dialog
			// is shown and the list stays empty.
			if (isNetworkConnected()) {
				((SellerListMenuActivity) getActivity()).cur_task=new RetrieveContactsAll().execute();
			} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(R.string.no_internet_connection)
							.setCancelable(false)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
			}
		}

		// position indexes getList(), which matches whichever adapter is on screen, so every
		// action reads the tapped seller's row.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView,
					View view, final int position, long id) {
				// An empty product marks a seller with no product checkmark, so its menu leaves
				// out "view products" and has four entries instead of five.
				if (getList()
						.get(position).get("product").equals("")) {
					final CharSequence[] items = {
							getString(R.string.view_location),
							getString(R.string.call_seller),
							getString(R.string.sms_seller),
							getString(R.string.add_to_contacts) };
					AlertDialog.Builder builderopt = new AlertDialog.Builder(
							SellerListActivity.this.getActivity());
					builderopt.setTitle(R.string.make_your_selection);
					builderopt.setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									if (item == 0) {
										showLocation(position);
									} else if (item == 1) {
										callVendor(position);
									} else if (item == 2) {
										messageVendor(position);
									} else if (item == 3) {
										Intent contactIntent = new Intent(
												ContactsContract.Intents.Insert.ACTION);
										contactIntent
												.setType(ContactsContract.Contacts.CONTENT_TYPE);
										contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, (String) getList().get(position).get("name"));
										contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, (String) getList().get(position).get("phone"));
										startActivity(contactIntent);
									}
								}
							});
					AlertDialog alertopt = builderopt.create();
					alertopt.show();
				} else {
					// Indices here differ from the four-entry menu: 0 location, 1 products, 2
					// call, 3 SMS, 4 add contact; tapping "call seller" gives item 2, which
					// reaches callVendor.
					final CharSequence[] items = {
							getString(R.string.view_location),
							getString(R.string.view_products),
							getString(R.string.call_seller),
							getString(R.string.sms_seller),
							getString(R.string.add_to_contacts) };
					AlertDialog.Builder builderopt = new AlertDialog.Builder(
							SellerListActivity.this.getActivity());
					builderopt.setTitle(R.string.make_your_selection);
					builderopt.setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									if (item == 0) {
										showLocation(position);
									} else if (item == 2) {
										callVendor(position);
									} else if (item == 3) {
										messageVendor(position);
								
									} else if (item == 1) {
										// ViewProductsActivity gets the seller's phone without
										// dashes and "buyer_activity" as the caller.
										String selectedPhone = (String) getList().get(position)
												.get("phone");
										selectedPhone = selectedPhone.replaceAll(
												"-", "");
										Intent intent = new Intent(context, ViewProductsActivity.class);
										intent.putExtra("caller", "buyer_activity");
										intent.putExtra("phone", selectedPhone);								
										startActivity(intent);
									}
									else if(item==4)
									{
										Intent contactIntent = new Intent(
												ContactsContract.Intents.Insert.ACTION);
										contactIntent
												.setType(ContactsContract.Contacts.CONTENT_TYPE);
										contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, (String) getList().get(position).get("name"));
										contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, (String) getList().get(position).get("phone"));
										startActivity(contactIntent);
									}
								}
							});
					AlertDialog alertopt = builderopt.create();
					alertopt.show();

				}
			}
		});
		return rootView;
	}

	private ArrayList<Map<String, Object>> getList() {
		// All row lookups go through this method, so the private flag alone decides which list
		// positions refer to.
		if(pseller_bool)
		{
			return private_sellerList;
		}
		else
		{
			return sellerList;
		}
	}

	private void showLocation(int position) {
		final ActivityManager activityManager = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		final ConfigurationInfo configurationInfo = activityManager
				.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 and above means
		// OpenGL ES 2.0 or newer.
		final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
		// Checks if API level is higher than minimum and if OpenGL is 2.0 else
		// does not show maps, as google maps require it
		
		if (Double.valueOf((String) getList().get(position)
				.get("lat")) != 0
				&& Double.valueOf((String) getList().get(position)
						.get("long")) != 0
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& supportsEs2&& isPlayAvailable()) {
			// Reached only when the row has non-zero lat and long, the API level is Honeycomb or
			// higher, ES 2.0 is supported and Play services are available; otherwise the else
			// branch shows the address as text.
			Intent intent = new Intent(context, LocationActivity.class);
			String selectedPhone = (String) getList().get(position)
					.get("phone");
			selectedPhone = selectedPhone.replaceAll("-", "");
			intent.putExtra("name", (String) getList().get(position)
					.get("name"));
			intent.putExtra("phone", selectedPhone);
			intent.putExtra("location", (String) getList().get(position)
					.get("location"));
			intent.putExtra("lat", (String) getList().get(position)
					.get("lat"));
			intent.putExtra("long", (String) getList().get(position)
					.get("long"));
			
			// If the map screen cannot be started for any reason, the same text address dialog as
			// the else branch is shown.
			try{
				startActivity(intent);
			}
			catch(ActivityNotFoundException e1)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(
						(String) getList().get(position)
							.get("location")
							+ " "
							+ getList().get(position).get("locale")
							+ ","
							+ getList().get(position).get("city"))
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								});
				AlertDialog alert = builder.create();
				alert.show();				
			}
			catch(Exception e1)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(
						(String) getList().get(position)
							.get("location")
							+ " "
							+ getList().get(position).get("locale")
							+ ","
							+ getList().get(position).get("city"))
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
				
			}
		} else {
			// The address text is "location locale,city"; a row with location "Main St", locale
			// "A" and city "B" shows "Main St A,B".
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(
					(String) getList().get(position).get(
							"location")
							+ " "
							+ getList().get(position).get("locale")
							+ ","
							+ getList().get(position).get("city"))
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public interface onSellerListLoad {
		/**
		 * size is passed as a decimal string and localeList maps each locale to the number of
		 * non-private sellers in it.
		 */
		public void onSellerListLoaded(String size, HashMap<String, Integer> localeList);
	}

	class RetrieveContactsAll extends
			AsyncTask<String, String, ArrayList<Map<String, Object>>> {
		/**
		 * Built in doInBackground and read in onPostExecute, so it is filled before the host
		 * callback receives it.
		 */
		HashMap<String, Integer> localeList=new HashMap<String, Integer>();
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			// The dialog is cancelable, but onPostExecute dismisses it whether or not the buyer
			// cancelled it.
			pDialog = new ProgressDialog(SellerListActivity.this.getActivity());
			pDialog.setMessage(getString(R.string.retrieving_vendors));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * getting All seller information from url
		 * */
		@Override
		protected ArrayList<Map<String, Object>> doInBackground(String... args) {
			JSONObject json = null;
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The request posts category, city, buyer phone and product; product comes from the
			// host intent when present.
			params.add(new BasicNameValuePair("category", category));
			String BuyerCity = getBuyerCity();
			params.add(new BasicNameValuePair("city", BuyerCity));
			String BuyerPhone = getBuyerPhoneShared();
			params.add(new BasicNameValuePair("phone", BuyerPhone));
			if (getActivity().getIntent().getStringExtra("product") != null) {
				params.add(new BasicNameValuePair(
						"product",
						getActivity().getIntent().getStringExtra("product")));
			} else {
				// Without a product extra the literal "a" is sent as the product parameter.
				params.add(new BasicNameValuePair("product", "a"));
			}
			// getting JSON string from URL
			try {
				JSONParser jsonParser = new JSONParser();
				json = jsonParser.makeHttpRequest(GETVENDORINFOBYCITY_URL,
						"POST", params);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A failed request leaves json null, and sellerList is returned unchanged;
			// onPostExecute then treats an empty list as no vendors found.
			if (json == null) {
				return sellerList;
			} else {
				try {
					int success = json.getInt(TAG_SUCCESS);

					// Rows are read only when "success" is 1; any other value returns sellerList
					// as it stands, and a missing field or bad row ends the loop through the
					// JSONException handler, keeping rows added before it.
					if (success == 1) {
						JSONArray jsonreceivers = json.getJSONArray("posts");
						for (int i = 0; i < jsonreceivers.length(); i++) {
							JSONObject childJSONObject = jsonreceivers
									.getJSONObject(i);
							String pseller = childJSONObject.getString("pseller");
							String phone; 
							String name;
							String location;
							String lat;
							String longitude;
							String product;
							String city;
							String locale;
							// Rows with pseller "1" go to private_sellerList, all others to
							// sellerList; each row must hold every field read here or getString
							// throws.
							if(pseller.equals("1"))
							{
								 phone = childJSONObject
										.getString("phone");
								 name = childJSONObject.getString("name");
								 location = childJSONObject.getString("location");
								 lat = childJSONObject
										.getString("lat");
								 longitude = childJSONObject
										.getString("long");
								 product = childJSONObject
										.getString("product");
								 city = childJSONObject.getString("city");
								 locale = childJSONObject.getString("locale");
								// creating new HashMap
								Map<String, Object> item = new HashMap<String, Object>();

								item.put("name", name);
								// Private sellers' phones are split 4-3-rest, so "0712345678"
								// shows as "0712-345-678". A number shorter than 7 characters, which
								// the split cannot take, is shown as it comes.
								item.put("phone", phone.length() < 7 ? phone : phone.substring(0, 4) + "-"
										+ phone.substring(4, 7) + "-"
										+ phone.substring(7));
								item.put("location", location);
								item.put("lat", lat);
								item.put("long", longitude);
								item.put("city", city);
								item.put("locale", locale);
								// "yes" stores the checkmark drawable's id, which SimpleAdapter
								// shows in check_image; anything else stores "", which the click
								// handler reads as no products.
								if (product.equals("yes")) {
									item.put("product", R.drawable.checkmark2);
								} else {
									item.put("product", "");
								}
								// Private sellers are not counted in localeList and are not part
								// of the list returned to onPostExecute.
								private_sellerList.add(item);
							}
							else
							{
								 phone = childJSONObject
										.getString("phone");
								 name = childJSONObject.getString("name");
								 location = childJSONObject.getString("location");
								 lat = childJSONObject
										.getString("lat");
								 longitude = childJSONObject
										.getString("long");
								 product = childJSONObject
										.getString("product");
								 city = childJSONObject.getString("city");
								 locale = childJSONObject.getString("locale");
								// A non-private seller whose name contains "Patadeal" is skipped
								// before it is counted, so it is neither shown nor included in
								// localeList.
								if (name.contains("Patadeal")) {
									continue;
								}
								
								// creating new HashMap
								Map<String, Object> item = new HashMap<String, Object>();

								item.put("name", name);
								// Other sellers' phones are split 4-3-3-rest, so "255712345678"
								// shows as "2557-123-456-78". A number shorter than 10 characters is
								// shown as it comes. Every use of "phone" strips the dashes again
								// before dialling.
								item.put("phone", phone.length() < 10 ? phone : phone.substring(0, 4) + "-"
										+ phone.substring(4, 7) + "-"
										+ phone.substring(7, 10) + "-"
										+ phone.substring(10));
								
								item.put("location", location);
								item.put("lat", lat);
								item.put("long", longitude);
								item.put("city", city);
								item.put("locale", locale);
								// Counts sellers per locale: the first seller in locale "A" stores
								// 1, a second stores 2, and so on.
								if(!localeList.containsKey(locale))
								{
									localeList.put(locale, 1);
								}
								else
								{
									Integer current=localeList.get(locale);
									localeList.remove(locale);
									localeList.put(locale, current+1);
								}
								if (product.equals("yes")) {
									item.put("product", R.drawable.checkmark2);
								} else {
									item.put("product", "");
								}
								
								sellerList.add(item);
							}
						}
						// The task adds to the existing sellerList instead of replacing it, so
						// onPostExecute receives the same list object the fragment holds.
						return sellerList;
					} else {
						return sellerList;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return sellerList;
				}
			}
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(ArrayList<Map<String, Object>> numList) {
			// numList is sellerList, so a response with only private or skipped sellers also
			// counts as empty here.
			if(numList.isEmpty())
			{
				// Displaying result message
				Toast.makeText(
						context,
						context.getString(R.string.sorry_no_vendors_found_please_check_again_later),
						Toast.LENGTH_LONG).show();
				// As below, the listener is only called while the fragment is still attached.
				if (getActivity() != null) {
					mListener.onSellerListLoaded("0",localeList);
				}
			}
			else
			{
				// Keys used in Hashmap
				String[] from = { "name", "phone", "product" };

				// Ids of views in seller_list layout
				int[] to = { R.id.seller_name, R.id.seller_phone,
						R.id.check_image };

				// Instantiating an adapter to store each items
				adapter = new SimpleAdapter(context, numList, R.layout.seller_list,
						from, to);

				// The reported size is the number of non-private rows shown, for example "3" for
				// three sellers.
				lv.setAdapter(adapter);

				if (getActivity() != null) {
					mListener.onSellerListLoaded(String.valueOf(numList.size()),localeList);
				}
			}
			// dismiss the dialog after getting all seller information
			pDialog.dismiss();
		}

	}

	private class PhoneCallListener extends PhoneStateListener {
		/**
		 * Set on OFFHOOK and cleared after the relaunch, so each call relaunches the app at most
		 * once.
		 */
		private boolean isPhoneCalling = false;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
				// off hook means a phone call is in progress
				isPhoneCalling = true;
			}
			// IDLE is only acted on after OFFHOOK has been seen. This skips the IDLE state the
			// listener gets as soon as it is registered, so the app is relaunched only when a call
			// ends. It uses context, since the fragment may be detached by the time the call ends.
			if (state == TelephonyManager.CALL_STATE_IDLE && isPhoneCalling) {
				Intent i = context
						.getPackageManager().getLaunchIntentForPackage(
								context.getPackageName());
				// CLEAR_TOP closes activities above an existing instance of the launch activity
				// instead of stacking a new one on them.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);
				isPhoneCalling = false;
				// The call this listener waited for has ended, so it stops listening.
				((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this, PhoneStateListener.LISTEN_NONE);
			}
		}
	}

}
