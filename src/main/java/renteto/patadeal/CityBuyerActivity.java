/*
 * Lets a buyer pick a city from a server-supplied, searchable list, stores the choice and sends it
 * to the server. onCreate builds an adapter over cityList and starts RetrieveBuyerCities when a
 * network is active; that task fills cityList with sorted unique names and onPostExecute attaches
 * the list and filter. A click saves the city under BUYER_CITY in the "patadeal" preferences,
 * starts SaveBuyerCity with the city held in a field, returns RESULT_OK and finishes at once.
 * SaveBuyerCity posts the phone and city, but its outcome is not used.
 */
package renteto.patadeal;

import android.app.AlertDialog;
import android.app.ListActivity;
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
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityBuyerActivity extends ListActivity{
	
	EditText inputSearch;
	private ProgressDialog pDialog; 
	final String TAG_SUCCESS = "success";
	final String TAG_MESSAGE = "message";
	/**
	 * Built once per instance from the AppConfiguration base address, alongside the upload address
	 * below.
	 */
	final String GETBUYERCITIES_URL= AppConfiguration.getBaseURL()+"getbuyercities.php";
	final String ADDBUYERCITY_URL= AppConfiguration.getBaseURL()+"addbuyercity.php";
	ArrayList<Map<String, String>> cityList= new ArrayList<Map<String, String>>();
	SimpleAdapter adapter;
	final Context context = this; 
	/**
	 * Set by the click handler before SaveBuyerCity starts; the background thread reads it from
	 * this field.
	 */
	String city;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reapplies the saved language after each configuration change; getLanguageShared returns
		// "en" for an empty value, so the check holds whenever reached.
		super.onConfigurationChanged(newConfig);
		String localeSave = getLanguageShared();
		if(!localeSave.equals("")){
		setLocale(getLanguageShared());
		}
	}

	/**
	 * Returns LANGUAGE from the private "patadeal" preferences, or "en" when missing or empty.
	 */
	public String getLanguageShared() {

		SharedPreferences pref_default = getSharedPreferences("patadeal",
				Context.MODE_PRIVATE);
		String language = pref_default.getString("LANGUAGE", "");
		if (language.isEmpty()) {
			language = "en";
		}
		return language;
	}
	
	public void setLocale(String lang) {

		// Changes the JVM default locale and the base resources, affecting only strings loaded
		// afterwards.
		Locale myLocale = new Locale(lang);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

	}
	
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_buyer);

		//custom adapter to a simple list view
		String[] from = new String[] {"cities"};
	    int[] to = new int[] { android.R.id.text1 };
	    // Only text1 of the two-line layout is filled, from the "cities" key.
	    adapter = new SimpleAdapter(this, cityList, android.R.layout.simple_list_item_2, from, to) {
	         };
		
		inputSearch = (EditText)findViewById(R.id.inputSearch);
		// With no active network nothing is fetched and the dialog's button only closes it.
		if(isNetworkConnected()){
		new RetrieveBuyerCities().execute();
		}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(getString(R.string.no_internet_connection)).setCancelable(false).setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
                    }
				});
				// create alert dialog
				AlertDialog alert = builder.create();
				// show it
				alert.show();
			}
		
		

}



	/**
	 * Returns the collected names; onPostExecute tests that list to choose between finishing and
	 * showing it.
	 */
	class RetrieveBuyerCities extends AsyncTask<String, String, ArrayList<String>> { 
          
		ArrayList<String> cities = new ArrayList<String>();
		
		/** 
		 * getting all cities from url
		 * */
		protected ArrayList<String> doInBackground(String... args) {

			//Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// A request exception is printed and leaves json null, so the empty list is returned
			// and the activity finishes with a message.
			JSONObject json=null;
			try {
			try {
			JSONParser jsonParser = new JSONParser();		
			// getting JSON string from URL
			json = jsonParser.makeHttpRequest(GETBUYERCITIES_URL, "POST", params);
			} catch (Exception e) {
	        e.printStackTrace();
	        }
		
			if(json==null)
			return cities;
			
			else {
			// A missing key throws JSONException, caught below; a code other than 1 returns the
			// empty list.
			int success = json.getInt(TAG_SUCCESS);
            if (success == 1) {
                  // cities found
                  // Getting array of cities
                  JSONArray jsonreceivers = json.getJSONArray("posts");


                        // looping through all cities
                        for (int i = 0; i < jsonreceivers.length(); i++) {
                              JSONObject childJSONObject = jsonreceivers.getJSONObject(i);
                              String city_name = childJSONObject.getString("city");
							  
								// Removes duplicates before sorting, so ["Lima", "Lima", "Quito"]
								// gives two rows.
								if(!cities.contains(city_name)){
									cities.add(city_name);
								}
								
				}
             
				 // Case-insensitive order, so "accra" sorts before "Bamako".
				 Collections.sort(cities,String.CASE_INSENSITIVE_ORDER);//perform sorting
				 
				 //pass the records to simple adapter
				for (String city_sort : cities) {
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("cities",city_sort);
					// Rows are added only after the loop completes, one per unique name.
					cityList.add(item);
				} 

			 
			return cities;
                  } else {
                	  return cities;
                	  
                  }

			
			}
			} catch (JSONException e) {
            e.printStackTrace();
			return cities;
			} 

			
		}		
		
		
		/** 
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(ArrayList<String> cities) {
			
			if(cities.isEmpty()){
				Toast.makeText(CityBuyerActivity.this, CityBuyerActivity.this.getString(R.string.sorry_no_cities_found_please_check_again_later), Toast.LENGTH_LONG).show();
				CityBuyerActivity.this.finish();
			}else{
                adapter.notifyDataSetChanged();
                
				setListAdapter(adapter);//set adapter
				
				// Filtering changes which rows positions refer to, which is why the click handler
				// reads the row from the adapter.
				inputSearch.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(Editable s) {
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void onTextChanged(CharSequence cs, int start, int before,
							int count) {
						//searching in list as letters are being input
						CityBuyerActivity.this.adapter.getFilter().filter(cs);
					}

				});
				
			}
		// dismiss the dialog after getting all cities
		pDialog.dismiss();	
		}

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(CityBuyerActivity.this);
			pDialog.setMessage(getString(R.string.retrieving_cities));
			pDialog.setIndeterminate(false);
			// Back closes the dialog without cancelling the fetch.
			pDialog.setCancelable(true);
			pDialog.show();
		}
		
	}
	

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Read from the adapter so the position matches the filtered list.
		Map<String,String> item = (Map<String,String>)adapter.getItem(position);
		city = item.get("cities");
        
        // commit writes the preference synchronously, so it is stored before this activity
        // finishes.
        capturecityinSharedPref(city);
		// The upload reads the city field set just above.
		new SaveBuyerCity().execute();
		
		// creating intent to return the result
		Intent returnIntent = new Intent();
		// The result carries no extras and is sent without waiting for the upload; callers can
		// read BUYER_CITY from the preferences.
		setResult(RESULT_OK, returnIntent);     
		finish();
	}

	/**
	 * Returns BUYER_PHONE, or an empty string when it was never stored.
	 */
	public String getBuyerPhoneShared() {

		SharedPreferences pref_default = getSharedPreferences("patadeal",
				Context.MODE_PRIVATE);
		String phone = pref_default.getString("BUYER_PHONE", "");
		if (phone.isEmpty()) {
			phone = "";
		}
		return phone;
	}
	
	public void capturecityinSharedPref(String value){

		// This is the same "patadeal" file that the phone and language are read from.
		SharedPreferences prefs = getSharedPreferences("patadeal", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("BUYER_CITY", value);
		editor.commit();
	}
	//end of shared pref
	
	
	
	//SaveBuyerCity class starts here
	class SaveBuyerCity extends AsyncTask<String, Boolean, Boolean> {  
		
			@Override
		    protected void onPreExecute() {
		        super.onPreExecute();
		         
		    }
		     
		    @Override
		    protected Boolean doInBackground(String... args) {
		     
		            // Building Parameters
		            List<NameValuePair> params = new ArrayList<NameValuePair>();
		            // The phone is read from preferences on the background thread, giving "" when
		            // it was never saved.
		            params.add(new BasicNameValuePair("phone", getBuyerPhoneShared()));
		            params.add(new BasicNameValuePair("city", city));
		          
		        
		            JSONObject json=null;
							
				try {
				
					JSONParser jsonParser = new JSONParser();

				// getting JSON string from URL
				json = jsonParser.makeHttpRequest(ADDBUYERCITY_URL, "POST", params);
				} catch (Exception e) {
		        e.printStackTrace();
		        }
		    
		        
		        // A failed request leaves json null, reported as false.
		        if(json==null){
					
					return false;
					
					}else{
						
						try {

							int success = json.getInt(TAG_SUCCESS);

							// Checking for SUCCESS TAG
							if (success == 1) {

								
								return true;

							} else {
								
								return false;

							}
						} catch (JSONException e) {
							e.printStackTrace();
							return null;
						}
					}

		    }

		    /**
		     * After completing background task
		     * **/
		    @Override
		    protected void onPostExecute(Boolean success) {
		     
		    }

		    
	}//SaveBuyerCity ends here	
	
	//internet connection
	private boolean isNetworkConnected() {

		// Any active network passes; connection state is not checked.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			// There are no active networks.
			return false;
		} else
			return true;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu, so none appears.
		return true;
	}

}
