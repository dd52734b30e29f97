/*
 * Lets a vendor offer a product to a customer, either at a discount chosen on a seek bar or at the
 * original price, and posts the offer to the server. onCreate reads the product id, the phones and
 * the price from the launching intent. It wires the seek bar to the price and percent labels, and
 * keeps the original-price button disabled while the offer is public. Both offer buttons fill
 * final_price and final_public, ask for confirmation, and on yes start SaveProductOffer when a
 * network is active. That task posts those fields behind a progress dialog and finishes the
 * activity once the server reports success.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferProductActivity extends Activity {

	final Context context = this;
	SeekBar priceBar;
	ToggleButton publicToggle;
	/**
	 * final_price and final_public are set by the offer buttons just before SaveProductOffer
	 * starts, and its background thread reads them.
	 */
	String final_price;
	String final_public;
	Button discountOfferButton;
	Button origPriceOfferButton;
	String phone;
	String customer_phone;
	String prod_id;
	Intent intent;
	TextView percentValue;
	TextView origPrice;
	String orig_price;
	TextView offerPrice;
	/**
	 * When true the offer can only be public: the toggle is locked on and the original-price
	 * button stays disabled.
	 */
	Boolean public_only;

    private ProgressDialog pDialog;
    final String TAG_SUCCESS = "success";
    final String TAG_MESSAGE = "message";
    final String ADDPRODUCTOFFER_URL = AppConfiguration.getBaseURL()
			+ "addproductoffer.php";
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// getLanguageShared falls back to en and so never returns an empty string, which means a
		// language is reapplied after every configuration change.
		if (!getLanguageShared().equals(""))
			setLocale(getLanguageShared());
	}

	/**
	 * Reads the saved language code from the patadeal preferences, using en when none is stored.
	 */
	public String getLanguageShared() {
		SharedPreferences settings = getSharedPreferences("patadeal", MODE_PRIVATE);
		String lang = settings.getString("LANGUAGE", "");
		if (lang.isEmpty()) {
			lang = "en";
		}

		return lang;
	}

	/**
	 * Makes lang the default locale and pushes a fresh configuration holding it into the base
	 * context's resources, so strings loaded afterwards resolve in that language.
	 */
	public void setLocale(String lang) {

		Locale myLocale = new Locale(lang);
		Locale.setDefault(myLocale);
		android.content.res.Configuration config = new android.content.res.Configuration();
		config.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offer_product);

		intent = getIntent();
		// price must be a whole-number string: it is parsed with Integer.valueOf below and on
		// every seek bar move, and Integer.valueOf throws NumberFormatException otherwise.
		orig_price = intent.getStringExtra("price");
		phone = intent.getStringExtra("phone");
		customer_phone = intent.getStringExtra("customer_phone");
		prod_id = intent.getStringExtra("prod_id");
		public_only = intent.getBooleanExtra("public_only", false);

		priceBar = (SeekBar) findViewById(R.id.seekBarPrice);
		publicToggle = (ToggleButton) findViewById(R.id.toggleButtonPublic);
		discountOfferButton = (Button) findViewById(R.id.buttonDiscount);
		origPriceOfferButton = (Button) findViewById(R.id.ButtonOrig);
		origPrice = (TextView) findViewById(R.id.TextViewOrigPriceValue);
		offerPrice = (TextView) findViewById(R.id.textViewOfferPrice);
		percentValue = (TextView) findViewById(R.id.textViewPercentValue);

		origPrice.setText(orig_price);

		// The toggle is checked before its listener is attached, so the original-price button has
		// to be disabled here directly.
		if (public_only) {
			origPriceOfferButton.setEnabled(false);
			publicToggle.setChecked(true);
			publicToggle.setEnabled(false);
		}

		// Each seek bar step is 2.5% of the original price
		offerPrice.setText(String.valueOf((int) (38
				* Integer.valueOf(orig_price) * 2.5 / 100)));
		// Progress runs from 0 to 39, which gives offers from 0% to 97.5% of the price. The start
		// of 38 is 95%: for a price of 200 the label shows 200*38*2.5/100 = 190 and the discount
		// reads (40-38)*2.5 = 5.0. Both labels are filled by hand because the change listener is
		// attached only afterwards.
		priceBar.setMax(39);
		priceBar.setProgress(38);
		percentValue.setText(String.valueOf(5.0));

		priceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The offer is truncated to an int, so a price of 99 at progress 38 gives 94.05,
				// shown as 94. The discount label is the complement: progress 39 reads 2.5 and
				// progress 0 reads 100.0.
				offerPrice
						.setText(String.valueOf((int) (Integer.valueOf(orig_price)
								* progress * 2.5 / 100)));
				percentValue.setText(String.valueOf((40 - progress) * 2.5));

			}
		});

		publicToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// A public offer can only be made at the discounted price, so the
						// original-price button follows the toggle.
						if (isChecked) {
							origPriceOfferButton.setEnabled(false);
						} else {
							origPriceOfferButton.setEnabled(true);
						}
					}
				});

		discountOfferButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The price sent is the label text, which is the truncated whole number derived
				// from the seek bar.
				final_price = offerPrice.getText().toString();

				if (publicToggle.isChecked()) {
					final_public = "1";
				} else {
					final_public = "0";
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						OfferProductActivity.this.context);
				builder.setMessage(
						getString(R.string.offer_will_expire_in_2_weeks_press_yes_to_continue))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										// With no active network nothing is sent and no message is
										// shown; the dialog simply closes.
										if (isNetworkConnected())
											new SaveProductOffer().execute();

									}
								});
				builder.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {

							}
						});
				final AlertDialog alert = builder.create();
				alert.show();

			}

		});

		origPriceOfferButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// An original-price offer is always private and sends an empty price string rather
				// than the price from the intent.
				final_public = "0";
				final_price = "";

				AlertDialog.Builder builder = new AlertDialog.Builder(
						OfferProductActivity.this.context);
				builder.setMessage(
						getString(R.string.offer_will_expire_in_2_weeks_press_yes_to_continue))
						.setCancelable(false)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										if (isNetworkConnected())
											new SaveProductOffer().execute();

									}
								});
				builder.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {

							}
						});
				final AlertDialog alert = builder.create();
				alert.show();

			}

		});
	}


	/**
	 * Only checks that some network is active, not that the server can be reached, so
	 * SaveProductOffer still has to handle a null reply.
	 */
	private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
             // There are no active networks.
             return false;
        } else
             return true;
  }

	class SaveProductOffer extends AsyncTask<String, String, String> {

		List<String> receivers = new ArrayList<String>();
		// Set when the server saves the offer.
		boolean sent;

		/**
		 * Posts the offer fields and returns the server's message, or a connection-failure text
		 * when no JSON came back. sent is set only when success is 1. A reply lacking success or
		 * message returns null, and onPostExecute then shows no toast.
		 */
		@Override
		protected String doInBackground(String... args) {

			JSONObject json = null;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("prod_id", prod_id));
			params.add(new BasicNameValuePair("price", final_price));
			params.add(new BasicNameValuePair("public_offer", final_public));
			params.add(new BasicNameValuePair("customer_phone", customer_phone));
			params.add(new BasicNameValuePair("vendor", phone));

			try {
				JSONParser jsonParser = new JSONParser();
				json = jsonParser.makeHttpRequest(ADDPRODUCTOFFER_URL, "POST",
						params);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String message;
			if (json == null) {
				return getString(R.string.request_failed_please_check_your_internet_connection_and_try_again);
			} else {
				try {
					Integer success = json.getInt(TAG_SUCCESS);

					if (success == 1) {
						sent = true;
						message = json.getString(TAG_MESSAGE);

						return message;
					} else {

						message = json.getString(TAG_MESSAGE);

						return message;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			return null;

		}

		/**
		 * After completing background task show the result, close the
		 * activity once the offer is saved and dismiss the progress dialog
		 **/
		protected void onPostExecute(String result) {

			// A saved offer is confirmed and closes the activity. Otherwise the server's or the
			// failure message is shown, and the vendor can try again.
			if (sent) {
				Toast.makeText(OfferProductActivity.this,
						getString(R.string.offer_sent), Toast.LENGTH_LONG)
						.show();

				OfferProductActivity.this.finish();
			} else if (result != null)
				Toast.makeText(OfferProductActivity.this, result,
						Toast.LENGTH_LONG).show();

			// Reached on every path, including the one that called finish(), so the dialog is
			// closed whether or not the offer was saved.
			pDialog.dismiss();

		}

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(OfferProductActivity.this);
			pDialog.setMessage(getString(R.string.sending_offer_));
			pDialog.setIndeterminate(false);
			// Cancelling this dialog does not cancel the task, and the activity still finishes
			// when the offer is saved.
			pDialog.setCancelable(true);

			pDialog.show();

		}
	}
	/**
	 * Returns true without inflating any menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
