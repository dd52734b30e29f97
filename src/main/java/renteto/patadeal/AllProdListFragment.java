/*
 * Shows a searchable list of products for the buyer's city and category, fetched from a web
 * service, and reports how many products each vendor has to the host activity. onCreateView either
 * filters the activity's sellerListOrig down to one vendor named in the arguments, or starts
 * RetrieveAllProducts. That task's onPostExecute fills details, counts vendors and starts
 * ImageLoadAllTask, which attaches pictures one product at a time. Tapping a row offers seller
 * info or adding to favourites; the latter stores the id in prod_fave before AddFavoriteProduct
 * sends it. The host activity must implement onProdListLoad and be a ViewAllProductsActivity,
 * whose cur_task holds the running image task.
 */
package renteto.patadeal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllProdListFragment extends Fragment {
	/**
	 * Keys of the reply objects: success is 1 when the request worked, and message carries the
	 * server's text.
	 */
	final String TAG_SUCCESS = "success";
	final String TAG_MESSAGE = "message";
	/**
	 * Endpoint URLs are formed once per instance by appending a script name to the configured base
	 * URL.
	 */
	final String GETCITYPRODS_URL = AppConfiguration.getBaseURL()
			+ "getcityprods.php";
	final String GETPRODIMAGES_URL = AppConfiguration.getBaseURL()
			+ "getprodimages.php";
	final String ADDFAVE_URL = AppConfiguration.getBaseURL() + "addfaveprods.php";
	EditText inputSearch;
	ListView lv;
	/**
	 * Backs adapter; onCreateView replaces it with a new list, and rows are added only in
	 * onPostExecute or by the vendor filter.
	 */
	ArrayList<ProductDetails> details;
	/**
	 * Number of listed products per vendor name; for example, rows from vendors A, B, A give {A=2,
	 * B=1}, and bvc orders vendors by these counts.
	 */
	HashMap<String, Integer> vendorList = new HashMap<String, Integer>();
	/**
	 * Shared by RetrieveAllProducts and AddFavoriteProduct; each task's onPreExecute replaces it
	 * with a new dialog.
	 */
	ProgressDialog pDialog;
	/**
	 * Id of the product picked for favouriting, set before AddFavoriteProduct runs and read on its
	 * background thread.
	 */
	String prod_fave;
	ValueComparator bvc;
	Context context;
	onProdListLoad mListener;
	CustomProductAdapter adapter;
	/**
	 * Holds the last bitmap decoded by ImageLoadAllTask; each product also keeps its own reference
	 * through setImage.
	 */
	private Bitmap image;
	/**
	 * Implemented by the host activity; receives the product count as a string and the vendor
	 * counts ordered largest first.
	 */
	public interface onProdListLoad {
		public void onProdListLoaded(String size, TreeMap<String, Integer> vendors);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// getLanguageShared falls back to "en" and never returns an empty string, so the saved
		// language is reapplied on every configuration change.
		if (getLanguageShared().equals("") == false) {
			setLocale(getLanguageShared());
		}

	}

	/**
	 * Reads the saved language code from the shared preferences file, defaulting to "en" when none
	 * is stored.
	 */
	public String getLanguageShared() {
		SharedPreferences shared;
		String language = "";
		shared = getActivity().getSharedPreferences("patadeal",
				Context.MODE_PRIVATE);
		language = (shared.getString("LANGUAGE", ""));
		if (language.isEmpty()) {
			language = "en";
		}
		return language;
	}

	/**
	 * Sets the default locale and updates the activity's base-context resources, so later string
	 * lookups use the chosen language.
	 */
	public void setLocale(String language) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getActivity().getBaseContext().getResources()
				.updateConfiguration(config,
						getActivity().getBaseContext().getResources()
								.getDisplayMetrics());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception

		try {
			// The cast checks that the host implements onProdListLoad;
			// RetrieveAllProducts.onPostExecute reports its results through mListener.
			mListener = (onProdListLoad) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnArticleSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();

		View rootView = inflater.inflate(R.layout.activity_view_products, container,
				false);
		lv = (ListView) rootView.findViewById(R.id.list_prod_view);
		// A fresh list and cleared vendor counts on each view creation keep rows from an earlier
		// view out of the new one.
		details = new ArrayList<ProductDetails>();
		vendorList.clear();
		
			adapter = new CustomProductAdapter(details, getActivity());
			bvc = new ValueComparator(vendorList);

			lv.setAdapter(adapter);
			Bundle bundle = this.getArguments();
			String select_vendor = "";
			if(bundle!=null){
				select_vendor = bundle.getString("select_vendor");
			}
		
		   if (!(select_vendor.isEmpty())) {
			   // With a vendor in the arguments no request is made: the rows are copied from the
			   // activity's sellerListOrig, every row of another vendor is removed, and a new
			   // adapter is set on the copy.
			   details = new ArrayList<ProductDetails>(((ViewAllProductsActivity) getActivity()).sellerListOrig);
			   for(ProductDetails seller : ((ViewAllProductsActivity) getActivity()).sellerListOrig){
				   if(!(seller.vendor).equals(select_vendor)){
					   details.remove(seller);
				   }
			   }
			   
			   adapter = new CustomProductAdapter(details, getActivity()); 
			   lv.setAdapter(adapter);
		   }else{
			// Without an active network only a notice dialog is shown, and the list stays empty.
			if (isNetworkConnected()) {
					new RetrieveAllProducts().execute();
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
				builder.setMessage(this.getString(R.string.no_internet_connection))
				       .setCancelable(false)
				       .setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				           }
				       });
				AlertDialog alert = builder.create();
				
				alert.show();
			}
		}

		inputSearch = (EditText) rootView.findViewById(R.id.inputSearchProd);
		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
				// When user changed the Text
				adapter.getFilter().filter(cs.toString());

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			// Both callbacks filter on each edit; afterTextChanged runs last with the text
			// lowercased in the default locale, so its filter request is the final one.
			@Override
			public void afterTextChanged(Editable s) {
				String text = inputSearch.getText().toString()
						.toLowerCase(Locale.getDefault());
				adapter.getFilter().filter(text);

			}

		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v,
					int position, long id) {
				final CharSequence[] items = {
						getString(R.string.seller_info),getString(R.string.add_to_favorites) };

				AlertDialog.Builder builderopt = new AlertDialog.Builder(
						getActivity());
				builderopt.setTitle(getString(R.string.make_your_selection));
				builderopt.setItems(items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// Any running image task of the activity is cancelled before
								// either choice, so images stop loading once a row is acted on.
								if (((ViewAllProductsActivity) getActivity()).cur_task != null) {
									((ViewAllProductsActivity) getActivity()).cur_task
											.cancel(true);
								}
								// Index 0 is seller info and index 1 is add to favourites,
								// matching the order of items.
								if (item == 0) {
									// Shop Info
									Intent i = new Intent(context , TabSearchProductShops.class);
									i.putExtra("caller","buyer");
									// The row is read from the adapter, so position refers to the
									// filtered list currently shown.
									i.putExtra("vendor", ((ProductDetails) (adapter
											.getItem(position))).vendor);
									startActivity(i);
								} else if (item == 1) {
									// add to favorite
									if (isNetworkConnected()) {
										// The product id goes into prod_fave before the task
										// starts, because AddFavoriteProduct takes no arguments.
										prod_fave = String
												.valueOf(((ProductDetails) (adapter
														.getItem(position)))
														.getId());
										new AddFavoriteProduct().execute();
									}else{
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
							}
						});
				AlertDialog alertopt = builderopt.create();
				alertopt.show();

			}

		});
		return rootView;

	}
	
	/**
	 * Reads the buyer's city from preferences; an unset value yields an empty string, which is
	 * sent as is.
	 */
	public String getBuyerCity() {
		SharedPreferences shared;
		String city = "";
		shared = getActivity().getSharedPreferences("patadeal",
				Context.MODE_PRIVATE);
		city = (shared.getString("BUYER_CITY", ""));
		if (city.isEmpty()) {
			city = "";
		}
		return city;
	}
	
	/**
	 * Loads each product's picture in turn on a background thread after the list is shown;
	 * RetrieveAllProducts starts it and stores it in the activity's cur_task, so a row tap can
	 * cancel it.
	 */
	class ImageLoadAllTask extends AsyncTask<String, String, String> {
		
		
		@Override
		protected String doInBackground(String... args) {

			JSONObject json = null;

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			for(final ProductDetails d: details){
				// Each request carries this product's id alone, and a failed one leaves no reply.
				json = null;
				params.clear();
				params.add(new BasicNameValuePair("id", d.getId()));
				try {
					JSONParser jsonParser = new JSONParser();

					json = jsonParser.makeHttpRequest(GETPRODIMAGES_URL, "POST",
							params);
					// Cancellation is checked after each request, so a cancelled task stops before
					// decoding and before moving on to the next product.
					if(isCancelled()){
						return null;
					}

				} catch (Exception e) {
					if(isCancelled()){
						return null;
					}
					e.printStackTrace();
				}
				// A missing reply ends the whole loop, so every product after it keeps no image.
				if (json == null) {
					return getString(R.string.request_failed_couldn_t_load_product_image_please_check_your_internet_connection_and_try_again);
				} else {
					try {

						int success = json.getInt(TAG_SUCCESS);

						if (success == 1) {
							String img = json.getString("image");
							// Only a string longer than one character is decoded; a shorter one
							// leaves the product without an image.
							if(img.length()>1){
								byte[] decodedString = Base64.decode(img, Base64.DEFAULT);
								image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
								d.setImage(image);
								
								// doInBackground runs off the UI thread, so the adapter refresh is
								// posted to the list view's thread.
								lv.post(new Runnable() {
									@Override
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
	
	/**
	 * Fetches the products for the buyer's city, the activity's category and the buyer's phone,
	 * counts products per vendor, and hands the list to the adapter.
	 */
	class RetrieveAllProducts extends AsyncTask<String, String, String> {
		Bitmap b;
		// Rows read in the background; onPostExecute hands them to details on the UI thread.
		ArrayList<ProductDetails> rows = new ArrayList<ProductDetails>();
		/**
		 * Set only when no reply arrived, so onPostExecute shows the returned error text instead
		 * of the no-products notice.
		 */
		boolean failed;
		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getString(R.string.retrieving_products));
			pDialog.setIndeterminate(false);
			// The user cannot dismiss the dialog; every path of onPostExecute dismisses it.
			pDialog.setCancelable(false);
			pDialog.show();

		}

		@Override
		protected String doInBackground(String... param) {

			JSONObject json = null;

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String category = (getActivity().getIntent()
					.getStringExtra("category"));

			params.add(new BasicNameValuePair("city", getBuyerCity()));
			params.add(new BasicNameValuePair("category", category));
			params.add(new BasicNameValuePair("phone",
					getBuyerPhoneShared()));
			try {
				JSONParser jsonParser = new JSONParser();

				json = jsonParser.makeHttpRequest(GETCITYPRODS_URL, "POST",
						params);

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (json == null) {
				failed = true;
				return getString(R.string.request_failed_please_check_your_internet_connection_and_try_again);
			} else {
				try {
					int success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						JSONArray jsonreceivers = json.getJSONArray("posts");
						for (int i = 0; i < jsonreceivers.length(); i++) {
							JSONObject childJSONObject = jsonreceivers
									.getJSONObject(i);

							String name = childJSONObject.getString("name");
							// Rows whose vendor name contains the fixed marker string are skipped
							// and counted for no vendor.
							if (name.contains("Patadeal") == false) {
								ProductDetails Detail = new ProductDetails();
								Detail.vendor = name;
								Detail.setTitle(childJSONObject
										.getString("title"));
								Detail.setDesc(childJSONObject.getString("desc"));
								Detail.setPrice(childJSONObject
										.getString("price"));
								Detail.setAvail(childJSONObject
										.getString("avail"));
								Detail.setId(childJSONObject.getString("id"));
								Detail.setUnit(childJSONObject
										.getString("unit"));
								Detail.currency = childJSONObject
										.getString("currency");
								rows.add(Detail);

								// Counts products per vendor: the first row of a name stores 1,
								// and each later row adds 1.
								if (!vendorList.containsKey(name)) {
									vendorList.put(name, 1);
								} else {
									Integer current = vendorList.get(name);
									vendorList.remove(name);
									vendorList.put(name, current + 1);
								}

							}
						}

						// The server message is returned even on success; null is returned only
						// after a JSON error.
						return json.getString(TAG_MESSAGE);
					} else {
						// failed
						return json.getString(TAG_MESSAGE);

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Rows are added here on the UI thread, and the adapter is refreshed before deciding
			// what to show.
			details.addAll(rows);
			adapter.notifyDataSetChanged();
			// Trace: no reply gives failed true and the error text; a JSON error gives null and
			// the no-products notice; success other than 1, or only skipped rows, leaves details
			// empty and also gives the notice. Each of these reports a count of "0" with an empty
			// vendor map.
			if (details.isEmpty() || result == null) {
				Toast.makeText(getActivity(),
						failed ? result : getString(R.string.no_products_avaialable_at_this_time),
						Toast.LENGTH_LONG).show();
				pDialog.dismiss();
				mListener.onProdListLoaded("0", new TreeMap<String, Integer>());
			} else if (result != null) {
				Toast.makeText(getActivity(),getString(R.string.please_click_product),
						Toast.LENGTH_SHORT).show();

				if (!details.isEmpty()) {
					adapter.notifyDataSetChanged();
					lv.setVisibility(View.VISIBLE);
					pDialog.dismiss();
					((ViewAllProductsActivity) getActivity()).cur_task = new ImageLoadAllTask().execute();
					
					// The TreeMap orders vendor names by their counts in vendorList, largest
					// first; for example, {A=2, B=1} yields A then B.
					TreeMap<String, Integer> sorted_vendor = new TreeMap<String, Integer>(
							bvc);
					sorted_vendor.putAll(vendorList);
					mListener.onProdListLoaded(
							String.valueOf(details.size()),sorted_vendor);

				} else {
					pDialog.dismiss();
				}
			}

		}
	}

	/**
	 * Treats any active network as connected; a null NetworkInfo means none.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		} else
			return true;
	}
	
	/**
	 * Reads the buyer's phone from preferences, empty when unset; it identifies the buyer in
	 * product and favourite requests.
	 */
	public String getBuyerPhoneShared() {
		SharedPreferences shared;
		String phone = "";
		shared = getActivity().getSharedPreferences("patadeal",
				Context.MODE_PRIVATE);
		phone = (shared.getString("BUYER_PHONE", ""));
		if (phone.isEmpty()) {
			phone = "";
		}
		return phone;
	}
	
	/**
	 * Sends the buyer's phone and prod_fave to the add-favourites script; the result is true only
	 * when success is 1, false when there is no reply or another code.
	 */
	class AddFavoriteProduct extends AsyncTask<String, Boolean, Boolean> {
		List<String> receivers = new ArrayList<String>();

		@Override
		protected Boolean doInBackground(String... args) {

			JSONObject json = null;

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("phone", getBuyerPhoneShared()));
			params.add(new BasicNameValuePair("prod_id", prod_fave));

			try {
				JSONParser jsonParser = new JSONParser();
				json = jsonParser.makeHttpRequest(ADDFAVE_URL, "POST", params);

			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (json == null) {

				return false;
			} else {
				int success;
				try {
					success = json.getInt(TAG_SUCCESS);

					if (success == 1) {
						return true;
					} else {
						return false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Only a true result shows a message; false or null just close the dialog.
			pDialog.dismiss();
			// success is null when the response could not be parsed
			if (Boolean.TRUE.equals(success)) {
				Toast.makeText(getActivity(),
						getString(R.string.product_added_to_favorites),
						Toast.LENGTH_SHORT).show();

			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getString(R.string.adding));
			pDialog.setIndeterminate(false);
			// Unlike the product load, this dialog can be cancelled by the user.
			pDialog.setCancelable(true);
			pDialog.show();

		}
	}
	
	/**
	 * Orders vendor names by their counts in base, higher counts first.
	 */
	class ValueComparator implements Comparator<String> {

		Map<String, Integer> base;

		public ValueComparator(Map<String, Integer> base) {
			this.base = base;
		}

		// Note: this comparator imposes orderings that are inconsistent with
		// equals.
		public int compare(String a, String b) {
			// Counts are looked up in the map at each comparison; for example, counts 2 and 1 give
			// -1, placing the vendor with 2 first, and equal counts also give -1.
			if (base.get(a) >= base.get(b)) {
				return -1;
			} else {
				return 1;
			} // returning 0 would merge keys
		}
	}

}
