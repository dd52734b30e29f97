/*
 * Covers the seller's view of buyer requests (RequestActivity), the call, SMS and send-product
 * choices on a request, and OfferProductActivity. That screen prices an offer and posts it only
 * after the seller confirms a two-week expiry. shopWithRequest seeds one active Nairobi phone
 * vendor, one matching buyer request and product 1 at 200. Results are checked on screen and also
 * by querying getofferprods.php as a given buyer, which shows which buyers an offer actually
 * reaches.
 */
package renteto.patadeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;

import webservice.Store;

/** The seller answers customer requests and sends offers. */
public class SellerRequestsTest extends AppTest {

    static final String VENDOR = "0712345678", BUYER = "0722000111";

    /** An active vendor in Nairobi selling phones, with product 1 at 200 and one buyer request. */
    private void shopWithRequest() {
        synchronized (backend.store) {
            Store.Vendor v = new Store.Vendor(VENDOR);
            v.city = "Nairobi";
            v.categories.add("Mobile Phones");
            backend.store.vendors.put(VENDOR, v);
            backend.store.vendors.get(VENDOR).active = true;
            // The Request arguments are buyer phone, category, description, budget, city and time.
            // The description row later shows the budget as "20000 Shs".
            backend.store.requests.add(new Store.Request(BUYER, "Mobile Phones", "Need a Samsung",
                    "20000", "Nairobi", Instant.now()));
            Store.Product p = new Store.Product(backend.store.newProductId(), VENDOR, Instant.now());
            p.title = "Samsung S5";
            p.price = "200";
            backend.store.products.put(p.id, p);
        }
    }

    private static RequestActivity requests() {
        return start(RequestActivity.class, new Intent(app(), RequestActivity.class).putExtra("phone", VENDOR));
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }
    @Test
    public void requestLeadsToCallSmsOrSendingAProductToThatCustomer() {
        // In Swahili the category on the row is shown translated, while the store keeps the
        // English name.
        prefs("LANGUAGE", "sw");
        shopWithRequest();
        RequestActivity requests = requests();
        ListView list = requests.findViewById(R.id.listViewBuyerRequest);
        // Rows exist only after measure and layout. Without these, getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals(BUYER + "|Simu za Mkononi", text(row, R.id.From) + "|" + text(row, R.id.subject));
        assertTrue(text(row, R.id.description).contains("Need a Samsung\nBudget: 20000 Shs"));

        tap(list, 0);
        // The choice indices on a request are 1 to call, 2 to text and 0 to send a product. The
        // first two build tel: and smsto: URIs from the buyer's phone.
        choose(1);
        assertEquals("tel:" + BUYER, next(requests).getDataString());
        tap(list, 0);
        choose(2);
        assertEquals("smsto:" + BUYER, next(requests).getDataString());
        tap(list, 0);
        choose(0);
        Intent products = next(requests);
        // Sending a product opens the seller's own list with the buyer attached as customer_phone.
        assertEquals("seller_activity|" + VENDOR + "|" + BUYER, extras(products, "caller", "phone", "customer_phone"));
        ViewProductsActivity mine = start(ViewProductsActivity.class, products);
        tap(mine.findViewById(R.id.list_prod_view), 0);
        // In a list opened for a customer, choice 1 leads to the offer screen addressed to that
        // customer, product 1 at 200.
        choose(1);
        Intent offer = next(mine);
        assertEquals(OfferProductActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(VENDOR + "|" + BUYER + "|1|200", extras(offer, "phone", "customer_phone", "prod_id", "price"));
    }

    @Test
    public void theAppComesBackOnceAfterEachCallToACustomerAndNotAfterOtherCalls() {
        shopWithRequest();
        RequestActivity requests = requests();
        ListView list = requests.findViewById(R.id.listViewBuyerRequest);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Two rounds show that every customer call brings the app back, not just the first one.
        for (int call = 0; call < 2; call++) {
            tap(list, 0);
            choose(1);
            assertEquals("tel:" + BUYER, next(requests).getDataString());
            // After the call ends, MainActivity opens exactly once, and the following null shows
            // nothing else was queued.
            callEnds();
            assertEquals(MainActivity.class.getName(), next(requests).getComponent().getClassName());
            assertNull(next(requests));
        }
        callEnds();  // a call of the seller's own
        assertNull(next(requests));
    }

    @Test
    public void inOfferModeTheOfferGoesFromTheSellerToTheChosenCustomer() {
        shopWithRequest();
        // In offer mode the product and price come in as extras, so choosing the request goes
        // straight to the offer intent instead of the product list.
        RequestActivity requests = start(RequestActivity.class, new Intent(app(), RequestActivity.class)
                .putExtra("phone", VENDOR).putExtra("offer", true).putExtra("prod_id", "1").putExtra("price", "200"));
        ListView list = requests.findViewById(R.id.listViewBuyerRequest);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        tap(list, 0);
        choose(0);
        assertEquals(VENDOR + "|" + BUYER + "|1|200", extras(next(requests), "phone", "customer_phone", "prod_id", "price"));
    }

    @Test
    public void noRequestsClosesTheScreen() {
        shopWithRequest();
        synchronized (backend.store) {
            // The request list closes itself when there is nothing to show.
            backend.store.requests.clear();
        }
        assertTrue(requests().isFinishing());
    }

    private static OfferProductActivity offerScreen(String customer) {
        // The offer screen opens with product 1 at 200 for the given customer. A null customer is
        // not used here.
        return start(OfferProductActivity.class, new Intent(app(), OfferProductActivity.class).putExtra("phone", VENDOR)
                .putExtra("customer_phone", customer).putExtra("prod_id", "1").putExtra("price", "200"));
    }

    /** Presses an offer button and answers the two-week question. */
    private static void offer(Activity screen, int button, int answer) {
        screen.findViewById(button).performClick();
        // Every offer button first raises the two-week expiry question. The chosen answer then
        // decides whether anything is sent.
        assertEquals(app().getString(R.string.offer_will_expire_in_2_weeks_press_yes_to_continue),
                shadowOf(dialog()).getMessage().toString());
        dialog().getButton(answer).performClick();
        // Idling lets the offer request finish before a test checks toasts or the service.
        idle();
    }

    /** The offer price of the first product in a Nairobi buyer's offers list, or null for none. */
    private static String offerSeenBy(String buyer) throws Exception {
        // Asks the service for the offers a Nairobi buyer sees. A reply without "posts" means the
        // buyer sees none.
        JSONObject json = post("getofferprods.php", "city", "Nairobi", "phone", buyer);
        return json.has("posts") ? json.getJSONArray("posts").getJSONObject(0).getString("offer") : null;
    }

    @Test
    public void discountOfferForOneCustomerReachesOnlyThatBuyer() throws Exception {
        shopWithRequest();
        OfferProductActivity screen = offerScreen(BUYER);
        assertEquals("200", text(screen, R.id.TextViewOrigPriceValue));
        assertEquals("190", text(screen, R.id.textViewOfferPrice));
        ((SeekBar) screen.findViewById(R.id.seekBarPrice)).setProgress(30);
        assertEquals("25.0|150", text(screen, R.id.textViewPercentValue) + "|" + text(screen, R.id.textViewOfferPrice));

        // Declining keeps the screen open and posts nothing, so the buyer still sees no offer.
        offer(screen, R.id.buttonDiscount, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        assertEquals(null, offerSeenBy(BUYER));
        offer(screen, R.id.buttonDiscount, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.offer_sent), toast());
        assertTrue(screen.isFinishing());
        assertEquals("150", offerSeenBy(BUYER));
        // A buyer other than the addressed one sees nothing, because the offer is tied to BUYER.
        assertEquals(null, offerSeenBy("0733000222"));
    }

    @Test
    public void aRefusedOfferIsShownAndTheScreenStays() {
        // Without shopWithRequest the store has no product 1, so the service refuses. The app
        // shows the service's text as the toast and leaves the screen open.
        OfferProductActivity screen = offerScreen(BUYER);  // product 1 is unknown to the service
        offer(screen, R.id.buttonDiscount, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Unknown product", toast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void offerAtOriginalPriceOrToAllCustomers() throws Exception {
        shopWithRequest();
        offer(offerScreen(BUYER), R.id.ButtonOrig, DialogInterface.BUTTON_POSITIVE);
        synchronized (backend.store) {
            // An original-price offer is stored with an empty price, and the buyer then sees it as
            // "0".
            assertEquals("", backend.store.offers.get(0).price);
        }
        assertEquals("0", offerSeenBy(BUYER));
        assertEquals(null, offerSeenBy("0733000222"));

        OfferProductActivity screen = offerScreen(BUYER);
        // Making the offer public disables the original-price button. The discounted offer at 190
        // then reaches a buyer it was never addressed to.
        screen.findViewById(R.id.toggleButtonPublic).performClick();
        assertFalse(screen.findViewById(R.id.ButtonOrig).isEnabled());
        offer(screen, R.id.buttonDiscount, DialogInterface.BUTTON_POSITIVE);
        assertEquals("190", offerSeenBy("0733000222"));
    }
}
