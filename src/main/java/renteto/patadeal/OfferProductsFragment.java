/*
 * Lists the products that currently carry offers for the buyer's saved city and phone, with a
 * search filter and a per-item menu that opens the seller's shop view. onCreateView builds an
 * empty details list bound to CustomProductAdapter and, if a network is active, starts
 * RetrieveAllProducts. That task fetches the offers in the background, moves them into details on
 * the UI thread, and then starts ImageLoadAllTask. ImageLoadAllTask fetches each product's image
 * in turn and refreshes the list as images arrive. It is stored in the host
 * ViewAllProductsActivity's cur_task so that choosing a menu item can cancel it, and the fragment
 * casts its activity to that type.
 */
package renteto.patadeal;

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
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferProductsFragment extends Fragment {

	Context context;
	/**
	 * Holds the bitmap most recently decoded by ImageLoadAllTask; each product keeps its own
	 * bitmap through setImage.
	 */
	private Bitmap image;
	EditText inputSearch;

	ProgressDialog pDialog;
	CustomProductAdapter adapter;
	/**
	 * The adapter's backing list, filled in RetrieveAllProducts.onPostExecute on the UI thread;
	 * ImageLoadAllTask reads only a copy of it.
	 */
	ArrayList<ProductDetails> details;
	String prod_fave;
	ListView lv;

	final String TAG_SUCCESS = "success";
	final String TAG_MESSAGE = "message";
	final String GETOFFERPRODS_URL = AppConfiguration.getBaseURL()
			+ "getofferprods.php";
	final String GETPRODIMAGES_URL = AppConfiguration.getBaseURL()
			+ "getprodimages.php";

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// getLanguageShared falls back to en, so the empty check never skips and a language is
		// reapplied after every configuration change.
		if (!getLanguageShared().equals(""))
			setLocale(getLanguageShared());
	}

	public String getLanguageShared() {
		SharedPreferences settings = getActivity().getSharedPreferences(
				"patadeal", Context.MODE_PRIVATE);
		String lang = settings.getString("LANGUAGE", "");
		if (lang.isEmpty()) {
			lang = "en";
		}

		return lang;
	}

	public void setLocale(String lang) {

		Locale myLocale = new Locale(lang);
		Locale.setDefault(myLocale);
		android.content.res.Configuration config = new android.content.res.Configuration();
		config.locale = myLocale;
		getActivity().getBaseContext().getResources()
				.updateConfiguration(config,
						getActivity().getBaseContext().getResources()
								.getDisplayMetrics());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Kept for the dialog and for the intent built in the item-click listener.
		context = getActivity();
		View rootView = inflater.inflate(R.layout.activity_view_products,
				container, false);
		lv = (ListView) rootView.findViewById(R.id.list_prod_view);

		details = new ArrayList<ProductDetails>();
		adapter = new CustomProductAdapter(details, getActivity());

		lv.setAdapter(adapter);

		// Without a network the list stays empty and only an alert is shown; the load is not
		// retried from here.
		if (isNetworkConnected())
			new RetrieveAllProducts().execute();
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(getString(R.string.no_internet_connection))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
										final int id) {

								}
							});
			final AlertDialog alert = builder.create();
			alert.show();

		}
		inputSearch = (EditText) rootView.findViewById(R.id.inputSearchProd);

		/**
		 * Enabling Search Filter
		 * */
		inputSearch.addTextChangedListener(new TextWatcher() {

			// Both this callback and afterTextChanged filter on each edit, and the later call,
			// with the lowercased text, is the last one to reach the filter.
			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
				// When user changed the Text
				OfferProductsFragment.this.adapter.getFilter().filter(
						cs.toString());
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = inputSearch.getText().toString()
						.toLowerCase(Locale.getDefault());
				OfferProductsFragment.this.adapter.getFilter().filter(text);
			}
		});

		lv.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position,
					long id) {

				final CharSequence[] items = { getString(R.string.seller_info)};
				AlertDialog.Builder builderopt = new AlertDialog.Builder(
						getActivity());
				builderopt.setTitle(getString(R.string.make_your_selection));
				builderopt.setItems(items,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int item) {
								// The running image task is cancelled for any item chosen, so its
								// loop stops at its next cancellation check before the new screen
								// opens.
								if (((ViewAllProductsActivity)getActivity()).cur_task != null)
									((ViewAllProductsActivity)getActivity()).cur_task.cancel(true); 

								if (item == 0) {

									Intent i = new Intent(
											OfferProductsFragment.this.context,
											TabSearchProductShops.class);
									i.putExtra("caller", "buyer");
									// The vendor passed on is the name field the server returned
									// for this row, which was copied into ProductDetails.vendor.
									i.putExtra("vendor", ((ProductDetails)OfferProductsFragment.this.adapter.getItem(position)).vendor);

									  startActivity(i);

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
	 * Returns the saved buyer city, or an empty string when none is stored; RetrieveAllProducts
	 * sends it as the city parameter.
	 */
	public String getBuyerCity() {

		SharedPreferences settings = getActivity().getSharedPreferences(
				"patadeal", Context.MODE_PRIVATE);
		String city = settings.getString("BUYER_CITY", "");

		if (city.isEmpty()) {
			city = "";
		}

		return city;
	}

	/**
	 * Only checks that some network is active; RetrieveAllProducts still handles a null reply.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			// There are no active networks.
			return false;
		} else
			return true;
	}

	/**
	 * Returns the saved buyer phone, or an empty string when none is stored; it is sent with the
	 * city when offers are requested.
	 */
	public String getBuyerPhoneShared() {

		SharedPreferences settings = getActivity().getSharedPreferences(
				"patadeal", Context.MODE_PRIVATE);
		String phone = settings.getString("BUYER_PHONE", "");

		if (phone.isEmpty()) {
			phone = "";
		}

		return phone;
	}

	/**
	 * Started from onCreateView. It shows a non-cancelable progress dialog, reads the offer list
	 * off the UI thread into rows, and leaves it to onPostExecute to publish them and start image
	 * loading.
	 */
	class RetrieveAllProducts extends AsyncTask<String, String, String> {

		Bitmap b;
		// Rows read in the background; onPostExecute hands them to details on the UI thread.
		ArrayList<ProductDetails> rows = new ArrayList<ProductDetails>();
		/**
		 * Set only when no JSON came back, so onPostExecute can tell a network failure from a
		 * reply with no usable offers.
		 */
		boolean failed;

		@Override
		protected void onPreExecute() {

			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getString(R.string.retrieving_products));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);

			pDialog.show();

		}

		/**
		 * Returns the server's message for any parsed reply, the failure text when json is null,
		 * and null if a field is missing. Only a success of 1 fills rows.
		 */
		@Override
		protected String doInBackground(String... param) {
			JSONObject json = null;
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("city", getBuyerCity()));
			params.add(new BasicNameValuePair("phone", getBuyerPhoneShared()));
			
			// getting JSON string from URL
			try {
				JSONParser jsonParser = new JSONParser();
				json = jsonParser.makeHttpRequest(GETOFFERPRODS_URL, "POST",
						params);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (json == null) {
				failed = true;
				return getString(R.string.request_failed_please_check_your_internet_connection_and_try_again);
			} else {
				try {
					Integer success = json.getInt(TAG_SUCCESS);

					if (success == 1) {
						// products found
						// Getting Array of Products
						JSONArray prods = json.getJSONArray("posts");

						// looping through All Products
						for (int i = 0; i < prods.length(); i++) {
							JSONObject c = prods.getJSONObject(i);

							String name = c.getString("name");

							// Products of the app's own account are skipped
							if (!(name.contains("Patadeal"))) {
								// Storing each json item in variable
								ProductDetails Detail = new ProductDetails();

								String ProdName = c.getString("title");

								Detail.setTitle(ProdName);
								Detail.vendor = name;
								Detail.setDesc(c.getString("desc"));
								Detail.setPrice(c.getString("price"));
								Detail.setAvail(c.getString("avail"));
								Detail.setId(c.getString("id"));
								Detail.setUnit(c.getString("unit"));
								Detail.currency = c.getString("currency");
								Detail.offer = c.getString("offer");
								
								// Items are collected off the UI thread and reach details, with
								// the adapter's notice, in onPostExecute.
								rows.add(Detail);
							}
						}
						return json.getString(TAG_MESSAGE);
					} else {

						return json.getString(TAG_MESSAGE);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			return null;

		}

		/**
		 * For example, a reply with success 0 leaves rows empty and failed false, so the no-offers
		 * text is shown. A JSON error yields null and also shows that text, while a null reply
		 * shows the failure text. Otherwise the list is shown and images start loading.
		 */
		protected void onPostExecute(String result) {
			OfferProductsFragment.this.details.addAll(rows);
			adapter.notifyDataSetChanged();
			// A request failure with no items shows its failure text instead of the no-offers
			// toast.
			if (OfferProductsFragment.this.details.isEmpty()
					|| result == null) {
				Toast.makeText(getActivity(),
						failed ? result : getString(R.string.no_offers_avaialable_at_this_time),
						Toast.LENGTH_LONG).show();
				pDialog.dismiss();

			} else {
				if (result != null) {
					Toast.makeText(getActivity(),
							getString(R.string.please_click_offer),
							Toast.LENGTH_SHORT).show();

					if (!OfferProductsFragment.this.details.isEmpty()) {
						adapter.notifyDataSetChanged();
						lv.setVisibility(View.VISIBLE);
						pDialog.dismiss();
					    // Images start only after the list is visible and the dialog is dismissed.
					    // The task is registered with the host activity so that an item selection
					    // can cancel it.
					    AsyncTask<String, String, String> cur_task = new ImageLoadAllTask().execute();
					    ((ViewAllProductsActivity)getActivity()).cur_task = cur_task;
					} else {
						pDialog.dismiss();

					}
				}

			}

		}

	}

	/**
	 * Fetches images one product at a time for a snapshot of details and attaches each image to
	 * its ProductDetails, refreshing the adapter after each one.
	 */
	class ImageLoadAllTask extends AsyncTask<String, String, String> {

		

		@Override
		protected String doInBackground(String... args) {
			JSONObject json = null;
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The copy lets details change on the UI thread while this loop runs, without a
			// ConcurrentModificationException from iterating the shared list.
			ArrayList<ProductDetails> details_copy = new ArrayList<ProductDetails> (OfferProductsFragment.this.details);
			
			for (ProductDetails d:details_copy) {
				// Each request carries this product's id alone, and a failed one leaves no reply.
				json = null;
				params.clear();
				params.add(new BasicNameValuePair("id", d.getId()));
 
				// getting JSON string from URL
				try {
					JSONParser jsonParser = new JSONParser();
					json = jsonParser
							.makeHttpRequest(GETPRODIMAGES_URL, "POST", params);
					 // Checked after the request returns or throws, so a cancel through cur_task
					 // ends the loop before the next product is requested.
					 if (isCancelled()) { return null; } 
				} catch (Exception e) {
					if (isCancelled()) { return null; } 
					e.printStackTrace();
				}

				
				if (json == null) {
					// The first product with no reply ends the loop, and the products after it get
					// no image; the returned text is not shown because this task defines no
					// onPostExecute.
					return getString(R.string.request_failed_couldn_t_load_product_image_please_check_your_internet_connection_and_try_again);
				} else {
					try {
						int success = json.getInt(TAG_SUCCESS);

						if (success == 1) {
							
							String img = json.getString("image");
							// An image string of length 0 or 1 counts as no image, so setImage is
							// not called for that product.
							if (img.length() > 1) {
				        		byte[] decodedString = Base64.decode(img, Base64.DEFAULT);
				        		// decodeByteArray returns null when the bytes are not a decodable
				        		// image, and in that case null is set on the product.
				        		image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				      
				  				d.setImage(image);
				  				// The adapter must be refreshed on the UI thread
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
}
