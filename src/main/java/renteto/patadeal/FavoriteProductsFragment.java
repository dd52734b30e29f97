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
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the buyer's favorite products from the server. The list can be filtered by typed text, and
 * tapping a row offers seller info or removal from favorites.
 */
public class FavoriteProductsFragment extends Fragment{
	Context context;

	ProgressDialog pDialog;
    ListView lv;
    EditText inputSearch;
    ArrayList<ProductDetails> details;
	CustomProductAdapter adapter;
	private Bitmap image;
	// JSON Node names
    final String TAG_SUCCESS = "success";
    final String TAG_MESSAGE = "message";
    /**
     * Id of the product being removed. It is set on the UI thread just before
     * DeleteFavoriteProduct starts, and that task reads it in doInBackground.
     */
    String prod_fave;
    /** The row taken out for that removal, and its index in details. */
    ProductDetails fave_removed;
    int fave_index;
    
    //url to get the favorite products list
    final String GETFAVEPRODS_URL = AppConfiguration.getBaseURL()+"getfaveprods.php";
    //url to get a product image
    final String GETPRODIMAGES_URL = AppConfiguration.getBaseURL()+"getprodimages.php";
    final String DELFAVEPRODS_URL = AppConfiguration.getBaseURL()+"delfaveprods.php";
    
    
    //*****************************************************************************************************
    //************************************* CHANGE LANGUAGE ON THE FLY ************************************
    //*****************************************************************************************************
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    String language = getLanguageShared();
	    
	    // getLanguageShared falls back to "en", so a locale is applied on every configuration
	    // change.
	    if(!language.equals("")){
	    	setLocale(language);
	    }
	}
	
	public String getLanguageShared() {
        SharedPreferences languageshared = getActivity().getSharedPreferences("patadeal", Context.MODE_PRIVATE); 
        String language = languageshared.getString("LANGUAGE", "");
        //if no language has been set by default set it to English
        if(language.isEmpty()){
        	language = "en";
        }
    	
        return language;
    }
	
	/**
	 * Changes the process-wide default locale as well as the base context resources. Later
	 * getString calls and the Locale.getDefault() lower-casing in the search box follow the saved
	 * language.
	 */
	public void setLocale(String lang) {
    	Locale myLocale = new Locale(lang);
    	Locale.setDefault(myLocale);
    	android.content.res.Configuration config = new android.content.res.Configuration();
    	config.locale = myLocale;
    	getActivity().getBaseContext().getResources().updateConfiguration(config,
    	getActivity().getBaseContext().getResources().getDisplayMetrics());
    }
    
    
    //*****************************************************************************************************
  	//****************************************** CREATE VIEW PAGE *****************************************
  	//*****************************************************************************************************
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View rootView = inflater.inflate(R.layout.activity_view_products, container, false);
		
		// Get listview
		lv = (ListView) rootView.findViewById(R.id.list_prod_view);
		// details is handed to the adapter. It changes only on the UI thread, each change followed
		// by notifyDataSetChanged.
		details = new ArrayList<ProductDetails>();
		adapter = new CustomProductAdapter(details, getActivity());
    	
    	lv.setAdapter(adapter);
    	
    	
    	// Products are requested only when an active network exists. Otherwise the alert's OK
    	// button has an empty handler and just closes the dialog.
    	if(isNetworkConnected()){
        	//Retrieving favorite products in background thread
	        new RetrieveAllProducts().execute();
    	}else{
	    	//Display error message for no internet connection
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
    	//Filter products from the list according to buyer input
    	inputSearch = (EditText) rootView.findViewById(R.id.inputSearchProd);
    	// Both callbacks filter. afterTextChanged runs after onTextChanged for the same edit, so
    	// the lower-cased query is the last one sent to the filter.
    	inputSearch.addTextChangedListener(new TextWatcher() {
             
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // When user changed the Text
                FavoriteProductsFragment.this.adapter.getFilter().filter(cs.toString());  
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
    	
    	//When user clicks a particular product, a dialog with seller info and delete options is shown
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		// position is relative to the adapter's current, possibly filtered, view. Rows are
    		// looked up through adapter.getItem rather than by index into details.
    		@Override
    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    			// Preparing dialog box
		       
		        CharSequence[] items = { getString(R.string.seller_info), getString(R.string.delete_from_favorites) };
		        AlertDialog.Builder builderopt = new AlertDialog.Builder(getActivity());
		        builderopt.setTitle(getString(R.string.make_your_selection));
		        builderopt.setItems(items, new DialogInterface.OnClickListener() {
		            // Do something with the selection
		        	@Override
		        	public void onClick(DialogInterface dialog, int item) {
		        		// Indices match the order of items: 0 is seller info, 1 is delete.
		        		if(item == 0){
		        			Intent intent = new Intent(context, TabSearchProductShops.class);
			    			intent.putExtra("caller", "buyer");
			    			intent.putExtra("vendor", ((ProductDetails) adapter.getItem(position)).vendor);
			    			startActivity(intent);
		        		}else if(item == 1){
		        			if(isNetworkConnected()){
		        	        	//DELETE FAVORITE PRODUCT IN BACKGROUND THREAD
		        	        	prod_fave = String.valueOf(((ProductDetails) adapter.getItem(position)).getId());
		        	        	// The row is removed by object, since position may not match its
		        	        	// index in details. It is taken out before the server answers, and
		        	        	// put back at its index if the delete fails.
		        	        	fave_removed = (ProductDetails) adapter.getItem(position);
		        	        	fave_index = details.indexOf(fave_removed);
		        	        	details.remove(adapter.getItem(position));
		        	        	adapter.notifyDataSetChanged();
		        				new DeleteFavoriteProduct().execute();
		        	    	}else{
		        		    	//Display error message for no internet connection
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
    
    
    //***************************************GET BUYER CITY SHARED*******************************************
    public String getBuyerCity() {
        SharedPreferences cityshared = getActivity().getSharedPreferences("patadeal", Context.MODE_PRIVATE); 
        String city = cityshared.getString("BUYER_CITY", "");
        if(city.isEmpty()){
        	city = "";
        }
		return city;
    }
    
    //****************************************CHECK IF NETWORK IS CONNECTED*********************************
    private boolean isNetworkConnected() {
    	  ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    	  NetworkInfo ni = cm.getActiveNetworkInfo();
    	  if (ni == null) {
    	       // There are no active networks.
    	       return false;
    	  } else
    	       return true;
    }
    
    //***************************************GET BUYER PHONE SHARED*******************************************
	public String getBuyerPhoneShared() {
        SharedPreferences phoneshared = getActivity().getSharedPreferences("patadeal", Context.MODE_PRIVATE); 
        String Phone = phoneshared.getString("BUYER_PHONE", "");
        if(Phone.isEmpty()){
        	Phone = "";
        }
		return Phone;
    }
    
    //****************************************************************************************************
  	//********************* BACKGROUND ASYNC TASK TO LOAD ALL PRODUCTS BY CALLING URL **********************
  	//****************************************************************************************************

	class RetrieveAllProducts extends AsyncTask<String, String, String> {
       
        /**
         * Posts the buyer's saved phone and fills details from the "posts" array. It returns the
         * server message, a failure text, or null when the JSON cannot be read.
         */
        Bitmap b;
        // Rows read in the background; onPostExecute hands them to details on the UI thread.
        ArrayList<ProductDetails> rows = new ArrayList<ProductDetails>();
        boolean failed;

        /**
         * Before starting background thread
         * Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            //Display progress bar
            pDialog = new ProgressDialog(FavoriteProductsFragment.this.getActivity());
            pDialog.setMessage(getString(R.string.retrieving_products));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }
       
        //This function runs in the background thread and gets all favorite products
        @Override
        protected String doInBackground(String... param) {
        	// Building Parameters
        	JSONObject json = null;
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
        	params.add(new BasicNameValuePair("phone", getBuyerPhoneShared()));
        	
        	try {
            	// getting JSON string from URL
            	JSONParser jsonParser = new JSONParser();
            	// Any exception leaves json null, so it is reported the same way as a missing
            	// response.
            	json = jsonParser.makeHttpRequest(GETFAVEPRODS_URL, "POST", params);
            } catch (Exception e) { 
                e.printStackTrace();
            }
            
            //Checking json is null
            if(json == null){
            	// This text reaches onPostExecute with details empty, and the user sees it in place
            	// of the "no products" toast.
            	failed = true;
            	String message = getString(R.string.request_failed_please_check_your_internet_connection_and_try_again);
            	return message;
            }else{
    			try {
    				// A missing "success" or "message" key throws JSONException and the task
    				// returns null.
    				int success = json.getInt(TAG_SUCCESS);
    				
    				if (success == 1) {
    					JSONArray jsonreceivers = json.getJSONArray("posts");
        				//looping through JSON array items
        				for (int i = 0; i < jsonreceivers.length(); i++) {
        					//get each product
        				    JSONObject childJSONObject = jsonreceivers.getJSONObject(i);
        				    
        					//adding product details to details
        				    ProductDetails Detail = new ProductDetails();
        					// Every key is required. A missing one aborts the loop with
        					// JSONException, and rows read before it still reach details.
        					Detail.setTitle(childJSONObject.getString("title"));
        					Detail.vendor = childJSONObject.getString("name");
        					Detail.setDesc(childJSONObject.getString("desc"));
        					Detail.setPrice(childJSONObject.getString("price"));
        					Detail.setAvail(childJSONObject.getString("avail"));
        					Detail.setId(childJSONObject.getString("id"));
        					Detail.setUnit(childJSONObject.getString("unit"));
        					Detail.currency = childJSONObject.getString("currency");
        					rows.add(Detail);
        				}
        				return json.getString(TAG_MESSAGE);
    				}else{//success = 0
    					//get failed message
    					String message = json.getString(TAG_MESSAGE);
    					return message;
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
            }
			return null;
        }
       
        //After completing background task
        //calls function to load current image in the background
        @Override
        protected void onPostExecute(String result) {
        	details.addAll(rows);
        	adapter.notifyDataSetChanged();
        	//If products were not received
        	if(details.isEmpty() || result == null){
        		Toast.makeText(FavoriteProductsFragment.this.getActivity(), failed ? result : getString(R.string.no_products_avaialable_at_this_time), Toast.LENGTH_LONG).show();
            	pDialog.dismiss();
        	}else{
        		if (result != null){
        			Toast.makeText(FavoriteProductsFragment.this.getActivity(), getString(R.string.please_click_product), Toast.LENGTH_SHORT).show();
        			if (!details.isEmpty()){
        				adapter.notifyDataSetChanged();
        				lv.setVisibility(View.VISIBLE);
        				
        				// The dialog closes before the images start loading, so products appear
        				// first and their images fill in afterwards.
        				pDialog.dismiss();
        				//Load all product images after running main thread
        				new ImageLoadAllTask().execute();
        			}else{//if details is empty
        				pDialog.dismiss();
        			}
        		}
        	}
        }
    }
	
	
	
	
	/************ Sort String array using temp map**************************************/
	
    class ValueComparator implements Comparator<String> {
        Map<String, Integer> base;
      	public ValueComparator(Map<String, Integer> base) {
      	    this.base = base;
      	}

      	// Note: this comparator imposes orderings that are inconsistent 
      	//with equals.    
      	public int compare(String a, String b) {
      	    if (base.get(a) >= base.get(b)) {
      	        return -1;
      	    } else {
      	        return 1;
      	    } // returning 0 would merge keys
      	}
    }
    
    
    
    //************************************* BACKGROUND ASYNC TASK TO LOAD ALL PRODUCT IMAGES ****************************
  	//*******************************************************************************************************************
	
	class ImageLoadAllTask extends AsyncTask<String, String, String> {
	protected String doInBackground(String... args) {
		
		// Building Parameters
		JSONObject json = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
    	// Iterates a snapshot, so rows removed from details while this runs still receive their
    	// image requests.
    	ArrayList<ProductDetails> details_copy = new ArrayList<ProductDetails>(details);
		for (ProductDetails d : details_copy){
			// Each request carries this product's id alone, and a failed one leaves no reply.
			json = null;
			params.clear();
			params.add(new BasicNameValuePair("id", d.getId()));
	
	        try {
	        	// getting JSON string from URL
	        	JSONParser jsonParser = new JSONParser();
	        	json = jsonParser.makeHttpRequest(GETPRODIMAGES_URL, "POST", params);
	        } catch (Exception e) { 
	            e.printStackTrace();
	        }
	            
	        //Checking json is null
	        if(json == null){
	        	// The first request without a response stops the loop, and the remaining products
	        	// keep no image.
	        	return getString(R.string.request_failed_couldn_t_load_product_image_please_check_your_internet_connection_and_try_again);
	        }else{
				try {
					int success = json.getInt(TAG_SUCCESS);
					
					if (success == 1) {
						//get image string
						String img = json.getString("image");
						
						// An image string of zero or one character is treated as no image.
						if(img.length() > 1){
							byte[] decodedString = Base64.decode(img, Base64.DEFAULT);
					        // decodeByteArray returns null when the bytes are not a decodable
					        // image, and that null is what gets stored on the product.
					        image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
					        d.setImage(image);
					        // doInBackground runs off the main thread, so the refresh is posted to
					        // the list view. Each decoded image triggers one refresh.
					        lv.post(new Runnable() {
					            @Override
					            public void run() {
					                adapter.notifyDataSetChanged();
					            }
					        });
						}//end if image length
					}//end success
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }//end json null
		}//end for loop
	    return null;
	}//end all methods
	}//end Async
	
	
	//************************************* BACKGROUND ASYNC TASK TO DELETE FAVORITE PRODUCT ****************************
  	//*******************************************************************************************************************
	
	class DeleteFavoriteProduct extends AsyncTask<String, Boolean, Boolean> {
		
		/**
		 * Sends the buyer's phone and prod_fave to the server. The result is true on success 1,
		 * false on any other value or no response, and null when the JSON cannot be read.
		 */
		List<String> receivers = new ArrayList<String>();
        
        @Override
        protected Boolean doInBackground(String... args) {

        	// Building Parameters
        	JSONObject json = null;
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
        	params.add(new BasicNameValuePair("phone", getBuyerPhoneShared()));
        	params.add(new BasicNameValuePair("prod_id", prod_fave));

            try {
            	// getting JSON string from URL
            	JSONParser jsonParser = new JSONParser();
            	json = jsonParser.makeHttpRequest(DELFAVEPRODS_URL, "POST", params);
            } catch (Exception e) { 
                e.printStackTrace();
            }
            
          //Check json is null
            if(json == null){
            	return false;
            }else{
        		try {
    				int success = json.getInt(TAG_SUCCESS);
    				
    				if (success == 1) {
    					//return that data was deleted successfully
    					return true;
    				}else{//success == 0
    					return false;
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
            }
        	// Reached only after a JSONException; onPostExecute checks for null before unboxing.
        	return null;
        }
     
        //After completing background task
        @Override
        protected void onPostExecute(Boolean success) {
        	pDialog.dismiss();
        	// A delete the server did not confirm puts the row back at its place.
        	if(success != null && success){
        		FavoriteProductsFragment.this.adapter.notifyDataSetChanged();
        	}else if(fave_index >= 0){
        		details.add(fave_index, fave_removed);
        		FavoriteProductsFragment.this.adapter.notifyDataSetChanged();
        	}
        }
        
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	pDialog = new ProgressDialog(FavoriteProductsFragment.this.getActivity());
            pDialog.setMessage(getString(R.string.deleting));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }
     
    }
}
