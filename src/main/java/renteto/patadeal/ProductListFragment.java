/*
 * Shows a searchable list of product names fetched from the server, each mapped to its category,
 * and what a tap does depends on the hosting activity's "caller" intent extra. A buyer gets the
 * product fetch at once. A seller path first runs RetrieveCategoriesAsync with this fragment, and
 * retrieveProducts is the entry that starts the fetch from a success flag. RetrieveProducts fills
 * the shared prodList map and the products array in the background, then binds them to the
 * ListView and wires the search box to the adapter's filter. Tapping a row either offers buyer
 * actions for the product's category or shows a seller the parent category.
 */
package renteto.patadeal;

import android.annotation.SuppressLint;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListFragment extends Fragment {

	private ListView lv;
	EditText inputSearch;
	ArrayAdapter<String> adapter;
	/**
	 * Product names in prodList's insertion order, used as the adapter's backing array; it stays
	 * null until a fetch returns success 1, and onPostExecute binds nothing while it is null.
	 */
	String [] products;
	private ProgressDialog pDialog;
	String caller;
	ArrayList<HashMap<String, String>> productList;

	final String TAG_SUCCESS = "success";
	final String TAG_MESSAGE = "message";

	// url to fetch prod name & category
	final String GETPRODNAMECATEGORY_URL = AppConfiguration.getBaseURL() + "getprodnamecategory.php";
	/**
	 * Maps product name to category, kept in server order so products lines up with it; a repeated
	 * name keeps only its last category, and repeated fetches add to this same map.
	 */
	LinkedHashMap <String,String> prodList = new LinkedHashMap <String,String> ();
	/**
	 * Maps a sub-category to its parent category for the seller toast; every category in prodList
	 * must be a key here before a seller taps a row, since the lookup is upper-cased directly.
	 */
	HashMap <String,String> categories = new HashMap <String,String> ();
	/**
	 * Lets the click listener's inner dialog handler reach the fragment to call startActivity.
	 */
	final ProductListFragment context = this;

	public ProductListFragment() {

	}

	/**
	 * Re-applies the saved language after a configuration change, so a rotation does not fall back
	 * to the system locale.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(!getLanguageShared().equals("")){
            setLocale(getLanguageShared());
        }
    }

    /**
     * Reads LANGUAGE from the "patadeal" preferences and falls back to "en" when unset or empty;
     * it needs an attached activity.
     */
    public String getLanguageShared(){
        SharedPreferences shared = getActivity().getSharedPreferences("patadeal", Context.MODE_PRIVATE);
        String language =(shared.getString("LANGUAGE", ""));
        if(language.isEmpty())
            language = "en";
        return language;
    }

	/**
	 * Sets the JVM default locale and updates the base context's resources, so later getString
	 * calls resolve in that language.
	 */
	public void setLocale(String language)
	{
	    Locale locale = new Locale(language); 
	    Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
		getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
	}

	/**
	 * Treats any reported active network as a connection, without checking its state.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		} else
			return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_product_list, container, false);
		// The "caller" extra chooses the mode and must be present, because equals is called on it
		// here and in the click listener.
		caller = getActivity().getIntent().getStringExtra("caller");

		if(isNetworkConnected()){
			if(caller.equals("seller")){
				RetrieveCategoriesAsync retcats = new RetrieveCategoriesAsync();

				retcats.execute("selleritemslist",getLanguageShared(),this);
			}else{
				new RetrieveProducts().execute();
			}		
		}else{
			// Offline, only this dialog is shown; no task runs and the list stays empty.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.no_internet_connection))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

		// These views are set before any task's onPostExecute can run, since that runs on the UI
		// thread after onCreateView returns, and it uses both.
		lv = (ListView) rootView.findViewById(R.id.list_view);
		inputSearch = (EditText) rootView.findViewById(R.id.inputSearch);

		// Listview on item click listener
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressLint("DefaultLocale")
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position,
					long id) {

				// getting values from selected ListItem
				final String value = (String) adapter.getItemAtPosition(position);

				// The row text is the product name, so it is the key into prodList for the
				// category.
				if(caller.equals("buyer")){
					// Index 0 messages every seller of the product's category, index 1 opens the
					// seller list for this product and category.
					final CharSequence[] items = {getString(R.string.send_message_to_all_sellers),getString(R.string.view_a_list_of_all_sellers)};

					AlertDialog.Builder builderopt = new AlertDialog.Builder(getActivity());
					builderopt.setTitle(getString(R.string.category_) + prodList.get(value));
					builderopt.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if(item == 0){
								Intent intent = new Intent(getActivity(), ContactActivity.class);
								intent.putExtra("Category", prodList.get(value));
								startActivity(intent);
							}else if(item == 1){
								// Starting single contact information activity
								Intent in = new Intent(getActivity(), SellerListMenuActivity.class);
								in.putExtra("product", value);
								in.putExtra("category", prodList.get(value));
								context.startActivity(in);
							}
						}
					});

					AlertDialog alertopt = builderopt.create();
					alertopt.show();
				}else if(caller.equals("seller")){
					// Two lookups: the product's category from prodList, then that category's
					// parent from categories.
					String sub_cat = prodList.get(value);
					Toast.makeText(getActivity(), getString(R.string.this_can_be_grouped_under_) + categories.get(sub_cat).toUpperCase() + "\n   --->   " + sub_cat, Toast.LENGTH_LONG).show();
				}
			}
		});
		return rootView;
	}

	/**
	 * true starts the product fetch, false shows a failure toast instead.
	 */
	public void retrieveProducts(Boolean response){

		if(response){
			new RetrieveProducts().execute();
		}else
			Toast.makeText(getActivity(), getString(R.string.failed_to_retrieve_product_list_please_try_again), Toast.LENGTH_SHORT).show();
	}


	// Loads product names with their categories
	class RetrieveProducts extends AsyncTask<String, String, HashMap<String, String>>{

		/**
		 * The dialog is kept in the shared pDialog field so onPostExecute can dismiss it.
		 */
		protected void onPreExecute() {
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getString(R.string.retrieving_products));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * POSTs the saved language; on success 1 each "posts" entry adds a product-to-category
		 * pair, and every path returns the same prodList field, so on failure products keeps its
		 * earlier value.
		 */
		@Override
		protected HashMap<String, String> doInBackground(String... args) {

			JSONObject json = null;
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("lang", getLanguageShared()));
			try {
				JSONParser jsonParser = new JSONParser();
				json = jsonParser.makeHttpRequest(GETPRODNAMECATEGORY_URL, "POST", params);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (json == null) {
				return prodList;
			}else{
				try {
					int success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						// products found
						JSONArray jsonreceivers = json.getJSONArray("posts");

						for (int i=0;i<jsonreceivers.length();i++){

							JSONObject childJSONObject = jsonreceivers.getJSONObject(i);

							String prod_name = childJSONObject.getString("product");
							String category = childJSONObject.getString("category");
							prodList.put(prod_name, category);
						}

						// toArray fills the sized array in map order; posts A, B, C give {A, B,
						// C}.
						products = new String[prodList.size()];
						products = prodList.keySet().toArray(products);
						return prodList;
					} else {
						// no products found	
						return prodList;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return prodList;
		}

		/**
		 * The parameter is the same map as the field; nothing is bound when the fragment is
		 * detached or products is null, and a success with no posts closes the activity.
		 */
		@Override
		protected void onPostExecute(HashMap<String, String> prodList) {
			FragmentActivity act = getActivity();
			if(products!= null && act != null){
				/** Updating listview */
				if(prodList.isEmpty()){
					Toast.makeText(getActivity(), getString(R.string.sorry_no_products_found_please_check_again_later), Toast.LENGTH_LONG).show();
					getActivity().finish();
				}else{
					adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item, R.id.product_name, products);
					lv.setAdapter(adapter);

					inputSearch.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence cs, int start, int before, int count) {
							// When user changed the Text
							adapter.getFilter().filter(cs);  
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {

						}

						@Override
						public void afterTextChanged(Editable s) {
						}
					});
				}
			}
			// Dismissed in every branch, including the detached and empty ones.
			pDialog.dismiss();
			
		}
	}
}
