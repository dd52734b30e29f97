package renteto.patadeal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends Activity {
	Button btnSend;
	EditText textPhone;
	EditText textDesc;
	EditText textPrice;
	TextView limitText;
	String phoneNo;
	String message;
	String category;
	String price;
	private ProgressDialog pDialog; 
	
	//to check if JSON is successful
	final String TAG_SUCCESS="success";
	final String TAG_MESSAGE="message";
	
	final String GETVENDORCONTACTSFORSMS_URL = AppConfiguration.getBaseURL() + "getvendorcontactsforsms.php";
	
	String city;
	Context context = this;
	
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	  // getLanguageShared falls back to "en", so a locale is always applied here.
	  if(!getLanguageShared().equals("")){
	  setLocale(getLanguageShared());
	  }
	 }
	 
	public String getLanguageShared(){
		String language_selected_shared="";
		SharedPreferences settings = getSharedPreferences("patadeal", MODE_PRIVATE);
		language_selected_shared = settings.getString("LANGUAGE", "");
		//if there is no shared data set english as default
		if(language_selected_shared.isEmpty()){language_selected_shared = "en";}
		return language_selected_shared;
	}
	
	
	public void setLocale(String lang) {
		Locale myLocale = new Locale(lang);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		// Changes the base context's resources, so strings loaded afterwards use the chosen
		// language.
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}
	
	/**
	 * Any city not listed, including an empty one, gets "Shs".
	 */
	private String returnCurrency(){
		String currency = "Shs";
		if(getBuyerCity().equals("Kigali") || getBuyerCity().equals("Butare") ||getBuyerCity().equals("Gitarama") || getBuyerCity().equals("Ruhengeri")){currency = "Francs";}
		else if(getBuyerCity().equals("Maputo") || getBuyerCity().equals("Nampula") || getBuyerCity().equals("Beira") || getBuyerCity().equals("Sofala") || getBuyerCity().equals("Matola")){currency = "Meticals";}
		else if(getBuyerCity().equals("Lusaka") || getBuyerCity().equals("Kitwe") || getBuyerCity().equals("Ndola")){currency = "Kwachas";}
		else if(getBuyerCity().equals("Harare") || getBuyerCity().equals("Bulawayo") || getBuyerCity().equals("Chitungwiza")){currency = "USD";}
		return currency;
	}
	
	public String getBuyerPhoneShared() {
		String phone_shared = "";
		SharedPreferences settings = getSharedPreferences("patadeal", MODE_PRIVATE);
		phone_shared = settings.getString("BUYER_PHONE", "");
		if(phone_shared.isEmpty()){phone_shared="";}
		return phone_shared;
	}
	
	private void displaySMSError(){
		Toast.makeText(getApplicationContext(),
				getString(R.string.sms_sending_error_check_your_network_or_sms_credit_and_try_again_), Toast.LENGTH_LONG).show();
	}
	
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
		 // There are no active networks.
		 return false;
		} else
		 return true;
	}
	
	public boolean isNumeric(String str) 
	{
	  // Requires at least one digit, with an optional sign and decimal point. "12", "-3.5" and
	  // ".5" pass. "", "5." and "1,000" fail, which is why commas are removed from the price
	  // first.
	  return str.matches("[-+]?\\d*\\.?\\d+");
	}
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		
		btnSend = (Button) findViewById(R.id.buttonProdDetsSubmit);
		textDesc = (EditText) findViewById(R.id.editTextProdDets);
		textPhone = (EditText) findViewById(R.id.editTextProdTitle);
		limitText = (TextView) findViewById(R.id.textViewLimit);
		
		// Null if the caller did not pass the extra. It is forwarded as is to the request and to
		// the requests screen.
		category = getIntent().getStringExtra("Category");
		
		//get an input edit text
		textPrice = (EditText) findViewById(R.id.EditTextProdPriceSMS);
		
		
		//trap when user is inputting the cell phone number to automatically add dashes
		
		textPhone.addTextChangedListener(new TextWatcher() { 
		    // Holds the text length from before each edit. Dashes are added only when the text
		    // grew, so backspacing over a dash does not put it back.
		    int len = 0;
            @Override
            public void afterTextChanged(Editable s) {
            	String str = textPhone.getText().toString();
            	try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            	// Dashes follow the 4th, 8th and 12th characters. append fires this watcher again,
            	// but the new length (5, 9 or 13) already has its dash, so it stops there.
            	if (str.length() == 4 && len < str.length()) // len check for backspace
            		textPhone.append("-");//Automatically put '-'
            	if (str.length() == 8 && len < str.length()) // len check for backspace
            		textPhone.append("-");//Automatically put '-'
            	if (str.length() == 12 && len < str.length()) // len check for backspace
            		textPhone.append("-");//Automatically put '-'
            		
            	else if (str.length() == 5) {
            		if (!str.contains("-")) {
            			textPhone.getText().insert((str.length() - 1),"-");
            		}
            	}
            	else if (str.length() == 9) {
            		// Only the last character is checked, so "1234-5678" becomes "1234-567-8".
            		if (!str.substring(8).contains("-")) {
            			textPhone.getText().insert((str.length() - 1),"-");
            		}
            	}
            	
            	else if (str.length() == 13) {
            		if (!str.substring(12).contains("-")) {
            			textPhone.getText().insert((str.length() - 1),"-");
            		}
            	}
            	
            	
            	
            }
            

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            	String str = textPhone.getText().toString();
            	len = str.length();
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {  
                try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
            
        });
		
		//load a shared buyer phone if there is any
		String saved_phone = getBuyerPhoneShared();
		if(!saved_phone.equals("")){
			// The saved phone is stored without dashes and is shown in the same 4-3-3-rest groups
			// the watcher produces, e.g. "1234567890123" becomes "1234-567-890-123". This needs at
			// least 10 characters, or substring throws.
			textPhone.setText(saved_phone.substring(0, 4)+"-"+saved_phone.substring(4, 7)+"-"+saved_phone.substring(7, 10)+"-"+saved_phone.substring(10));
		}
		
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callback();
			}
			
			private void callback() {
				// Dashes are stripped first, so the length and prefix checks count digits only. At
				// least 13 characters are required, starting with one of the country code strings.
				phoneNo = textPhone.getText().toString().replaceAll("-", "");
				message = textDesc.getText().toString();
				price = textPrice.getText().toString().replaceAll(",", "");
				//Check to validate the entries
				if(phoneNo.length()>=13 && (phoneNo.startsWith(getString(R.string.tz_code)) || phoneNo.startsWith(getString(R.string.kq_code)) || phoneNo.startsWith(getString(R.string.ug_code)) || phoneNo.startsWith(getString(R.string.rw_code))  || phoneNo.startsWith(getString(R.string.mz_code)))){
					//Prevent numbers from being entered as descriptions
					if(isNumeric(message)){
						Toast.makeText(getBaseContext(),getString(R.string.please_enter_a_valid_description_), Toast.LENGTH_SHORT).show();
					}
					//Prevent text from being entered as a price
					else if(!isNumeric(price)){
						Toast.makeText(getBaseContext(),getString(R.string.please_enter_a_valid_budget_), Toast.LENGTH_SHORT).show();
					}
					//Price has to have at least 2 digits
					else if(price.length()<2){
						Toast.makeText(getBaseContext(),getString(R.string.please_enter_a_valid_budget_must_be_more_that_100_shs), Toast.LENGTH_SHORT).show();
					}
					//Ensure that none of the fields are empty
					else if(phoneNo.length()>0 && message.length()>0 && price.length()>0){
						sendSMS(phoneNo, message, price);
					}
					else{
						Toast.makeText(getBaseContext(),getString(R.string.please_enter_a_phone_number_description_and_budget), Toast.LENGTH_SHORT).show();
					}
				}
				else{
					Toast.makeText(getBaseContext(),getString(R.string.please_enter_a_valid_cell_phone_number_example_0713405440_), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		TextWatcher mTextEditorWatcher = new TextWatcher() {
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	//show how many characters are left
		    	limitText.setText(String.valueOf(80-s.length()));
		    }
		    public void afterTextChanged(Editable s) {
		    }
		};
		textDesc.addTextChangedListener(mTextEditorWatcher);
		
		// With no saved city, the city picker is opened on top. This screen stays underneath and
		// is shown again afterwards.
		city = getBuyerCity();
		if(city.isEmpty()){
			Intent intent = new Intent(context, CityBuyerActivity.class);
			startActivity(intent);
		}
		else{
			//tell the user that recent requests are in the menu
			String notificationText = getString(R.string.press_the_menu_button_to_see_recent_requests_by_other_customers);
			
			Toast.makeText(this, notificationText, Toast.LENGTH_SHORT).show();
		}
		
		textPrice.addTextChangedListener(new TextWatcher() {

	        @Override
	        public void afterTextChanged(Editable s) {
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count,
	                int after) {
	        }

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before,
	                int count) {
	        	// insertCommaIntoNumber calls setText, which re-enters this watcher. The equality
	        	// check there ends the loop once the text is already formatted.
	        	insertCommaIntoNumber(textPrice,s);
            }
	    });
		
	}
	
	//code for number formating
	private void insertCommaIntoNumber(EditText etText, CharSequence s) {
	    try {
	        if (s.toString().length() > 0) { // if there is data in the editText
	        String convertedStr;
	        convertedStr = s.toString();
	            // While decimals are being typed, "12." and "12.0" are left alone so the point and
	            // zeros are not formatted away. Only a non-zero fraction is reformatted.
	            if (s.toString().contains(".")) { // if using decimals
	            if (chkConvert(s.toString())) { // does the string contain a number greater than 0
	            // The pattern keeps at most two decimals, e.g. "1234.567" becomes "1,234.57".
	            convertedStr = customFormat("###,###.##",Double.parseDouble(s.toString().replace(",", ""))); // format the number
	                }
	            } else { // if not using decimals
	            // E.g. "1234" or "1,2345" becomes "12,345" once commas are removed and the number
	            // is regrouped.
	            convertedStr = customFormat("###,###.##",Double.parseDouble(s.toString().replace(",", ""))); // format the number
	            }
	        if (!etText.getText().toString().equals(convertedStr) && (convertedStr.length() > 0)) {
	            etText.setText(convertedStr); // set the EditText
	            // setText moves the cursor to the start, so it is put back at the end for
	            // continued typing.
	            etText.setSelection(etText.getText().length()); // put the cursor on the end
	            }
	        }
	    } catch (NullPointerException e) {
	           e.printStackTrace();
	    }
	}

	public boolean chkConvert(String s) {
	    boolean test = true; // a boolean statement used for checking that the number is not all zeros
	    // split drops trailing empty strings, so "12." yields one element and counts as a whole
	    // number.
	    String[] tempArray = s.split("\\."); // search for decimals
	    if (tempArray.length > 1) {
	           // E.g. "12.05" gives 5 and is reformatted; "12.00" gives 0 and is not.
	           if (Double.parseDouble(tempArray[1]) > 0) { // is it not a whole number
	              test = true;
	           } else {
	              test = false;
	           }
	    } else {
	        test = false;
	    }
	   return test;
	}

	public String customFormat(String pattern, double value) {
	    DecimalFormat myFormatter = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
	    String output = myFormatter.format(value);
	    return output;
	}
	
	public String getBuyerCity() {
		String city_shared = "";
		SharedPreferences settings = getSharedPreferences("patadeal", MODE_PRIVATE);
		city_shared = settings.getString("BUYER_CITY", "");
		if(city_shared.isEmpty()){city_shared="";}
		return city_shared;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contact, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    	case R.id.action_show_requests:
		    	Intent intent = new Intent(context, BuyerRequestActivity.class);
		    	intent.putExtra("category", category);
		    	startActivity(intent);
		    	break;
		    case R.id.action_change_city:
		    	Intent city_intent = new Intent(context, CityBuyerActivity.class);
				startActivity(city_intent);
	    	break;
	    }
	    return true;
	}
	
	//count failed sends and deliveries
	int bad = 0;
	//messages whose send result has not arrived yet, and the receivers that wait for the results
	int pending = 0;
	BroadcastReceiver sentReceiver, deliveredReceiver;
	private void countFailure(){
		bad++;
	}
	
	//function to send primary notification SMS to vendors
	private void sendSMS(String phoneNo, String message, String price){
		//check if the user has internet connection
		if(isNetworkConnected()){
			 new RetrieveContacts().execute();
		}else{
			//there is no internet connection so prompt the user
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
	
	//function to send SMS to vendors
	private void sendSMSMsg(List<String>receivers){
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";
		
		// Both intents broadcast the action strings that the receivers below filter on, so each
		// send and delivery result reaches them.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
		        new Intent(SENT), 0);
		                
		PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
		 		  new Intent(DELIVERED), 0);
		                
		//---when the SMS has been sent---
		sentReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// Every listed failure code goes through countFailure, which increments the field
				// counter. RESULT_OK is ignored.
				switch (getResultCode())
				{
		            case Activity.RESULT_OK:
		                break;
		            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
		            	countFailure();
		                break;
		            case SmsManager.RESULT_ERROR_NO_SERVICE:
		                countFailure();
		            	break;
		            case SmsManager.RESULT_ERROR_NULL_PDU:
		                countFailure();
		                break;
		            case SmsManager.RESULT_ERROR_RADIO_OFF:
		                countFailure();
		            	break;
				}
				//the outcome is shown once the result of every message sent has arrived
				if(--pending == 0){
					showOutcome();
				}
			}
		};
		
		                
		//---when the SMS has been delivered---
		deliveredReceiver = new BroadcastReceiver(){ 
		      @Override 
		      public void onReceive(Context context, Intent intent) { 
		          switch (getResultCode())
		          {
		              case Activity.RESULT_OK:
		                  break;
		              case Activity.RESULT_CANCELED:
		            	  countFailure();
		                  break;                        
		          }
		      } 
		  }; 
		                
		  // Registered before any message is sent, so results for the first message can be
		  // received.
		  registerReceiver(sentReceiver, new IntentFilter(SENT));
		  registerReceiver(deliveredReceiver, new IntentFilter(DELIVERED));
	  
		  //initialize SMSManager
	      try {
	    	    SmsManager smsManager = SmsManager.getDefault();
	    	    //loop through all numbers retrieved from vendors
	    	    for(String receiver:receivers){
	    	    	//check that the cell is valid
	    	    	if(!(receiver==null) && receiver.length() == 13){
	    	    		//format the price
	    	    		DecimalFormat formatter = new DecimalFormat("###,###,###");
	    	    		double doublePrice = Double.parseDouble(price);
	    	    		// The same sentPI and deliveredPI are reused for every receiver.
	    	    		smsManager.sendTextMessage(receiver, null, getString(R.string.request_from_)+phoneNo+getString(R.string._looking_for_)+message.trim()+"  ["+getString(R.string.budget)+":"+formatter.format(doublePrice)+" "+returnCurrency()+"]"+"\n"+getString(R.string._sent_via_patadeal), sentPI, deliveredPI);
	    	    		pending++;
	    	    		//short pause between messages
	    	    		Thread.sleep(10);
	    	       	}
	    	    }
	      } catch (Exception e) {
	    	  Toast.makeText(getApplicationContext(),
	  				getString(R.string.message_send_failed_please_try_again_later_),
	  				Toast.LENGTH_LONG).show();
	       e.printStackTrace();
	       finish();
	       return;
	    }
	      
	      //with no message sent no result comes, so the outcome is shown at once
	      if(pending == 0){
	    	  showOutcome();
	      }
	}
	
	//tells the user whether any send or delivery failed and closes the screen
	private void showOutcome(){
	      if(bad>0){
	    	  //there were bad messages
	    	  displaySMSError();
	      }
	      else{
	    	  Toast.makeText(getApplicationContext(),getString(R.string.congratulations_notification_sent_please_resend_after_a_week_if_you_don_t_receive_any_responses_),
	    				Toast.LENGTH_LONG).show();
	       
	      }
	      
	      finish();
	    	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//the SMS receivers wait for the results while the screen is open and are released with it
		if(sentReceiver != null){
			unregisterReceiver(sentReceiver);
			unregisterReceiver(deliveredReceiver);
		}
	}
	/**
	 * Background Async Task to  get list of receivers to send notif via SMS
	 * */
	class RetrieveContacts extends AsyncTask<String, String, String> {
		List<String> receivers = new ArrayList<String>();
		
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ContactActivity.this);
			pDialog.setMessage(getString(R.string.retrieving_vendors));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * getting contacts from url
		 * */
		protected String doInBackground(String... args) {
            String err_msg = null;
			// Building Parameters
            JSONObject json = null;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// These fields were set by the click handler before the task started, and the city is
			// read fresh from preferences.
			params.add(new BasicNameValuePair("category", category));
			params.add(new BasicNameValuePair("phone", phoneNo));
			params.add(new BasicNameValuePair("desc", message));
			params.add(new BasicNameValuePair("budget", price));
			params.add(new BasicNameValuePair("city", getBuyerCity()));
	
				// getting contacts in json from url
				
			try{
				JSONParser jsonParser = new JSONParser(); 
	    		json = jsonParser.makeHttpRequest(GETVENDORCONTACTSFORSMS_URL, "POST", params);
			}catch(Exception e){
				e.printStackTrace();
				}
			//check if there was an error
            if(json==null){
            	// json stays null when the request throws, so network failures and empty responses
            	// both end here.
            	err_msg = getString(R.string.request_failed_please_check_your_internet_connection_and_try_again);
            	return err_msg;
            }else{
            try {
					// Checking for SUCCESS TAG
            		int success = json.getInt(TAG_SUCCESS); 
					if (success == 1) {
						// Getting Array of receivers
						JSONArray jsonreceivers = json.getJSONArray("posts");
	
						// looping through All Contacts
						for (int i = 0; i < jsonreceivers.length(); i++) {
							JSONObject c = jsonreceivers.getJSONObject(i);
	
							// Storing each json item in variable
							String phone = c.getString("phone");
							receivers.add(phone);
						}
						//return message
						err_msg = json.getString(TAG_MESSAGE);
						return err_msg;
	                    
					} else {
						err_msg = json.getString(TAG_MESSAGE);
						return err_msg;
					}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
            // Reached only after a JSONException, so the result is null and onPostExecute shows
            // nothing.
            return err_msg;
							
		}

		/**
		 * After completing background task Dismiss the progress dialog **
		 * *
		 */
		protected void onPostExecute(String result) {
			// dismiss the dialog after getting all vendors
			pDialog.dismiss();
			// The server message must match this text exactly. Any other non-null message, even
			// after contacts were read, is treated as no vendors.
			if (result == null || result.compareTo("Vendors Available. Request Sent!")==0) {
				//do nothing
				
			}else{
				Toast.makeText(ContactActivity.this,
						getString(R.string.sorry_no_active_vendors), Toast.LENGTH_LONG).show();
				
			}
			// receivers was filled in doInBackground and is read here on the UI thread after the
			// task finished.
			if(result != null && result.compareTo("Vendors Available. Request Sent!")==0){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// The vendor count is prefixed to the localized question text.
				builder.setMessage(receivers.size()+getString(R.string.vendors_found_would_you_like_to_send_them_a_sms_notification));
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	//check that the sim card is active before you can send the messages out
                    	TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    	int simState = telMgr.getSimState();
                    	// Messages go out only when the SIM is ready. The listed problem states
                    	// show the SMS error, and any other state does nothing.
                    	switch (simState) {
                    	   case TelephonyManager.SIM_STATE_ABSENT:
                    		   displaySMSError();
                    		   break;
                    	   case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                    		   displaySMSError();
                    		   break;
                    	   case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                    		   displaySMSError();
                    		   break;
                    	   case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                    		   displaySMSError();
                    		   break;
                    	   case TelephonyManager.SIM_STATE_READY:
                    		 //send sms
         	    			sendSMSMsg(receivers);
                    		   break;
                    	   case TelephonyManager.SIM_STATE_UNKNOWN:
                    		   displaySMSError();
                    		   break;
                    	   }
                    	
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                         dialog.cancel();
                         //tell the user that once they login, vendors will see their request 
                 		 Toast.makeText(getApplicationContext(),
                 				getString(R.string.vendors_will_see_your_request_the_next_time_they_sign_on_),
                 				Toast.LENGTH_LONG).show();
                 		
                          // Declining still closes the screen, since the request was already
                          // posted to the server.
                          finish();
                    }
                });
               AlertDialog alertDialog = builder.create();
               alertDialog.show();
			}
		}

	}

}
