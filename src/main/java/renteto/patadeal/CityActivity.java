/*
 * Shows a searchable list of cities fetched from the server and routes the user by the locales
 * known for the chosen city. onCreate builds an adapter over cityList and, when a network is
 * active, starts RetrieveCities. That task fills localeList (city to its locales) and cityList
 * (sorted, unique display rows) on a background thread, and onPostExecute then attaches the
 * adapter and search filter, or finishes when no rows exist. A click with locales opens
 * LocaleListActivity and relays its result through onActivityResult. A click without locales
 * either opens InfoActivity or returns the city to the caller, depending on the "locale_edit"
 * extra.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityActivity extends ListActivity {
	/**
	 * Gets its TextWatcher only after cities load, so text typed earlier does not filter the list.
	 */
	EditText inputSearch;
	private ProgressDialog pDialog; 
	final String TAG_SUCCESS = "success";
	final String TAG_MESSAGE = "message";
	final String GETCITIES_URL= AppConfiguration.getBaseURL()+"getcities.php";
	/**
	 * Backing list of the adapter; each row is a map with the single key "cities", added in sorted
	 * order by RetrieveCities.
	 */
	ArrayList<Map<String, String>> cityList= new ArrayList<Map<String, String>>();
	SimpleAdapter adapter;
	final Context context = this; 
	/**
	 * A LinkedHashMap keeps cities in first-seen order; locales are appended as rows arrive, so a
	 * locale listed twice for a city appears twice.
	 */
	HashMap<String, ArrayList<String>> localeList=new LinkedHashMap<String, ArrayList<String>>();
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String localeSave = getLanguageShared();
		if(!localeSave.equals("")){
		setLocale(getLanguageShared());
		}
	}

	/**
	 * Reads LANGUAGE from the private "patadeal" preferences; a missing or empty value yields
	 * "en".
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

		// Sets both the JVM default locale and the base context resources, so strings loaded
		// afterwards use the new language while text already shown stays as it was.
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
		setContentView(R.layout.activity_country);

		//custom adapter to a simple list view
		String[] from = new String[] {"cities"};
	    // The "cities" value goes into text1 of the two-line layout; text2 is left blank.
	    int[] to = new int[] { android.R.id.text1 };
	    adapter = new SimpleAdapter(this, cityList, android.R.layout.simple_list_item_2, from, to) {
	         };
		
		inputSearch = (EditText)findViewById(R.id.inputSearch);
		// Without an active network no fetch starts, and the dialog's button only closes it,
		// leaving an empty list on screen.
		if(isNetworkConnected()){
		new RetrieveCities().execute();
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
	 * onPreExecute shows the progress dialog, doInBackground fills the shared fields, and
	 * onPostExecute decides on cityList rather than on the returned map.
	 */
	class RetrieveCities extends AsyncTask<String, String, HashMap<String, ArrayList<String>>> { 
        
		/**
		 * Per-task list that keeps each city name once and feeds the sorted rows.
		 */
		ArrayList<String> cities = new ArrayList<String>();
		
		/** 
		 * getting all cities from url
		 * */
		protected HashMap<String, ArrayList<String>> doInBackground(String... args) {

			//Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// A request exception is printed and leaves json null, so no rows are added and
			// onPostExecute shows the no-cities message and finishes.
			JSONObject json=null;
			try {
			try {
			JSONParser jsonParser = new JSONParser();		
			// getting JSON string from URL
			json = jsonParser.makeHttpRequest(GETCITIES_URL, "POST", params);
			} catch (Exception e) {
	        e.printStackTrace();
	        }
		
			if(json==null)
			return localeList;
			
			else {
			// A missing "success" key throws JSONException, caught at the end; any value other
			// than 1 returns with no rows added.
			int success = json.getInt(TAG_SUCCESS);
            if (success == 1) {
                  // cities found
                  // Getting array of cities
                  JSONArray jsonreceivers = json.getJSONArray("posts");


                        // looping through all cities
                        for (int i = 0; i < jsonreceivers.length(); i++) {
                              JSONObject childJSONObject = jsonreceivers.getJSONObject(i);
							  
								// Rows {A, x}, {A, y}, {B, ""} give localeList {A: [x, y]} and
								// cities [A, B]; a missing key throws before the rows are built,
								// so cityList stays empty.
								String locale_name = childJSONObject.getString("locale");
								String city_name = childJSONObject.getString("city");
								
								if(!locale_name.isEmpty()){
									
									// A city's first locale creates the map entry, and the city
									// enters the display list once. Later locales for the same
									// city are only appended to that entry.
									if(localeList.containsKey(city_name)){
										localeList.get(city_name).add(locale_name);
									}else{
										ArrayList<String> sublist=new ArrayList<String>();
										sublist.add(locale_name);
										localeList.put(city_name, sublist);
										if(!cities.contains(city_name))
											cities.add(city_name);
									}
								}else{
									
									// Rows with an empty locale add the city for display, once, but
									// never create a map entry. Clicking a city that has only such
									// rows takes the no-locale branch.
									if(!cities.contains(city_name)){
										cities.add(city_name);
										}
								}
								
				}
                        
				 // Case-insensitive order puts "Athens", "berlin", "Cairo" in that sequence rather
				 // than placing the lowercase name last.
				 Collections.sort(cities,String.CASE_INSENSITIVE_ORDER);//perform sorting
				 
				 //pass the records to simple adapter
				for (String city_sort : cities) {
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("cities",city_sort);
					cityList.add(item);
				} 

			return localeList;
                  } else {
                	  return localeList;
                	  
                  }

			
			}
			} catch (JSONException e) {
            e.printStackTrace();
			return localeList;
			} 

			
		}		
		
		
		/** 
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(HashMap<String, ArrayList<String>> localelist) {
			
			// Empty after a failed request, a non-1 success code, a JSON error or an empty "posts"
			// array.
			if(cityList.isEmpty()){
				Toast.makeText(CityActivity.this, CityActivity.this.getString(R.string.sorry_no_cities_found_please_check_again_later), Toast.LENGTH_LONG).show();
				CityActivity.this.finish();
			}else{
                adapter.notifyDataSetChanged();
                
				setListAdapter(adapter);//set adapter
				
				// SimpleAdapter's filter matches the typed text, ignoring case, against the start
				// of the name or of any space-separated word in it, so list positions then refer
				// to filtered rows.
				inputSearch.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(Editable s) {
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void onTextChanged(CharSequence cs, int start, int before,
							int count) {
						//searching in list as letters are being input
						CityActivity.this.adapter.getFilter().filter(cs);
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
			pDialog = new ProgressDialog(CityActivity.this);
			pDialog.setMessage(getString(R.string.retrieving_locations));
			pDialog.setIndeterminate(false);
			// Back closes the dialog but does not cancel the task, which still updates the list
			// when it finishes.
			pDialog.setCancelable(true);
			pDialog.show();
		}
		
	}
	

	//internet connection
	private boolean isNetworkConnected() {

		// Any active network counts; whether it is actually connected is not checked.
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
		// Returns true without inflating anything, so the options menu is empty.
		return true;
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Taken from the adapter, not cityList, so the row matches the position in the filtered
		// list.
		HashMap<String, String> item =(HashMap<String, String>)adapter.getItem(position);
		String city_name = item.get("cities");
		
		Intent intent = getIntent();
		// Null when all of the city's rows had an empty locale.
		ArrayList<String> locales=localeList.get(city_name);
		
		if(locales!=null){
			// Passes the locales, the city and the caller's name, phone, location and locale_edit
			// extras; the result comes back through onActivityResult.
			Intent editintent = new Intent(getApplicationContext(), LocaleListActivity.class);
			  editintent.putStringArrayListExtra("locales", localeList.get(city_name)); 
			  editintent.putExtra("city", city_name); 
			  editintent.putExtra("name", intent.getStringExtra("name"));
              editintent.putExtra("phone", intent.getStringExtra("phone"));
		      editintent.putExtra("location", intent.getStringExtra("location"));
		      editintent.putExtra("locale_edit", intent.getStringExtra("locale_edit"));
			// start the new activity to obtain a result
			startActivityForResult(editintent, 1);  
			
			
		}else{
			//If it is new user
			if(intent.getStringExtra("locale_edit")==null){
				Intent editintent = new Intent(getApplicationContext(), InfoActivity.class);
				editintent.putExtra("locale", "");
				editintent.putExtra("city", city_name);
				editintent.putExtra("name", intent.getStringExtra("name"));
				editintent.putExtra("phone", intent.getStringExtra("phone"));
				editintent.putExtra("location", intent.getStringExtra("location"));
				startActivity(editintent);
				
			}else{
				Intent intent_edit=new Intent();
				intent_edit.putExtra("locale", "");
				intent_edit.putExtra("city", city_name);
				setResult(RESULT_OK, intent_edit);
				
			}
			// Both no-locale paths end here, while the locale path stays open until
			// LocaleListActivity returns.
			finish();
		}
		
	}
	


/**
 * Whatever LocaleListActivity returns is passed on unchanged, with its result code, whatever its
 * request code.
 */
protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
setResult(resultCode, intent);
finish();

}
}
