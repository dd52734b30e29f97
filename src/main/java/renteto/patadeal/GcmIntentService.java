package renteto.patadeal;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Locale;

/**
 * Turns GCM pushes into notifications. IntentService runs onHandleIntent on a worker thread, one
 * intent at a time.
 */
public class GcmIntentService extends IntentService {
    /**
     * Every notification uses this id, so a new push replaces the one already shown.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    PendingIntent contentIntent_prod;

    public static final String TAG = "GCM Demo";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent is expected to carry extras; isEmpty is called without a null check.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             * */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            	
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            	
                /**
                 * If it's a regular GCM message, do some work.
                 * */
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	
            	// The "message" extra selects which notification is built.
            	String message = intent.getStringExtra("message");
            	String contentTitleFinal = intent.getStringExtra("contentTitle");
            	String contentTextFinal = intent.getStringExtra("contentText");
            	String tickerText = intent.getStringExtra("tickerText");

                // Post notification of received message. Without the "message" extra no notification
                // is selected.
                if (message != null) {
                    sendNotification(message, contentTitleFinal, contentTextFinal, tickerText);
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    // The notification texts are chosen by the message type.
    private void sendNotification(String msg, String Title, String Text, String ticker) {
        // msg must not be null, since it is compared with equals. A value matching none of the
        // four names posts nothing.
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        
		// The saved language is applied before any getString call so the notification texts follow
		// it rather than the device locale.
		setLocale(getLanguageShared());
		// Matching is exact and case-sensitive.
		if(msg.equals("Product Request")){
			final String contentTickerText = getString(R.string.new_customer_request);
			final String contentTitle = getString(R.string.patadeal_request_received);
			final String contentText = getString(R.string.click_to_login_and_respond);
			
			//User has logged in as a seller before so go to seller options page
    		if(getPassIdShared() != "" && getVendorPhoneShared() != ""){
				//Set up an intent so when user clicks notification SellerOptionActivity Activity is shown
    			contentIntent_prod = PendingIntent.getActivity(this, 0,
    	        new Intent(this, SellerOptionsActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
    		}else{
    			// With no saved vendor pass or phone, the notification opens the seller sign-in
    			// screen instead of the seller options.
    			contentIntent_prod = PendingIntent.getActivity(this, 0,
    			new Intent(this, SellerActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
    		}
            // The user's default notification sound.
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_launcher_small)
            .setLargeIcon(bm)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
            .setTicker(contentTickerText)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setVibrate(new long[]{500, 500}) 
            .setLights(Color.WHITE, 300, 300) 
            .setAutoCancel(true)
            .setSound(alarmSound);
            
			mBuilder.setContentIntent(contentIntent_prod);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}else if(msg.equals("Add Product")){
			final String contentTickerText = getString(R.string.add_your_products);
			final String contentTitle = getString(R.string.easily_add_products_using_your_phone);
			final String contentText = getString(R.string.click_to_add_your_first_product);
			
			//User has logged in as a seller before so go to seller options page
    		if(getPassIdShared() != "" && getVendorPhoneShared() != ""){
				//Set up an intent so when user clicks notification SellerOptionActivity Activity is shown
    			contentIntent_prod = PendingIntent.getActivity(this, 0,
    	        new Intent(this, SellerOptionsActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
    		}else{
    			contentIntent_prod = PendingIntent.getActivity(this, 0,
    			new Intent(this, SellerActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
    		}
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_launcher_small)
            .setLargeIcon(bm)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
            .setTicker(contentTickerText)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setVibrate(new long[]{500, 500}) 
            .setLights(Color.WHITE, 300, 300) 
            .setAutoCancel(true)
            .setSound(alarmSound);
            
			mBuilder.setContentIntent(contentIntent_prod);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}else if(msg.equals("New Offer")){
			final String contentTickerText = getString(R.string.new_deal_added);
			final String contentTitle = getString(R.string.patadeal_new_deal_added);
			final String contentText = getString(R.string.click_to_see_your_great_offers);
			// All pending intents here use request code 0. Intents differing only in extras match
			// the same PendingIntent, so FLAG_CANCEL_CURRENT replaces the older one and the new
			// offer_push or recent_push extra is delivered.
			Intent intent = new Intent(this, ViewAllProductsActivity.class);
			intent.putExtra("offer_push", true);
			//Set up an intent so when user clicks notification ViewAllProducts activity is shown with the offers
			PendingIntent contentIntent_offer = PendingIntent.getActivity(this, 0,
	        intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_launcher_small)
            .setLargeIcon(bm)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
            .setTicker(contentTickerText)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setVibrate(new long[]{500, 500}) 
            .setLights(Color.WHITE, 300, 300) 
            .setAutoCancel(true)
            .setSound(alarmSound);
            
			mBuilder.setContentIntent(contentIntent_offer);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}else if(msg.equals("New Products")){
			final String contentTickerText = getString(R.string.new_products_added);
			final String contentTitle = getString(R.string.patadeal_new_products);
			final String contentText = getString(R.string.click_to_see_recently_added_products);
			Intent intent = new Intent(this, ViewAllProductsActivity.class);
			intent.putExtra("recent_push", true);
			//Set up an intent so when user clicks notification ViewAllProducts activity is shown with the most recently added products
			PendingIntent contentIntent_new = PendingIntent.getActivity(this, 0,
	        intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_launcher_small)
            .setLargeIcon(bm)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
            .setTicker(contentTickerText)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setVibrate(new long[]{500, 500}) 
            .setLights(Color.WHITE, 300, 300) 
            .setAutoCancel(true)
            .setSound(alarmSound);
            
			mBuilder.setContentIntent(contentIntent_new);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
    }
    
  //*****************************************************************************************************
    //************************************* CHANGE LANGUAGE ON THE FLY ************************************
    //*****************************************************************************************************
	public String getLanguageShared() {
        // This is the same "patadeal" preferences file the fragment reads.
        SharedPreferences languageshared = this.getSharedPreferences("patadeal", Context.MODE_PRIVATE); 
        String language = languageshared.getString("LANGUAGE", "");
        //if no language has been set by default set it to English
        if(language.isEmpty()){
        	language = "en";
        }
    	
        return language;
    }
	
	/**
	 * Changes the default locale for the whole process, not only this service.
	 */
	public void setLocale(String lang) {
    	Locale myLocale = new Locale(lang);
    	Locale.setDefault(myLocale);
    	android.content.res.Configuration config = new android.content.res.Configuration();
    	config.locale = myLocale;
    	this.getBaseContext().getResources().updateConfiguration(config,
    	this.getBaseContext().getResources().getDisplayMetrics());
    }
    
	/**
	 * Returns "" when no vendor pass has been saved.
	 */
	public String getPassIdShared() {
        SharedPreferences passId = this.getSharedPreferences("patadeal", Context.MODE_PRIVATE); 
        String Pass = passId.getString("VENDOR_PASS", "");
        if(Pass.isEmpty()){
        	Pass = "";
        }
    	
        return Pass;
    }
    
    /**
     * Returns "" when no vendor phone has been saved.
     */
    public String getVendorPhoneShared() {
        SharedPreferences phoneNo = this.getSharedPreferences("patadeal", Context.MODE_PRIVATE); 
        String Phone = phoneNo.getString("VENDOR_PHONE", "");
        if(Phone.isEmpty()){
        	Phone = "";
        }
    	
        return Phone;
    }
}
