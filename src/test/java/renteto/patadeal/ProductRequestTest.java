/*
 * Checks the buyer's request form. Its fields are validated one at a time, a valid request is
 * stored on the server, and the app then offers to text the category's vendors in the buyer's
 * city. Texts go out through the platform SMS manager, and the outcome depends on the sent and
 * delivered reports that come back as broadcasts. Tests seed vendors in the store, fill the form,
 * answer the offer dialog, and then play the phone's reports back as ordered broadcasts that carry
 * a result code. The per-category request list is checked separately, with its background work
 * held back so the test can see when rows appear.
 */
package renteto.patadeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;

import webservice.Store;

/** A buyer's product request reaches the category's vendors by SMS. */
public class ProductRequestTest extends AppTest {

    /**
     * BUYER has 13 characters including its country code, the same shape as the vendor numbers
     * that get a text.
     */
    static final String BUYER = "+255713405440", CATEGORY = "Mobile Phones", CITY = "Dar es Salaam";

    private void vendor(String phone, String city, String category) {
        Store.Vendor v = new Store.Vendor(phone);
        v.city = city;
        // Each seeded vendor serves a single category in a single city, and only the store entry
        // is written.
        v.categories.add(category);
        synchronized (backend.store) { backend.store.vendors.put(phone, v); }
    }

    private static ContactActivity contact() {
        // The form takes its city from the stored buyer city and its category from the capitalized
        // extra.
        prefs("BUYER_CITY", CITY);
        return start(ContactActivity.class, new Intent(app(), ContactActivity.class).putExtra("Category", CATEGORY));
    }

    /** Fills the form as a buyer types it and presses send. */
    private static void send(ContactActivity c, String phone, String desc, String budget) {
        ((EditText) c.findViewById(R.id.editTextProdTitle)).setText(phone);
        ((EditText) c.findViewById(R.id.editTextProdDets)).setText(desc);
        ((EditText) c.findViewById(R.id.EditTextProdPriceSMS)).setText(budget);
        c.findViewById(R.id.buttonProdDetsSubmit).performClick();
        idle();
    }

    /** The result of one sent message ("SMS_SENT") or delivery ("SMS_DELIVERED"), as the phone reports it. */
    private static void smsResult(String action, int code) {
        // An ordered broadcast with an initial result code lets the receiver read that code
        // through getResultCode(), as it would read one set by the phone; a plain broadcast
        // carries no code.
        app().sendOrderedBroadcast(new Intent(action), null, null, null, code, null, null);
        idle();
    }

    private Store.Request lastRequest() {
        // Requests are read as a list, and the test takes the last entry as the newest.
        synchronized (backend.store) { return backend.store.requests.get(backend.store.requests.size() - 1); }
    }

    @Test
    public void requestIsStoredAndYesTextsEachVendor() {
        // Three vendors share the buyer's city and category, so the offer counts three; one number
        // lacks the country code, so only two texts should go out.
        vendor("+255700000001", CITY, CATEGORY);
        vendor("+255700000002", CITY, CATEGORY);
        vendor("0700000003", CITY, CATEGORY);  // not 13 characters: no SMS
        vendor("+255700000004", "Arusha", CATEGORY);
        ContactActivity c = contact();
        send(c, BUYER, "Samsung S4", "150000");
        Store.Request r = lastRequest();
        assertEquals(BUYER + " " + CATEGORY + " Samsung S4 150000 " + CITY,
                r.phone + " " + r.category + " " + r.desc + " " + r.budget + " " + r.city);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("3 vendors"));
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+255700000002", sms.getDestinationAddress());
        // The text carries the budget with thousands separators and "Shs", two spaces before the
        // bracket, and a signature line.
        assertEquals("Request from " + BUYER + " looking for Samsung S4  [Budget:150,000 Shs]\nSent via Patadeal", sms.getText());
        // Two successful sent reports, one for each texted vendor, come before the success toast
        // and the form closing.
        smsResult("SMS_SENT", Activity.RESULT_OK);
        smsResult("SMS_SENT", Activity.RESULT_OK);
        assertTrue(toast().startsWith("Congratulations"));
        assertTrue(c.isFinishing());
    }

    @Test
    public void aFailedSendOrDeliveryShowsTheSmsError() {
        vendor("+255700000001", CITY, CATEGORY);
        vendor("+255700000002", CITY, CATEGORY);
        for (String failed : new String[] {"SMS_SENT", "SMS_DELIVERED"}) {
            ContactActivity c = contact();
            send(c, BUYER, "Samsung S4", "1000");
            answer(DialogInterface.BUTTON_POSITIVE);
            smsResult("SMS_SENT", Activity.RESULT_OK);
            // The first round fails the second sent report with no service. The second round fails
            // a delivery report and still sends the last sent report. Both rounds must end in the
            // SMS error toast and the form closing.
            smsResult(failed, failed.equals("SMS_SENT") ? SmsManager.RESULT_ERROR_NO_SERVICE : Activity.RESULT_CANCELED);
            if (failed.equals("SMS_DELIVERED")) smsResult("SMS_SENT", Activity.RESULT_OK);
            assertTrue(toast().startsWith("SMS sending error"));
            assertTrue(c.isFinishing());
        }
    }

    @Test
    public void noOrAMissingSimSendsNoSms() {
        vendor("+255700000001", CITY, CATEGORY);
        // Clears the record first, so the final null check sees only what this test sent.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        ContactActivity c = contact();
        send(c, BUYER, "Samsung S4", "1000");
        // Declining the offer still closes the form, with a toast that vendors will see the
        // request later.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Vendors will see your request the next time they sign on.", toast());
        assertTrue(c.isFinishing());
        // With the SIM absent, accepting the offer ends in the SMS error, and nothing reaches the
        // SMS manager.
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        send(contact(), BUYER, "Samsung S4", "1000");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toast().startsWith("SMS sending error"));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void frenchBudgetOfAThousandIsSent() {
        prefs("LANGUAGE", "fr");
        ContactActivity c = contact();
        c.setLocale("fr");
        send(c, BUYER, "Samsung S4", "1000");
        // Under French the field shows "1,000" after sending, while the stored budget is "1000",
        // so the separator is removed before the request goes out.
        assertEquals("1,000", ((EditText) c.findViewById(R.id.EditTextProdPriceSMS)).getText().toString());
        assertEquals("1000", lastRequest().budget);
    }

    @Test
    public void missingOrBadFieldsAreRefusedWithTheirMessage() {
        ContactActivity c = contact();
        // Only one message shows per send, phone first. "12345" is refused as a description, and a
        // budget of 5 is below the 100 Shs minimum.
        send(c, "", "Samsung S4", "1000");
        assertEquals("Please enter a valid cell phone number, example +255713405440.", toast());
        send(c, BUYER, "", "1000");
        assertEquals("Please enter a phone number, a description and a budget", toast());
        send(c, BUYER, "Samsung S4", "");
        assertEquals("Please enter a valid budget.", toast());
        send(c, BUYER, "12345", "1000");
        assertEquals("Please enter a valid description.", toast());
        send(c, BUYER, "Samsung S4", "5");
        assertEquals("Please enter a valid budget, more than 100 Shs", toast());
        // None of the refused sends stored a request.
        synchronized (backend.store) { assertTrue(backend.store.requests.isEmpty()); }
    }

    @Test
    public void withoutVendorsTheRequestIsKeptAndNoSmsGoesOut() {
        // The only vendor is in another city, so the offer is replaced by the no-vendors toast,
        // yet the request itself is still stored.
        vendor("+255700000001", "Arusha", CATEGORY);
        send(contact(), BUYER, "Samsung S4", "1000");
        assertEquals("Sorry, no active vendors", toast());
        assertEquals(BUYER, lastRequest().phone);
    }

    @Test
    public void showRequestsListsOtherBuyersRequestsOfTheCategory() {
        synchronized (backend.store) {
            // Two requests from another buyer, only one of them in this category.
            backend.store.requests.add(new Store.Request("+255700000009", CATEGORY, "iPhone 5", "500000", CITY, Instant.now()));
            backend.store.requests.add(new Store.Request("+255700000009", "Medicines", "Aspirin", "1000", CITY, Instant.now()));
        }
        ContactActivity c = contact();
        c.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_requests));
        Intent intent = next(c);
        assertEquals(CATEGORY, intent.getStringExtra("category"));
        List<Runnable> background = new ArrayList<>();
        // Collects the async task's work instead of running it, so the test decides when it runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        BuyerRequestActivity requests = start(BuyerRequestActivity.class, intent);
        ListView list = requests.findViewById(android.R.id.list);
        background.get(0).run(); // the list's rows change only on the main thread, with the notification
        // Once the background work has run the list is still empty; idle delivers the main-thread
        // update, and the single matching row appears.
        assertEquals(0, list.getAdapter().getCount());
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("iPhone 5", ((Map<?, ?>) list.getAdapter().getItem(0)).get("description"));
    }

    @Test
    public void noRequestsInTheCategoryClosesTheList() {
        // A category with no requests shows a toast and closes the list.
        BuyerRequestActivity requests = start(BuyerRequestActivity.class,
                new Intent(app(), BuyerRequestActivity.class).putExtra("category", CATEGORY));
        assertEquals("Sorry, no requests found. Please check again later", toast());
        assertTrue(requests.isFinishing());
    }
}
