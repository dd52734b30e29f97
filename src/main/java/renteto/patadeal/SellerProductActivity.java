/*
 * Lets a vendor add a product. On start it posts the stored language to a web service, which
 * returns products with a related-names group and a localized category, and it fills a category
 * spinner and two autocomplete fields from them. Picking or typing a known product preselects its
 * category and prefills related names. The submit button checks the fields and passes the product,
 * category, related names and the caller's phone to ProductDetailsActivity. When that returns, the
 * list is reloaded, or the screen closes if it was opened with the "menu" extra; each load
 * replaces the shared maps and arrays that the listeners and callProdDetails read.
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
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellerProductActivity extends Activity {
	
    private Spinner catspinner;
    private ProgressDialog pDialog;
    
    /**
     * Raw text of the product and related-names fields, copied by the submit button just before
     * callProdDetails reads them.
     */
    String prod;
    String relatedProd;
    private MultiAutoCompleteTextView multiautocompleteProduct;
    private AutoCompleteTextView autocompleteProduct;
    /**
     * Product names in prodList key order, feeding both autocomplete adapters; set only by a
     * successful load.
     */
    String[] products;

    /**
     * Maps each category label shown in the spinner (the service's cat_lang) to the service's
     * category value, which is what callProdDetails forwards; only the first value seen for a
     * label is kept.
     */
    Map<String, String> translation = new LinkedHashMap<String, String>();
    
    final String TAG_SUCCESS = "success";
    final String TAG_MESSAGE = "message";
    
    final String GETPRODGROUPS_URL = AppConfiguration.getBaseURL()+"getproductsgroup.php";
    static final String SET_URL = "http://vendor-service.example/webservice/setvendorprod.php";
    /**
     * Product name to its displayed category label. The case-insensitive comparator also makes
     * lookups ignore case, so typing "samsung s5" finds an entry stored as "Samsung S5", and names
     * differing only in case share one key.
     */
    TreeMap<String, String>  prodList = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER); // sorts in alphabetical order
    TreeMap<String, String> prodGroup = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER); // <Product, CollectionOfRelatedProducts>
    /**
     * Distinct category labels; after a load, index 0 holds the "choose category" prompt, so
     * spinner position 0 means no category chosen.
     */
    LinkedList<String> categories = new LinkedList<String>(); // Keep track of categories
    
    final Context context = this;
    
    /**
     * Reapplies the language saved in preferences, so resources keep it rather than the locale
     * carried by the new configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getLanguageShared().equals(""))
        	return;
        setLocale(getLanguageShared());
    }     
    
    /**
     * Sets both the default Locale and the base context's resource configuration, so later
     * getString calls use lang; the new Configuration carries only the locale.
     */
    public void setLocale(String lang) {      
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
    
    /**
     * Reads "LANGUAGE" from the private "patadeal" preferences, falling back to "en" when unset or
     * empty, so the result is never empty.
     */
    public String getLanguageShared() {
    	SharedPreferences settings = getSharedPreferences("patadeal", Context.MODE_PRIVATE);
    	String ln = settings.getString("LANGUAGE", "");
    	if (ln.isEmpty())
    		ln="en"; // If sharedPreference hasn't been set
    	return ln;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.seller_product, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_help:
			// The help screen gets a worked text of three sample products, each with its category
			// and related names, in the "message" extra.
			Intent intent = new Intent(context, HelpActivity.class);
			String message = getString(R.string.product_type) + "Samsung S5"+"\n"
					+ getString(R.string.category_) + getString(R.string.mobile_phones) + "\n"
					+ getString(R.string.related_product) + "Android Phones, Simu za mkononi, Samsung phones" +"\n"+"\n"
					+ getString(R.string.product_type) + "Africafe Coffee"+"\n"
					+ getString(R.string.category_) + getString(R.string.snacks) + "\n"
					+ getString(R.string.related_product) + "Coffee, Kahawa, Africafe, Hot Beverages" +"\n"+"\n"
					+ getString(R.string.product_type) + "Gold Ring"+"\n"
					+ getString(R.string.category_) + getString(R.string.jewelry) + "\n"
					+ getString(R.string.related_product) + "Pete, Ring, Pete ya dhahabu" +"\n"+"\n";
			
			intent.putExtra("message", message);
			startActivity(intent);
			break;
		}
		// Returns true for every item, including ones the switch does not handle.
		return true;
	}
	
	/**
	 * Gives null for a label the last load did not return, such as the prompt at spinner position
	 * 0.
	 */
	private String getTranslation(String cat) {
		return translation.get(cat);
	}
	
	/**
	 * Needs prod and relatedProd set by the submit button. A known product's own category
	 * (case-insensitive lookup) wins over the spinner; e.g. "africafe coffee" stored under the
	 * "Snacks" label sends the translation of "Snacks" whatever the spinner shows, while an
	 * unknown name uses the spinner's label.
	 */
	private void callProdDetails(){
		Intent intent = getIntent();
		Intent prod_intent = new Intent(context,
				ProductDetailsActivity.class);
		prod_intent.putExtra("caller", "add");

		prod_intent.putExtra("phone", intent.getStringExtra("phone")); 
		prod_intent.putExtra("product", prod.trim());
		String cat = prodList.get(prod.trim());
		if (cat != null) { // Known product, use its category
			prod_intent.putExtra("category", getTranslation(cat));
		}
		else // New product, use chosen category
		{
			prod_intent.putExtra("category", getTranslation(catspinner.getSelectedItem().toString()));
		}
		prod_intent.putExtra("related", relatedProd.trim());
		// Clears the inputs before launching, so the screen is blank on return; the values are
		// already in the intent.
		autocompleteProduct.setText("");
		multiautocompleteProduct.setText("");
		catspinner.setSelection(0);
		// The request code and the result are not checked in onActivityResult; any return triggers
		// its logic.
		startActivityForResult(prod_intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent intent = getIntent();
		if (intent.getBooleanExtra("menu", false)) { /**< Called from menu, return to caller */
			// Reports RESULT_OK whatever ProductDetailsActivity returned.
			setResult(Activity.RESULT_OK);
			finish();
		}
		else /**< Normal flow, reload products */
			new RetrieveVendorProducts().execute();
	}
	
	/** Checks for network connection and returns true if one is present. Otherwise false */
	   private boolean isNetworkConnected(){
	    // getActiveNetworkInfo returns null when no default network is active, the only case
	    // treated as offline here.
	    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = connManager.getActiveNetworkInfo();
	    if (ni == null){
	        // There are no active networks.
	        return false;
	    } else
	        return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_product);
	
	    // Views are bound before the task starts because onPostExecute sets their adapters.
	    catspinner = (Spinner) findViewById(R.id.spinnerCategory);  
	    
	    autocompleteProduct = (AutoCompleteTextView) findViewById(R.id.autoCompleteProduct);
	    multiautocompleteProduct = (MultiAutoCompleteTextView) findViewById(R.id.multiAutoCompleteTextViewRelatedProd);
  	   //ensures connection exists
 	   if (isNetworkConnected())
 	     new RetrieveVendorProducts().execute();
 	   else
		{
	    	 // Offline start only shows a notice; nothing retries the load, and the submit button
	    	 // checks the network again on each press.
	    	 AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(getString(R.string.no_internet_connection))
					.setCancelable(false)
			.setPositiveButton(getString(R.string.ok),
		      new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		// Checks run in order (network, product name, category, related names) and the first
		// failing one stops the submit.
		final Button sellerProdButton = (Button) findViewById(R.id.buttonSubmitProduct);
		sellerProdButton.setOnClickListener(new View.OnClickListener() { 	
        	public void onClick(View v) {
        		if (!isNetworkConnected())
        		{
        			AlertDialog.Builder builder = new AlertDialog.Builder(context);
    				builder.setMessage(getString(R.string.no_internet_connection))
    						.setCancelable(false)
    				.setPositiveButton(getString(R.string.ok),
    			      new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int id) {
    						}
    				});
    				AlertDialog alert = builder.create();
    				alert.show();		        		}
        		else
        		{
        			prod = autocompleteProduct.getText().toString();
        			// Position 0 is the prompt the loader inserts, so 0 means no category chosen;
        			// for a known product the focus listener has usually set it already.
        			int cat_id = catspinner.getSelectedItemPosition();
        			relatedProd = multiautocompleteProduct.getText().toString();
    			
    				//make sure product name is not empty	
    				if (prod.equals("") || prod.isEmpty())
    		    		autocompleteProduct.setError(getString(R.string.please_enter_a_product));
    	    		else if (cat_id==0)
        	    			Toast.makeText(SellerProductActivity.this, getString(R.string.please_choose_a_category), Toast.LENGTH_LONG).show();
        			else if (relatedProd.length() == 0) //not provided
        			{
        				// Empty related names: Yes closes the dialog so the vendor can type some,
        				// No continues with an empty related string.
        				AlertDialog.Builder builder = new AlertDialog.Builder(context);
        				String msg = getString(R.string.do_you_want_to_enter_any_related_product_names_it_will_increase_the_chances_of_customers_finding_your_product);
    					builder.setMessage(msg)
    							.setCancelable(false)
    					.setPositiveButton(getString(R.string.yes),
    				      new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int id) {
    								dialog.cancel(); //Let vendor enter related products
    							}
    					});
    					builder.setNegativeButton(getString(R.string.no),
    			    	      new DialogInterface.OnClickListener() {
    								public void onClick(DialogInterface dialog, int id) {
    									callProdDetails(); //without related products
    								}
    					});
    					AlertDialog alert = builder.create();
    					alert.show();
        		    }
    	    		else   //all fields provided
    	    			callProdDetails();
        		}
        	}
        });
	}

/**
	  * Background Async Task that retrieves products and their categories
	  **/
	 class RetrieveVendorProducts extends AsyncTask<String, String, TreeMap<String, String>> 
	 {
		/**
		 * Keys read from each element of the "posts" array returned by the service.
		 */
		static final String TAG_PRODUCT = "product";
		static final String TAG_CATEGORY = "category";
		static final String TAG_GROUP = "group";
		static final String TAG_CAT_LANG = "cat_lang";


		/**
			* Before starting background thread Show Progress Dialog
			* */
		@Override
		protected void onPreExecute() {
			// A non-cancelable dialog blocks the screen until onPostExecute dismisses it.
			pDialog = new ProgressDialog(SellerProductActivity.this);
			pDialog.setMessage(getString(R.string.retrieving_products));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			
		}

		/**
			* getting All products from url
			* */
		protected TreeMap<String, String> doInBackground(String... args) {
			  // building Parameters
			  List<NameValuePair> params = new ArrayList<NameValuePair>();
			  // The service receives the stored language, so the cat_lang labels come back in it.
			  params.add(new BasicNameValuePair("lang", getLanguageShared()));
			  JSONObject json = null;
				
		        // getting JSON string from web service
		        try {
		            JSONParser jsonParser = new JSONParser();
		            json = jsonParser.makeHttpRequest(GETPRODGROUPS_URL, "POST", params);
		        } catch (Exception e)
		        {
		        	e.printStackTrace();
		        }
		                    
                // A failed request returns the current prodList unchanged: empty on the first
                // load, which makes onPostExecute close the screen, or the previous data on a
                // reload.
                if (json == null)
                	return prodList;	                    
		        // read the JSON response
		        try {
		            // Any success value other than 1 also falls through to return the current map;
		            // a missing key throws JSONException, caught below.
		            if (json.getInt("success")==1)
		            {
		            	// New collections take the place of the current ones, so the spinner's adapter,
		            	// built on the old list, never sees it change from this thread
		            	prodList = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		            	prodGroup = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		            	categories = new LinkedList<String>();
		            	translation = new LinkedHashMap<String, String>();
		            	JSONArray jsonreceivers = json.getJSONArray("posts");
		               	for (int i = 0; i < jsonreceivers.length(); i++) {                                

		                    JSONObject childJSONObject = jsonreceivers.getJSONObject(i);
		                    String prod_name = childJSONObject.getString(TAG_PRODUCT);
		                    String category = childJSONObject.getString(TAG_CATEGORY);
		                    String group = childJSONObject.getString(TAG_GROUP);
		                    String cat_lang = childJSONObject.getString(TAG_CAT_LANG);

		                    // A later row with the same product name, ignoring case, overwrites
		                    // the earlier one in both maps.
		                    prodList.put(prod_name, cat_lang);
		                    prodGroup.put(prod_name, group);
		                    
		                    // Linear scan of the list; the first row for each label fixes its
		                    // translation.
		                    if (!categories.contains(cat_lang)) {
		                    	categories.add(cat_lang);
		                    	translation.put(cat_lang, category);
		                    }
		                }
		               	
		               	// Sorted in case-sensitive String order, unlike the maps; the prompt is
		               	// added after sorting so it stays at index 0, e.g. "Snacks", "Jewelry"
		               	// becomes prompt, "Jewelry", "Snacks".
		               	Collections.sort(categories);
		               	categories.addFirst(getString(R.string.choose_category));
		               	
		               	// Filled from the key set, so suggestions follow the map's
		               	// case-insensitive order.
		               	products = new String[prodList.size()];
		                products = prodList.keySet().toArray(products);
		 
		        		return prodList;
		            } 
		        } catch (JSONException e) {
			       e.printStackTrace();
		        }
		return prodList;
	}

		/**
			* After completing background task Dismiss the progress dialog
			* **/
		protected void onPostExecute(final TreeMap<String, String> prodList) {
			
			// finish() does not return from this method, so the dialog is still dismissed at the
			// end.
			if (prodList.isEmpty()) {
				Toast.makeText(SellerProductActivity.this, getString(R.string.sorry_no_products_found_please_check_again_later), Toast.LENGTH_LONG).show(); 
				finish();
			}
			else
			{
                // The spinner adapter wraps the categories list itself, so spinner positions equal
                // list indexes.
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_spinner_item, categories);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                catspinner.setAdapter(dataAdapter);	
                catspinner.setFocusable(true);
                catspinner.setFocusableInTouchMode(true);


        		ArrayAdapter<String> adapter = new ArrayAdapter<String>
        		(context, android.R.layout.select_dialog_item,products);
        		
                
                // Suggestions appear after one typed character.
                autocompleteProduct.setThreshold(1);
                autocompleteProduct.setAdapter(adapter);
                autocompleteProduct.setTextColor(Color.BLACK);
                
                ArrayAdapter<String> multiadapter = new ArrayAdapter<String>
        		(context, android.R.layout.select_dialog_item,products);
                
                multiautocompleteProduct.setThreshold(1);
                multiautocompleteProduct.setAdapter(multiadapter);
                multiautocompleteProduct.setTextColor(Color.BLACK);
                // The comma tokenizer completes each comma-separated name on its own, so several
                // related names can be entered.
                multiautocompleteProduct.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

                // The listeners capture this load's prodList parameter but read the prodGroup and
                // categories fields at event time.
                autocompleteProduct.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus) 
                        {
                            String val = autocompleteProduct.getText().toString().trim();
                            String cat = prodList.get(val);
                            String group = prodGroup.get(val);
                            // indexOf gives the label's spinner position since the adapter wraps
                            // the same list.
                            if (cat != null)
                                catspinner.setSelection(categories.indexOf(cat));
                            else if (val.length() == 0)
                            	autocompleteProduct.setError(getString(R.string.please_enter_a_product_name));
                            else
                            	Toast.makeText(SellerProductActivity.this, getString(R.string.this_is_a_new_product_please_select_a_category), Toast.LENGTH_LONG).show();
                            
                            // Groups of one character or none are skipped; the trailing comma
                            // starts a new token, and setText replaces anything already typed.
                            if (group != null && group.length()>1)
                            	multiautocompleteProduct.setText(group+",");
                        }
                    }
                });
                
                // Same lookup as the focus handler, run when a suggestion is chosen; a chosen
                // suggestion is a key of prodList, so the category branch normally applies.
                autocompleteProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int pos,
                            long id) {
                        String prod = (String) parent.getItemAtPosition(pos);
                        String cat = prodList.get(prod);
                        String group = prodGroup.get(prod);
                        if (cat != null)
                            catspinner.setSelection(categories.indexOf(cat));
                        else if (prod.length() == 0)
                        	autocompleteProduct.setError(getString(R.string.please_enter_a_product_name));
                        else
                        	Toast.makeText(SellerProductActivity.this, getString(R.string.this_is_a_new_product_please_select_a_category), Toast.LENGTH_LONG).show();
                        
        	            if (group != null && group.length()>1)
        	            	multiautocompleteProduct.setText(group+",");
                    }
                });
			}
			
			// Runs on both branches, closing the dialog from onPreExecute.
			pDialog.dismiss();
			
	
		}

			
	}
}
