/*
 * Drives the push path from end to end. A c2dm RECEIVE broadcast is sent, the service start it
 * causes is run by hand through GcmIntentService, and the notification posted under
 * NOTIFICATION_ID is read back from the shadow NotificationManager. push() does that sequence, and
 * opens() also checks the title and unwraps the notification's PendingIntent into the intent a tap
 * would launch. The tests cover seller and buyer message kinds, status message types, a missing
 * message, and whether the buyer's phone registration carries the stored registration_id into the
 * backend store.
 */
package renteto.patadeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushNotificationTest extends AppTest {

    /** Sends the c2dm push as the device does, runs the service start it causes, returns what it posted. */
    private static Notification push(String message, String type) {
        // The action and the package category copy a real device delivery, so the app's own
        // receiver is the one that picks the broadcast up.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("renteto.patadeal")
                .putExtra("message", message).putExtra("message_type", type);
        app().sendBroadcast(push);
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // service start it causes can be read.
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        // If the receiver started nothing, getNextStartedService gives null and this line fails
        // before any notification is looked at.
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the IntentService is built
        // around the exact intent the receiver sent and its work runs synchronously here.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A null result here means nothing was posted under that id, and the "posts nothing" tests
        // rely on that.
        return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    /** The intent a tap on the notification of a plain push opens; checks its title. */
    private static Intent opens(String message, int title) {
        // A null type stands for an ordinary content push, as opposed to the deleted_messages and
        // send_error status types.
        Notification n = push(message, null);
        assertEquals(app().getString(title), shadowOf(n).getContentTitle().toString());
        // getSavedIntent unwraps the PendingIntent, so callers can assert on the target activity
        // and extras a tap would deliver.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void sellerPushesOpenSignInOrSellerOptions() {
        // The two arrays are parallel: messages[i] must show titles[i], and the loop runs each
        // seller message through both sign-in states.
        String[] messages = {"Product Request", "Add Product"};
        int[] titles = {R.string.patadeal_request_received, R.string.easily_add_products_using_your_phone};
        for (int i = 0; i < 2; i++) {
            // An empty VENDOR_PASS counts as signed out, so the tap leads to SellerActivity. Once
            // a pass and phone are stored, the same push leads to SellerOptionsActivity.
            prefs("VENDOR_PASS", "");
            assertEquals(SellerActivity.class.getName(), opens(messages[i], titles[i]).getComponent().getClassName());
            prefs("VENDOR_PASS", "x");
            prefs("VENDOR_PHONE", "+255712345678");
            assertEquals(SellerOptionsActivity.class.getName(), opens(messages[i], titles[i]).getComponent().getClassName());
        }
    }

    @Test
    public void buyerPushesOpenOffersOrRecentProducts() {
        Intent offers = opens("New Offer", R.string.patadeal_new_deal_added);
        assertEquals(ViewAllProductsActivity.class.getName(), offers.getComponent().getClassName());
        // Both buyer pushes open the same screen, and only these boolean extras tell an offer push
        // apart from a new-products push.
        assertTrue(offers.getBooleanExtra("offer_push", false));
        Intent recent = opens("New Products", R.string.patadeal_new_products);
        assertEquals(ViewAllProductsActivity.class.getName(), recent.getComponent().getClassName());
        assertTrue(recent.getBooleanExtra("recent_push", false));
    }

    @Test
    public void deletedOrFailedPushesPostNothing() {
        // A message is present in both cases, yet neither status type posts a notification.
        assertNull(push("New Offer", "deleted_messages"));
        assertNull(push("New Offer", "send_error"));
    }

    @Test
    public void aPushWithoutMessagePostsNothing() {
        assertNull(push(null, null));
    }

    @Test
    public void buyerPhoneRegistrationSendsTheLauncherRegistrationId() {
        // Goes through the launcher's customer button to BuyerActivity, then reuses
        // BuyerHomeTest's phone entry so that registration runs as a user would trigger it.
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.buttonCustomer).performClick();
        start(BuyerActivity.class, next(main));
        BuyerHomeTest.enterPhone("+255712345678");
        // All backend store access in these tests holds the store's lock.
        synchronized (backend.store) {
            // The regId recorded for the buyer must equal the registration_id that the app keeps
            // in its preferences.
            assertEquals(pref("registration_id"), backend.store.buyers.get("+255712345678").regId);
        }
    }
}
