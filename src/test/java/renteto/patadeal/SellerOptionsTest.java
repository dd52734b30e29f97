/*
 * Checks the seller home screen, SellerOptionsActivity, and the sign-in screen that leads to it.
 * Before each test a vendor record keyed by PHONE is put into the backend store, and the matching
 * VENDOR_* preferences are written, so the app sees a signed-in vendor. That vendor is inactive
 * unless a test sets active. press() lets the looper run one second after a click so the
 * navigation it triggers has happened, and assertOpened() checks both the target screen and that
 * PHONE travels along as the "phone" extra.
 */
package renteto.patadeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import webservice.Store;

public class SellerOptionsTest extends AppTest {

    /**
     * The same value is used as the store key and as the VENDOR_PHONE preference, so the screen's
     * lookups find the stored vendor.
     */
    static final String PHONE = "+255712345678";

    /**
     * Runs before each test, so every test starts from the same vendor record and preferences.
     */
    @Before
    public void storedVendor() {
        synchronized (backend.store) {
            Store.Vendor v = new Store.Vendor(PHONE);
            v.name = "Juma Electronics";
            v.city = "Dar es Salaam";
            v.locale = "Ilala";
            backend.store.vendors.put(PHONE, v);
        }
        prefs("VENDOR_PHONE", PHONE);
        // Any non-empty pass marks the vendor as signed in. The tests blank it to simulate logout.
        prefs("VENDOR_PASS", "x");
        prefs("VENDOR_NAME", "Juma Electronics");
        prefs("VENDOR_LOCATION", "Samora Avenue");
        prefs("VENDOR_CITY", "Dar es Salaam");
        prefs("VENDOR_LOCALE", "Ilala");
    }

    @Test
    public void theStoredPhoneSignsInAgainUnlessLoggedOut() {
        // While the pass is stored, signing in with the stored phone goes straight to the options
        // screen. With the pass blanked, the same phone is sent on to CityActivity to register,
        // carrying the phone as an extra.
        assertEquals(SellerOptionsActivity.class.getName(), signIn(PHONE).getComponent().getClassName());
        prefs("VENDOR_PASS", "");
        Intent registration = signIn(PHONE);
        assertEquals(CityActivity.class.getName(), registration.getComponent().getClassName());
        assertEquals(PHONE, registration.getStringExtra("phone"));
    }

    @Test
    public void anInactiveVendorIsAskedToActivate() {
        SellerOptionsActivity options = start(SellerOptionsActivity.class);
        // storedVendor never sets active, so each of the three buttons must show this exact text
        // and start nothing.
        String activate = "Please send the word ACTIVATE to +255713000000 to sign up for a premium account";
        for (int button : new int[] {R.id.buttonViewCustomerRequest, R.id.buttonMyProduct, R.id.buttonAddProduct}) {
            press(options, button);
            assertEquals(activate, toast());
            // next() returning null confirms that the refused button did not navigate.
            assertNull(next(options));
        }
    }

    @Test
    public void anActiveVendorOpensRequestsProductsAndAddProduct() {
        synchronized (backend.store) {
            // Marking the stored vendor active is what lets the three buttons navigate instead of
            // showing the activation message.
            backend.store.vendors.get(PHONE).active = true;
        }
        SellerOptionsActivity options = start(SellerOptionsActivity.class);
        press(options, R.id.buttonViewCustomerRequest);
        assertOpened(options, RequestActivity.class);
        press(options, R.id.buttonMyProduct);
        assertOpened(options, ViewProductsActivity.class);
        press(options, R.id.buttonAddProduct);
        assertOpened(options, SellerProductActivity.class);
    }

    @Test
    public void editShopInfoOpensTheInfoOrWithoutLocaleTheCity() {
        SellerOptionsActivity options = start(SellerOptionsActivity.class);
        press(options, R.id.buttonEditShopInfo);
        // The info screen is filled from the stored name and locale preferences, as the two extras
        // show.
        Intent edit = next(options);
        assertEquals(InfoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Juma Electronics", edit.getStringExtra("name"));
        assertEquals("Ilala", edit.getStringExtra("locale"));

        // With the locale blanked, editing shop info first goes through city choice rather than
        // straight to the info form.
        prefs("VENDOR_LOCALE", "");
        press(options, R.id.buttonEditShopInfo);
        assertEquals(CityActivity.class.getName(), next(options).getComponent().getClassName());
    }

    @Test
    public void logoutBlanksThePassAndChangeUserKeepsIt() {
        SellerOptionsActivity options = start(SellerOptionsActivity.class);
        // Change user and logout both return to SellerActivity. Only logout clears VENDOR_PASS,
        // while change user leaves "x" in place.
        options.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_user));
        assertEquals(SellerActivity.class.getName(), next(options).getComponent().getClassName());
        assertEquals("x", pref("VENDOR_PASS"));

        // A fresh screen is started because the first one has already navigated away.
        options = start(SellerOptionsActivity.class);
        options.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout_vendor));
        assertEquals(SellerActivity.class.getName(), next(options).getComponent().getClassName());
        assertEquals("", pref("VENDOR_PASS"));
    }

    /**
     * Types the phone into the sign-in form and submits it. The result is the intent the screen
     * started, or null if it refused.
     */
    private static Intent signIn(String phone) {
        SellerActivity seller = start(SellerActivity.class);
        ((EditText) seller.findViewById(R.id.editVendorPhone)).setText(phone);
        seller.findViewById(R.id.sign_in_button).performClick();
        return next(seller);
    }

    /** Taps a button and lets its animation end. */
    private static void press(SellerOptionsActivity options, int button) {
        options.findViewById(button).performClick();
        // Clicks whose navigation waits for an animation only start their activity after this
        // one-second idle. Reading next() before it would find nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Besides the target class, every screen opened from the options carries the vendor phone.
     */
    private static void assertOpened(SellerOptionsActivity options, Class<?> screen) {
        Intent intent = next(options);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(PHONE, intent.getStringExtra("phone"));
    }
}
