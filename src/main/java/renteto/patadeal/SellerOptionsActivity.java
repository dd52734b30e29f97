/*
 * Seller menu screen that checks with the server whether the vendor's account is active, then
 * sends the vendor to one of four follow-up screens. onCreate starts GetActiveStatus, which posts
 * the stored vendor phone and saves the reply in the active field while a progress dialog blocks
 * input. Each of the four buttons plays a slide animation on itself and a different one on the
 * other three. The listener on the clicked button's animation decides, when it ends, which screen
 * to open or whether to show a toast. Vendor details come from the "patadeal" preferences file,
 * and onResume shows again any buttons hidden before a launch.
 */
package renteto.patadeal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SellerOptionsActivity extends Activity{
	private Button myproductButton , addproductButton, viewrequestButton, editshopinfoButton;
	/**
	 * Stays false until GetActiveStatus finishes, and also stays false when the request or parse
	 * fails, so the gated buttons show the activation toast in those cases.
	 */
	Boolean active = false;
	private ProgressDialog pDialog;
	/**
	 * Built once per instance by appending the script name to the base URL from AppConfiguration.
	 */
	final String GETSELLERACTIVE_URL = AppConfiguration.getBaseURL()+"getselleractive.php";
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // getLanguageShared falls back to "en" when no language is stored, so the locale is
	    // reapplied after every configuration change.
	    if(!getLanguageShared().equals("")){ setLocale(getLanguageShared()); }
	}
	
	/**
	 * Reads the LANGUAGE key and substitutes "en" when it is missing or empty, so callers always
	 * get a language code.
	 */
	public String getLanguageShared() {
		SharedPreferences prefs = getSharedPreferences("patadeal", MODE_PRIVATE);
		String pname = prefs.getString("LANGUAGE", "");
		if (pname.isEmpty()) {
			pname = "en";
		}
		return pname;
	}
	
	/**
	 * Changes the JVM default locale and the base context resources, so later string lookups use
	 * the new language; views already on screen are not reloaded.
	 */
	public void setLocale(String lang) {
	    Locale myLocale = new Locale(lang);
	    Locale.setDefault(myLocale);
	    Configuration config = new Configuration();
	    config.locale = myLocale;
	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_options);
		// The none animation slides the other direction and its listener does nothing when it
		// ends; one instance is shared by whichever three buttons were not clicked.
		Animation shake_leftnone = AnimationUtils.loadAnimation( this,R.anim.anim_translate_right);
		shake_leftnone.setAnimationListener(new AnimationClickListener(AnimationType.none));

		// Each clickable action gets its own Animation object because the listener, and with it
		// the action to run, is bound to the animation rather than to the button.
		Animation shake_leftviewrequest = AnimationUtils.loadAnimation( this,R.anim.anim_translate_left);
		shake_leftviewrequest.setAnimationListener(new AnimationClickListener(AnimationType.ViewRequest));

		Animation shake_leftedit = AnimationUtils.loadAnimation( this,R.anim.anim_translate_left);
		shake_leftedit.setAnimationListener(new AnimationClickListener(AnimationType.EditInfo));

		Animation shake_leftviewproduct = AnimationUtils.loadAnimation( this,R.anim.anim_translate_left);
		shake_leftviewproduct.setAnimationListener(new AnimationClickListener(AnimationType.ViewProducts));

		Animation shake_leftaddproduct = AnimationUtils.loadAnimation( this,R.anim.anim_translate_left);
		shake_leftaddproduct.setAnimationListener(new AnimationClickListener(AnimationType.AddProducts));


		// execute runs onPreExecute on this thread at once, so the progress dialog is already
		// showing before the buttons are wired up.
		new GetActiveStatus().execute();

		viewrequestButton = (Button) findViewById(R.id.buttonViewCustomerRequest);
		viewrequestButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The clicked button gets its action animation and the other three get the shared
				// no-op one; the action itself runs only in onAnimationEnd.
				viewrequestButton.startAnimation(shake_leftviewrequest);
				editshopinfoButton.startAnimation(shake_leftnone);
				myproductButton.startAnimation(shake_leftnone);
				addproductButton.startAnimation(shake_leftnone);
			}
		});
		editshopinfoButton = (Button) findViewById(R.id.buttonEditShopInfo);
		editshopinfoButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				viewrequestButton.startAnimation(shake_leftnone);
				editshopinfoButton.startAnimation(shake_leftedit);
				myproductButton.startAnimation(shake_leftnone);
				addproductButton.startAnimation(shake_leftnone);
			}
		});
		myproductButton = (Button) findViewById(R.id.buttonMyProduct);
		myproductButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				viewrequestButton.startAnimation(shake_leftnone);
				editshopinfoButton.startAnimation(shake_leftnone);
				myproductButton.startAnimation(shake_leftviewproduct);
				addproductButton.startAnimation(shake_leftnone);
			}
		});

		addproductButton = (Button) findViewById(R.id.buttonAddProduct);
		addproductButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				viewrequestButton.startAnimation(shake_leftnone);
				editshopinfoButton.startAnimation(shake_leftnone);
				myproductButton.startAnimation(shake_leftnone);
				addproductButton.startAnimation(shake_leftaddproduct);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.seller_options, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		// Both menu entries return to SellerActivity and finish this screen; they differ only in
		// whether the stored password is cleared first.
		switch (item.getItemId())
		{
			case R.id.action_logout_vendor:
				removePassIdSharedPref();
				Intent intent_seller = new Intent(getApplicationContext(), SellerActivity.class);
				startActivity(intent_seller);
				finish();
				break;
			case R.id.action_change_user:
				Intent intent = new Intent(getApplicationContext(), SellerActivity.class);
				startActivity(intent);
				finish();
				break;
 		}
		// Returns true for every item, including unmatched ones, so no item falls through to the
		// superclass handler.
		return true;
    }
	
	/**
	 * Despite the name this reads the in-memory flag set by GetActiveStatus, not a preference
	 * value.
	 */
	public Boolean getVendorActiveShared() {
		return active;
	}
	/**
	 * Returns the stored VENDOR_PHONE, or an empty string when the key is absent; the getters
	 * below follow the same pattern for their own keys.
	 */
	public String getVendorPhoneShared() {
		SharedPreferences prefs = getSharedPreferences("patadeal", MODE_PRIVATE);
		String pname = prefs.getString("VENDOR_PHONE", "");
		if (pname.isEmpty()) {
			pname = "";
		}
		return pname;
	}
	public String getVendorLocaleShared() {
		SharedPreferences prefs = getSharedPreferences("patadeal", MODE_PRIVATE);
		String pname = prefs.getString("VENDOR_LOCALE", "");
		if (pname.isEmpty()) {
			pname = "";
		}
		return pname;
	}
	
	public String getVendorNameShared() {
		SharedPreferences prefs = getSharedPreferences("patadeal", MODE_PRIVATE);
		String pname = prefs.getString("VENDOR_NAME", "");
		if (pname.isEmpty()) {
			pname = "";
		}
		return pname;
	}
	
	public String getVendorLocationShared() {
		SharedPreferences prefs = getSharedPreferences("patadeal", MODE_PRIVATE);
		String pname = prefs.getString("VENDOR_LOCATION", "");
		if (pname.isEmpty()) {
			pname = "";
		}
		return pname;
	}
	
	public String getVendorCityShared() {
		SharedPreferences prefs = getSharedPreferences("patadeal", MODE_PRIVATE);
		String pname = prefs.getString("VENDOR_CITY", "");
		if (pname.isEmpty()) {
			pname = "";
		}
		return pname;
	}
	
	public String getVendorSellerShared() {
		SharedPreferences prefs = getSharedPreferences("patadeal", MODE_PRIVATE);
		// The key is spelled VENDOR_pSELLER, and anything that writes it must use the same
		// spelling.
		String pname = prefs.getString("VENDOR_pSELLER", "");
		if (pname.isEmpty()) {
			pname = "";
		}
		return pname;
	}
	/**
	 * Overwrites VENDOR_PASS with an empty string instead of removing the key; commit writes
	 * synchronously on the UI thread.
	 */
	public void removePassIdSharedPref() {
		SharedPreferences prefs = getSharedPreferences("patadeal", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("VENDOR_PASS", "");
		editor.commit();
	}
	/**
	 * Buttons hidden before launching another screen become visible again when the user comes
	 * back; on first start this runs right after onCreate.
	 */
	@Override
    public void onResume() {
    	super.onResume();
    	editshopinfoButton.setVisibility(View.VISIBLE);
		viewrequestButton.setVisibility(View.VISIBLE); 
		myproductButton.setVisibility(View.VISIBLE);
		addproductButton.setVisibility(View.VISIBLE);
    }
	
	/**
	 * Runs one POST off the UI thread and hands a single boolean back to the UI thread; the dialog
	 * it shows is stored in the activity's pDialog field.
	 */
	class GetActiveStatus extends AsyncTask<String, Boolean, Boolean>
	{
		List<String> receivers = new ArrayList<String>();

		@Override
		protected Boolean doInBackground(String... args)
		{
			// Any exception from the request leaves json null, which is treated as inactive
			// instead of being reported.
			JSONObject json = null;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("phone", getVendorPhoneShared()));
			try{
				JSONParser jsonParser = new JSONParser();
				json = jsonParser.makeHttpRequest(GETSELLERACTIVE_URL, "POST", params);
			}catch(Exception e){
				e.printStackTrace();
			}
			Boolean b;
			if ( json == null ){
				b = false;
			}else{
				try {
					// Only the string "1" counts as active: {"active":"1"} gives true,
					// {"active":"0"} gives false, and a reply with no active key throws
					// JSONException and also gives false.
					if ( json.getString("active").equals("1")){
						b = true;
					}else{
						b = false;
					}
				} catch (JSONException e) {
					b = false;
					e.printStackTrace();
				}
			}
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean active_bool)
        {
			// Runs on the UI thread, so listeners that read active afterwards see the server
			// result.
			active = active_bool;
            pDialog.dismiss();
        }
		@Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Not cancelable, so the user cannot tap a button until onPostExecute dismisses it.
            pDialog = new ProgressDialog(SellerOptionsActivity.this);
            pDialog.setMessage(getString(R.string.get_active));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
	}
	
	/**
	 * Tags each animation with the action to run when it finishes; none marks the shared animation
	 * played on buttons that were not clicked.
	 */
	enum AnimationType {
		ViewRequest,
		EditInfo,
		ViewProducts,
		AddProducts,
	    none;
	}

	/**
	 * Holds the action chosen at creation and runs it from onAnimationEnd, so screens open only
	 * after the slide has finished.
	 */
	private class AnimationClickListener implements Animation.AnimationListener {
		AnimationType animationType;
		
		public AnimationClickListener(AnimationType animType ) {
			this.animationType = animType;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// none has no case and falls to default, so ending the shared animation never starts
			// anything.
			switch(this.animationType) {
				case ViewRequest:
					// Request, product list and add product all require active; otherwise a toast
					// built from three string resources asks the vendor to activate a premium
					// account.
					if ( getVendorActiveShared() ){
						viewrequestButton.setVisibility(View.INVISIBLE); 
						editshopinfoButton.setVisibility(View.INVISIBLE);
						myproductButton.setVisibility(View.INVISIBLE);
						addproductButton.setVisibility(View.INVISIBLE);
						Intent requestintent = new Intent(getApplicationContext(), RequestActivity.class);
						requestintent.putExtra("phone", getVendorPhoneShared());
						startActivity(requestintent);
					}else{
						Toast toast = Toast.makeText(SellerOptionsActivity.this, getString(R.string.please_send_the_word_activate_to_)+getString(R.string.cs_phone)+getString(R.string._to_sign_up_for_a_premium_account) ,Toast.LENGTH_LONG);
			        	toast.show();
					}
					break;
				case EditInfo:
					// A stored vendor locale means shop info exists, so InfoActivity gets all six
					// fields; without it CityActivity opens with only name, phone and location,
					// and the buttons stay visible.
					if( !getVendorLocaleShared().isEmpty() ){
						viewrequestButton.setVisibility(View.INVISIBLE); 
						editshopinfoButton.setVisibility(View.INVISIBLE);
						myproductButton.setVisibility(View.INVISIBLE);
						addproductButton.setVisibility(View.INVISIBLE);
						Intent editintent = new Intent(getApplicationContext(), InfoActivity.class);
		    			editintent.putExtra("name", getVendorNameShared());
		    			editintent.putExtra("phone", getVendorPhoneShared());
		    			editintent.putExtra("location", getVendorLocationShared());
		    			editintent.putExtra("city", getVendorCityShared());
		    			editintent.putExtra("locale", getVendorLocaleShared());
		    			editintent.putExtra("pseller", getVendorSellerShared());
						startActivity(editintent);
					}else{
						Intent editintent = new Intent(getApplicationContext(), CityActivity.class);
		    			editintent.putExtra("name", getVendorNameShared());
		    			editintent.putExtra("phone", getVendorPhoneShared());
		    			editintent.putExtra("location", getVendorLocationShared());
						startActivity(editintent);
					}
					break;
				case ViewProducts:
					if ( getVendorActiveShared() ){
						viewrequestButton.setVisibility(View.INVISIBLE); 
						editshopinfoButton.setVisibility(View.INVISIBLE);
						myproductButton.setVisibility(View.INVISIBLE);
						addproductButton.setVisibility(View.INVISIBLE);
						Intent prodintent = new Intent(getApplicationContext(), ViewProductsActivity.class);
						// The caller extra tells ViewProductsActivity that it was opened from the
						// seller side.
						prodintent.putExtra("caller", "seller_activity");
						prodintent.putExtra("phone", getVendorPhoneShared());
						startActivity(prodintent);
					}else{
						Toast toast = Toast.makeText(SellerOptionsActivity.this, getString(R.string.please_send_the_word_activate_to_)+getString(R.string.cs_phone)+getString(R.string._to_sign_up_for_a_premium_account) ,Toast.LENGTH_LONG);
			        	toast.show();
					}
					
					break;
				case AddProducts:
					if ( getVendorActiveShared() ){
						viewrequestButton.setVisibility(View.INVISIBLE); 
						editshopinfoButton.setVisibility(View.INVISIBLE);
						myproductButton.setVisibility(View.INVISIBLE);
						addproductButton.setVisibility(View.INVISIBLE);
						Intent prodintent = new Intent(getApplicationContext(), SellerProductActivity.class);
						prodintent.putExtra("phone", getVendorPhoneShared());
						startActivity(prodintent);
					}else{
						Toast toast = Toast.makeText(SellerOptionsActivity.this, getString(R.string.please_send_the_word_activate_to_)+getString(R.string.cs_phone)+getString(R.string._to_sign_up_for_a_premium_account) ,Toast.LENGTH_LONG);
			        	toast.show();
					}
					
					break;
			default:
				break;
			}
			
		}

		/**
		 * Repeat and start need no handling; only the end of the slide matters.
		 */
		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
}
