/*
 * Lists products recently added in the buyer's city, filters them from a search box, then loads
 * each product's image in the background. onCreateView binds an empty details list to a
 * CustomProductAdapter and starts RetrieveAllProducts, which posts the city and collects rows off
 * the UI thread. Its onPostExecute appends them to details and, when any exist, starts
 * ImageLoadAllTask, storing it in the host ViewAllProductsActivity's cur_task. That task requests
 * one image per product and sets it on the shared ProductDetails objects, refreshing the adapter
 * through the UI thread. Tapping a row cancels cur_task, then opens the seller's shops or runs
 * AddFavoriteProduct with the chosen id.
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

public class RecentProductsFragment extends Fragment {

	/**
	 * Adapter's backing list, changed only on the UI thread in onPostExecute; the image task walks
	 * a copy of it.
	 */
	ArrayList<ProductDetails> details;

	ListView lv; 
	CustomProductAdapter adapter;
	ProgressDialog pDialog;
	/**
	 * Holds the most recently decoded bitmap; each image is also stored on its own ProductDetails.
	 */
	private Bitmap image;
	EditText inputSearch;
	Context context;
	/**
	 * Id of the product picked for favorites, set just before AddFavoriteProduct runs and read in
	 * its background step.
	 */
	String prod_fave;

	final String TAG_SUCCESS = "success";
	final String TAG_MESSAGE = "message";

	// url to get products list
	final String GETRECENTPRODS_URL = AppConfiguration.getBaseURL() + "getrecentprods.php";
	final String GETPRODIMAGES_URL = AppConfiguration.getBaseURL() + "getprodimages.php";
	// url to add Favs
	final String ADDFAVE_URL = AppConfiguration.getBaseURL() + "addfaveprods.php";

	public RecentProductsFragment() {
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(!getLanguageShared().equals("")){
            setLocale(getLanguageShared());
        }
    }

    public String getLanguageShared(){
        SharedPreferences shared = getActivity().getSharedPreferences("patadeal", Context.MODE_PRIVATE);
        String language =(shared.getString("LANGUAGE", ""));
        if(language.isEmpty())
            language = "en";
        return language;
    }

	public void setLocale(String language)
	{
	    Locale locale = new Locale(language); 
	    Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
		getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context = getActivity();

		View rootView = inflater.inflate(R.layout.activity_view_products, container, false);

		lv =(ListView) rootView.findViewById(R.id.list_prod_view);

		// The adapter is bound to an empty list before the fetch, so later rows appear on
		// notifyDataSetChanged.
		details = new ArrayList<ProductDetails>();
		adapter = new CustomProductAdapter(details, getActivity());
		lv.setAdapter(adapter);

		if(isNetworkConnected()){
			new RetrieveAllProducts().execute();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(getString(R.string.no_internet_connection))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

		inputSearch = (EditText)rootView. findViewById(R.id.inputSearchProd);
		// Each edit filters twice: raw text in onTextChanged, then lower-cased text in
		// afterTextChanged, which is issued last.
		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
				adapter.getFilter().filter(cs.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Locale.getDefault reflects the language set by setLocale once that has run.
				String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
				adapter.getFilter().filter(text);
			}
		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

				final CharSequence[] items = {getString(R.string.seller_info),getString(R.string.add_to_favorites)};

				AlertDialog.Builder builderopt = new AlertDialog.Builder(getActivity());
				builderopt.setTitle(getString(R.string.make_your_selection));
				builderopt.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						
						// The host must be a ViewAllProductsActivity; cancelling the image task
						// first stops it at its next isCancelled check before the chosen action
						// runs.
						if(((ViewAllProductsActivity)getActivity()).cur_task != null){
							((ViewAllProductsActivity)getActivity()).cur_task.cancel(true);
						}
						
						if(item == 0){
							Intent intent = new Intent(context,TabSearchProductShops.class);
							intent.putExtra("caller", "buyer");
							// The item is read from the adapter, not details, because position
							// refers to the adapter's possibly filtered rows.
							intent.putExtra("vendor",((ProductDetails) adapter.getItem(position)).vendor);
							startActivity(intent);

						}else if(item == 1){

							if(isNetworkConnected()){
								prod_fave = String.valueOf(((ProductDetails) adapter.getItem(position)).getId());
								new AddFavoriteProduct().execute();
							}else{
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setMessage(getString(R.string.no_internet_connection))
								.setCancelable(false)
								.setPositiveButton(getString(R.string.ok),
										new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int id) {}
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
	 * Returns the saved buyer city, or an empty string when unset; it is sent as the city
	 * parameter.
	 */
	public String getBuyerCity(){
		SharedPreferences shared = getActivity().getSharedPreferences("patadeal", Context.MODE_PRIVATE);
		String city =(shared.getString("BUYER_CITY", ""));
		if(city.isEmpty())
			city = "";
		return city;
	}

	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		} else
			return true;
	}
	/**
	 * Returns the saved buyer phone, or an empty string, sent with each favorite request.
	 */
	public String getBuyerPhoneShared(){
		SharedPreferences shared = getActivity().getSharedPreferences("patadeal", Context.MODE_PRIVATE);
		String phone =(shared.getString("BUYER_PHONE", ""));
		if(phone.isEmpty())
			phone = "";
		return phone;
	}

	/**
	 * Background Async Task to Load Product image by making HTTP Request
	 * */

	class ImageLoadAllTask extends AsyncTask<String, String, String> {

		/**
		 * getting image from url
		 * */

		protected String doInBackground(String... args) {
			JSONObject json = null;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Iterates a copy so the loop is unaffected if details changes on the UI thread
			// meanwhile.
			ArrayList<ProductDetails> details_copy = new ArrayList<ProductDetails>(details);

			for(final ProductDetails d : details_copy){
				// Each request carries this product's id alone, and a failed one leaves no reply.
				json = null;
				params.clear();
				params.add(new BasicNameValuePair("id", d.getId()));

				try {

					JSONParser jsonParser = new JSONParser();
					json = jsonParser.makeHttpRequest(GETPRODIMAGES_URL, "POST", params);

					// Checked after each request so a cancel(true) stops before the reply is used;
					// an interrupted request can also land in the catch, which checks again.
					if(isCancelled()){return null;}

				} catch (Exception e) {
					if(isCancelled()){return null;}
					e.printStackTrace();
				}

				if (json == null) {
					// The first product without a reply ends the whole loop, so later products get
					// no image.
					return getString(R.string.request_failed_couldn_t_load_product_image_please_check_your_internet_connection_and_try_again);
				}else{
					try {
						int success = json.getInt(TAG_SUCCESS);
						if (success == 1) {
							// products image found

							String	img = json.getString("image");

							// Values of length 0 or 1 are skipped, leaving that product without an
							// image.
							if(img.length()>1){
								byte[] decodedString = Base64.decode(img, Base64.DEFAULT);
								image = BitmapFactory.decodeByteArray(decodedString, 0,
										decodedString.length);

								d.setImage(image);
								// The bitmap is set on the shared row object from this background
								// thread, but the adapter refresh is posted to the UI thread,
								// where adapter calls belong.
								lv.post(new Runnable() {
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
	 * Background Async Task to Load all product by making HTTP Request
	 * */
	class RetrieveAllProducts extends AsyncTask<String, String, String> {

		Bitmap b;
		// Rows read in the background; onPostExecute hands them to details on the UI thread.
		ArrayList<ProductDetails> rows = new ArrayList<ProductDetails>();
		/**
		 * True only when no JSON reply came back; it picks which toast text onPostExecute shows.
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
		 * getting All products from url
		 * */
		protected String doInBackground(String... param) {


			// Building Parameters
			JSONObject json = null;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("city", getBuyerCity()));

			try {
				JSONParser jsonParser = new JSONParser();
				json = jsonParser.makeHttpRequest(GETRECENTPRODS_URL, "POST", params);

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (json == null) {
				failed = true;
				return getString(R.string.request_failed_please_check_your_internet_connection_and_try_again);
			}else{
				try {
					int success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						// products found
						JSONArray jsonreceivers = json.getJSONArray("posts");
						for (int i=0;i<jsonreceivers.length();i++){

							JSONObject childJSONObject = jsonreceivers.getJSONObject(i);
							String name = childJSONObject.getString("name");

							// skip products listed under the app's own name
							if(!name.contains("Patadeal")){

								ProductDetails Detail = new ProductDetails();

								Detail.setTitle(childJSONObject.getString("title"));
								Detail.vendor = name;
								Detail.setDesc(childJSONObject.getString("desc"));
								Detail.setPrice(childJSONObject.getString("price"));
								Detail.setAvail(childJSONObject.getString("avail"));
								Detail.setId(childJSONObject.getString("id"));
								Detail.setUnit(childJSONObject.getString("unit"));
								Detail.currency = childJSONObject.getString("currency");
								rows.add(Detail);
							}

						}
						// Both success paths return the server message; a non-null result is what
						// onPostExecute treats as a successful reply.
						return json.getString(TAG_MESSAGE);
					} else {

						// no prods found 

						return json.getString(TAG_MESSAGE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// A JSON parse error lands here, and null is handled in onPostExecute like an empty
			// result.
			return null;			
		}

		/**
		 * After completing background task
		 * **/
		protected void onPostExecute(String result) {

			// Rows are added on the UI thread; on failure rows is empty and details is unchanged.
			details.addAll(rows);
			adapter.notifyDataSetChanged();
			// null or an empty result both give the same toast, and a failed request its own message.
			if(details.isEmpty()||result == null){
				// With failed set, result is the request-failed text; a success whose rows were
				// all skipped shows the no-products-this-week text.
				Toast.makeText(getActivity(), failed ? result : getString(R.string.sorry_no_products_added_within_the_last_week), Toast.LENGTH_LONG).show();
				pDialog.dismiss();
			}else {
				// Prods found
				if(result != null){
					Toast.makeText(getActivity(), getString(R.string.please_click_product), Toast.LENGTH_SHORT).show();

					if(!details.isEmpty()){

						adapter.notifyDataSetChanged();
						lv.setVisibility(View.VISIBLE);
						pDialog.dismiss();
						((ViewAllProductsActivity)getActivity()).cur_task = new ImageLoadAllTask().execute();						

					}else{
						pDialog.dismiss();
					}


				}
			}
		}
	}

	/**
	 * Adds prod_fave to the buyer's favorites on the server and reports it with a toast.
	 */
	class AddFavoriteProduct  extends AsyncTask<String, Boolean, Boolean> {

		List<String> receivers = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getString(R.string.added));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... args) {


			JSONObject json = null;
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The buyer is identified by the saved phone number and the product by the id set from
			// the tapped row.
			params.add(new BasicNameValuePair("phone", getBuyerPhoneShared()));	
			params.add(new BasicNameValuePair("prod_id", prod_fave));


			try {
				JSONParser jsonParser = new JSONParser();
				json = jsonParser.makeHttpRequest(ADDFAVE_URL, "POST", params);


			} catch (Exception e) {
				e.printStackTrace();
			}

			if (json == null) {
				return false;
			}else{
				try {
					int success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						return true;
					} else {
						return false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reached only after a JSON parse error; the null result shows no toast.
			return null;
		}


		@Override
		protected void onPostExecute(Boolean success) {		

			pDialog.dismiss();
			// Only an explicit true shows the confirmation; false and null are silent.
			if(success != null && success)
				Toast.makeText(getActivity(),R.string.product_added_to_favorites, Toast.LENGTH_SHORT).show();

		}
	}
}
