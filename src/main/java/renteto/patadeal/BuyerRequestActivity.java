/*
 * Shows a read-only list of buyer request descriptions for the category passed in the launching
 * intent. onCreate binds the adapter to requestList and, when a network is active, starts
 * RetrieveRequests. That task posts the category and turns each returned post into a row keyed
 * "description". On the UI thread it then either adds the rows or shows a notice and closes the
 * activity. Without a network only a notice dialog appears.
 */
package renteto.patadeal;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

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

public class BuyerRequestActivity extends ListActivity {

	final String TAG_SUCCESS = "success";
	final String TAG_MESSAGE = "message";
	final String GETBUYERREQUESTS_URL = AppConfiguration.getBaseURL()
			+ "getbuyerrequests.php";
	SimpleAdapter adapter;
	ListView lv;
	ArrayList<Map<String, String>> requestList;
	private ProgressDialog pDialog;
	final Context context = this;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// getLanguageShared defaults to "en", so the saved or default language is reapplied on
		// every configuration change.
		if (getLanguageShared().equals("") == false) {
			setLocale(getLanguageShared());
		}

	}

	public String getLanguageShared() {
		SharedPreferences shared;
		String language = "";
		shared = this.getSharedPreferences("patadeal",
				Context.MODE_PRIVATE);
		language = (shared.getString("LANGUAGE", ""));
		if (language.isEmpty()) {
			language = "en";
		}
		return language;
	}

	public void setLocale(String language) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
	}
	
	/**
	 * Any active network counts as connected; a null NetworkInfo means none.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		} else
			return true;
	}
	
	/**
	 * The list is created in the constructor, so it exists before onCreate binds the adapter to
	 * it.
	 */
	public BuyerRequestActivity(){
		requestList = new ArrayList<Map<String, String>>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buyer_request);
		
		// Only the "description" value is shown, in the first text line of the two-line layout.
		String[] from = { "description" };
		int[] to = { android.R.id.text1 };
		// Instantiating an adapter to store each item
		adapter = new SimpleAdapter(
				this, requestList,
				android.R.layout.simple_list_item_2, from, to){
			@Override
			public boolean isEnabled(int position) {
			    // Every row is disabled, so the list shows entries but reacts to no taps.
			    return false;
			  }
		};
		 setListAdapter(adapter);
		if(isNetworkConnected()){
			new RetrieveRequests().execute();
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.buyer_request, menu);
		return true;
	}
	
	class RetrieveRequests extends AsyncTask<String, String, ArrayList<Map<String, String>>> {

		

		@Override
		protected ArrayList<Map<String, String>>doInBackground(String... args) {

			JSONObject json = null;
			// The rows are collected here and reach the adapter's list on the main thread, in
			// onPostExecute.
			ArrayList<Map<String, String>> requests = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The category comes from the intent that started the activity.
			String category = (getIntent().getStringExtra("category"));
			params.add(new BasicNameValuePair("category", category));

			try {
				JSONParser jsonParser = new JSONParser();

				json = jsonParser.makeHttpRequest(GETBUYERREQUESTS_URL, "POST",
						params);

			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// With no reply, or a success value other than 1, the list comes back empty, and
			// onPostExecute treats it as no requests found.
			if (json == null) {
				return requests;
			} else {
				int success;
				try {
					success = json.getInt(TAG_SUCCESS);

					if (success == 1) {
						JSONArray jsonreceivers = json.getJSONArray("posts");
						for (int i = 0; i < jsonreceivers.length(); i++) {
							JSONObject childJSONObject = jsonreceivers
									.getJSONObject(i);
							String desc = childJSONObject.getString("desc");
							HashMap<String, String> item = new HashMap<String, String>();
							item.put("description", desc);
							requests.add(item);
						}
						return requests;
					} else {
						return requests;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return requests;
		}

		@Override
		protected void onPostExecute(ArrayList<Map<String, String>> requests) {
			// An empty result shows the notice and finishes the activity; in either case the
			// dialog is dismissed afterward.
			if (requests.isEmpty()) {
				Toast.makeText(
						BuyerRequestActivity.this,
						(getString(R.string.sorry_no_requests_found_please_check_again_later)),
						Toast.LENGTH_LONG).show();
				finish();
			}else{
				requestList.addAll(requests);
				adapter.notifyDataSetChanged();
				// The list view is looked up only here, when there are rows to reveal.
				lv = (ListView) findViewById(android.R.id.list);
				lv.setVisibility(View.VISIBLE);
			}
			pDialog.dismiss();

		}

		@Override
		protected void onPreExecute() {
			
			pDialog = new ProgressDialog(BuyerRequestActivity.this);
			pDialog.setMessage(getString(R.string.retrieving_requests));
			pDialog.setIndeterminate(false);
			// The user may cancel this dialog; onPostExecute still dismisses it.
			pDialog.setCancelable(true);
			pDialog.show();

		}
	}

}
