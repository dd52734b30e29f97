/*
 * Shows a seller the customer requests fetched from the server and lets them act on each one.
 * onCreate binds the list to the shared details list through CustomListAdapter. If a network is
 * active, it then starts RetrieveRequest, which posts the "phone" extra and the stored language,
 * collects rows off the UI thread and adds them to details in onPostExecute. Tapping a row reads
 * the number from its From view and offers three choices: open a product screen (the offer or
 * product-list screen, chosen by the "offer" extra), call the number, or text it. Calling
 * registers a PhoneCallListener that brings the app's launch activity back after the call ends.
 */
package renteto.patadeal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestActivity extends Activity {
	/**
	 * Keys read from the server's JSON reply; "success" must hold 1 for the "posts" array to be
	 * read.
	 */
	final String TAG_SUCCESS = "success";
	final String TAG_MESSAGE = "message";
	ArrayList<MessageDetails> details;
	ProgressDialog pDialog;
	CustomListAdapter adapter;
	ListView lv;
	ListView msgList;
	AdapterView.AdapterContextMenuInfo info;
	/**
	 * The endpoint is built once per instance from AppConfiguration's base URL.
	 */
	final String GETSELLERREQUESTS_URL = AppConfiguration.getBaseURL()
			+ "getsellerrequests.php";
	/**
	 * The activity itself, kept so dialogs built inside anonymous listeners get an activity
	 * context rather than the listener.
	 */
	final Context context = this;
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	// getLanguageShared falls back to "en" and never returns "", so this test always passes and
	// the stored locale is reapplied after every configuration change.
	super.onConfigurationChanged(newConfig);
	if(!getLanguageShared().equals("")){
		setLocale(getLanguageShared());
	}
	
	}
	// change locale language
		public void setLocale(String language) {
			// Sets both the JVM default and the base context's resource configuration, so later
			// getString calls resolve in this language.
			Locale locale = new Locale(language);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());

		}
		public String getLanguageShared()
		{
			// A missing or empty LANGUAGE entry gives "en", so with nothing stored the request
			// posts lang=en.
			SharedPreferences prefs = getSharedPreferences("patadeal",MODE_PRIVATE);
			String language = prefs.getString("LANGUAGE", "");
			if(language.isEmpty())
			{
				language="en";
			}
			return language;
		}
		
		/**
		 * Relaunches the app's launch activity after a call ends, and then stops listening. IDLE is
		 * also reported as soon as listening starts. The flag set on OFFHOOK keeps that first IDLE
		 * from relaunching.
		 */
		private class PhoneCallListener extends PhoneStateListener {
			/**
			 * Kept across callbacks, because the OFFHOOK and the later IDLE arrive in separate
			 * calls.
			 */
			private boolean isPhoneCalling = false;

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {

				if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
					// Phone going off hook, it is calling
					isPhoneCalling = true;
				}

				if (TelephonyManager.CALL_STATE_IDLE == state) {
					// run when class initial and phone call ended,
					// need detect flag from CALL_STATE_OFFHOOK
					
					if (isPhoneCalling) {
						
						Intent i = getBaseContext().getPackageManager()
								.getLaunchIntentForPackage(
										getBaseContext().getPackageName());
						// CLEAR_TOP lets an existing instance of the launch activity come forward,
						// with the activities above it removed, instead of stacking a new copy.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					
						// Resetting the flag and unregistering keeps this listener from acting on
						// any later call; callCustomer creates a fresh listener for each call.
						isPhoneCalling = false;
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
					}

				}
			}
		}

		private void callCustomer(String phone) {
			// Registered before the call intent starts so that the OFFHOOK state of this call is
			// observed.
			PhoneCallListener phoneListener = new PhoneCallListener();
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			// ACTION_CALL places the call directly; phone already has its dashes removed by the
			// row click handler.
			callIntent.setData(Uri.parse("tel:" + phone));
			try {
				startActivity(callIntent);

			} catch (ActivityNotFoundException ex) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// setCancelable(false) means only the OK button closes this dialog, and its
				// handler does nothing more.
				builder.setMessage("No Phone Service Available.")
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}

		}

		private boolean isNetworkConnected() {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// Only checks that some network is active, not that the server answers; an unreachable
			// server is caught later when doInBackground returns the failure text.
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null) {
				// There are no active networks.
				return false;
			} else
				return true;
		}

		private void messageCustomer(String phone) {
			String uri = "smsto:" + phone;
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
			// Prefills the message text; the user still sends it from the messaging app.
			intent.putExtra("sms_body", getString(R.string.sent_via_patadeal_));
			intent.putExtra("compose_mode", true);
			intent.putExtra("exit_on_sent", true);

			try {
				startActivity(intent);

			} catch (ActivityNotFoundException ex) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(getString(R.string.no_sms_service_available))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),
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
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_request);
			msgList = (ListView) findViewById(R.id.listViewBuyerRequest);
			// The adapter's backing list; it stays empty until RetrieveRequest's onPostExecute
			// adds the fetched rows to it.
			details = new ArrayList<MessageDetails>();
			adapter = new CustomListAdapter(details, context);

			msgList.setAdapter(adapter);
			msgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// The number comes from the tapped row's From text, not from details at
					// position, so it is whatever the adapter displayed.
					TextView fromView = (TextView) v
							.findViewById(R.id.From);
					// Dashes are stripped before dialling or texting, e.g. "12-34" becomes "1234".
					final String phone = ((String) fromView
							.getText()).replaceAll("-", "");
					// The array order fixes the indices tested in onClick: 0 is send product, 1 is
					// call and 2 is SMS.
					final CharSequence[] items = {
							getString(R.string.send_product),
							getString(R.string.call_customer),
							getString(R.string.sms_customer) };
					AlertDialog.Builder builderopt = new AlertDialog.Builder(
							 context);
					builderopt
							.setTitle(getString(R.string.make_your_selection));
					builderopt.setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									if(item == 0)
									{
										// In offer mode, the product id and price come from this
										// screen's own extras, and the offer goes from the seller's
										// own phone to the customer's number. Otherwise the
										// product list gets the seller's own phone.
										if(getIntent().getBooleanExtra("offer", false))
										{
											Intent offerintent = new Intent(
													getApplicationContext(),
													OfferProductActivity.class);
											offerintent.putExtra("phone", getIntent().getStringExtra("phone"));
											offerintent.putExtra("customer_phone", phone);
											offerintent.putExtra("prod_id", getIntent().getStringExtra("prod_id"));
											offerintent.putExtra("price", getIntent().getStringExtra("price"));
											
											offerintent.putExtra("public_only", false);
											startActivity(offerintent);
											

										}
										else
										{
									Intent prodintent = new Intent(
											getApplicationContext(),
											ViewProductsActivity.class);
									// Tells ViewProductsActivity which screen opened it.
									prodintent.putExtra("caller", "seller_activity");
									prodintent.putExtra("phone", getIntent().getStringExtra("phone"));
								
									prodintent.putExtra("customer_phone", phone);
									
									startActivity(prodintent);
									}

									}
									// Item 0 is handled above, so only 1 and 2 need chaining here.
									if (item == 1) {
										callCustomer(phone);
									} else if (item == 2) {
										messageCustomer(phone);
									}

								}
							});
					AlertDialog alertopt = builderopt.create();
					alertopt.show();
				}
			});

			// Without a network the request is never started and the list stays empty; nothing
			// retries later.
			if (isNetworkConnected()) {

				new RetrieveRequest().execute();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(getString(R.string.no_internet_connection))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),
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
		 * Background Async Task to retrieve customer requests
		 * */
		class RetrieveRequest extends AsyncTask<String, String, String> {
			// The rows read in doInBackground, added to details on the UI thread in onPostExecute.
			ArrayList<MessageDetails> rows = new ArrayList<MessageDetails>();

			/**
			 * Before starting background thread Show Progress Dialog
			 * */
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Stored in the activity field so onPostExecute can dismiss it; each of its
				// branches does.
				pDialog = new ProgressDialog(RequestActivity.this);
				pDialog.setMessage(getString(R.string.retrieving_requests));
				pDialog.setIndeterminate(false);
				// The user can dismiss the dialog with back, but the task keeps running and still
				// updates the list.
				pDialog.setCancelable(true);
				pDialog.show();
			}

			/**
			 * Retrieving requests from url
			 * */
			protected String doInBackground(String... args) {

				JSONParser jsonParser = null;

				int success;
				JSONObject json = null;

				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				// The "phone" extra identifies the seller whose requests the server returns.
				params.add(new BasicNameValuePair("phone", getIntent().getStringExtra("phone")));
				params.add(new BasicNameValuePair("lang", getLanguageShared()));


				// Any exception during the request leaves json null, which selects the failure
				// string below.
				try {
					jsonParser = new JSONParser();
					json = jsonParser.makeHttpRequest(GETSELLERREQUESTS_URL,
							"POST", params);
				} catch (Exception e) {
					e.printStackTrace();

				}
				// This exact text is what onPostExecute compares against to detect a failed
				// request.
				if (json == null)
					return getString(R.string.request_failed_please_check_your_internet_connection_and_try_again);
				else {

					try {
						// Any success value other than 1 returns the server's message and leaves
						// rows empty.
						success = json.getInt(TAG_SUCCESS);

						// Each entry in "posts" becomes one row. A missing key throws
						// JSONException and the method returns null, but rows added before that
						// entry remain in rows and are shown.
						if (success == 1) {

							JSONArray jsonreceivers = json.getJSONArray("posts");

							for (int i = 0; i < jsonreceivers.length(); i++) {

								// Storing each json item

								JSONObject childJSONObject = jsonreceivers
										.getJSONObject(i);
								MessageDetails Detail = new MessageDetails();
								Detail.setName(childJSONObject
										.getString("phone"));

								Detail.setDesc(childJSONObject.getString("desc"));
								Detail.setTime(childJSONObject.getString("date"));
								Detail.setSub(childJSONObject.getString("cat"));
								Detail.setBudget(childJSONObject
										.getString("budget"));
								Detail.currency = childJSONObject
										.getString("currency");
								// The adapter's backing list is only filled in onPostExecute,
								// followed by notifyDataSetChanged.
								rows.add(Detail);

							}
							return json.getString(TAG_MESSAGE);
						} else {

							// no requests found
							return json.getString(TAG_MESSAGE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				
				// Reached only after a JSONException; null tells onPostExecute that the reply
				// could not be read.
				return null;

			}

			/**
			 * After completing background task Dismiss the progress dialog
			 * **/
			protected void onPostExecute(String result) {
				// Done on the UI thread before any notifyDataSetChanged, so the adapter never sees
				// the list change mid-draw.
				details.addAll(rows);
				// Only the failure text is shown, and the screen stays. Otherwise only whether the
				// text is null matters, and with no rows the screen closes.
				if (getString(R.string.request_failed_please_check_your_internet_connection_and_try_again).equals(result)) {
					Toast.makeText(RequestActivity.this, result, Toast.LENGTH_LONG).show();
					pDialog.dismiss();
				}
				else if (details.isEmpty() && (result == null))
				{
					// The toast text differs by mode, but either way the screen closes.
					if(!getIntent().getBooleanExtra("offer", false))
					Toast.makeText(
							RequestActivity.this,
							getString(R.string.no_customer_requests_avaialable_at_this_time),
							Toast.LENGTH_LONG).show();
					else
						Toast.makeText(
								RequestActivity.this,
								getString(R.string.no_customer_requests_avaialable_at_this_time_press_offer),
								Toast.LENGTH_LONG).show();
					// finish only schedules the activity's end, so the dismiss below still runs.
					RequestActivity.this.finish();
					pDialog.dismiss();
				}
				else if (!getIntent().getBooleanExtra("offer", false)) {
					// A non-null message with no rows, such as a reply with success 0, lands here:
					// the toast shows, then the screen closes in the else branch.
					Toast.makeText(RequestActivity.this,
							getString(R.string.press_customer_request),
							Toast.LENGTH_LONG).show();
					if (!details.isEmpty()) {

						// Tells the adapter the backing list grew, then makes the list visible.
						adapter.notifyDataSetChanged();
						lv = (ListView) findViewById(R.id.listViewBuyerRequest);
						lv.setVisibility(View.VISIBLE);
						pDialog.dismiss();

					} else {

						RequestActivity.this.finish();
						pDialog.dismiss();

					}
				}
				else if (getIntent().getBooleanExtra("offer", false)) {
					// Same handling as the branch above, reached only when the "offer" extra is
					// true.
					Toast.makeText(RequestActivity.this,
							getString(R.string.press_customer_request),
							Toast.LENGTH_LONG).show();
					if (!details.isEmpty()) {

						adapter.notifyDataSetChanged();
						lv = (ListView) findViewById(R.id.listViewBuyerRequest);
						lv.setVisibility(View.VISIBLE);
						pDialog.dismiss();

					} else {

						RequestActivity.this.finish();
						pDialog.dismiss();

					}
				}

			}
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {

			// Returns true without adding any items.
			return true;
		}
	}
