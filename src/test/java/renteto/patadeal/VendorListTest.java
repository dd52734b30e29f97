package renteto.patadeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

import webservice.Store;

/** A buyer lists the vendors of a category in the buyer's city and reaches them. */
public class VendorListTest extends AppTest {

    /**
     * CITY must match BUYER_CITY in buyerAndVendors, or no vendor is listed.
     */
    static final String CATEGORY = "Mobile Phones", CITY = "Dar es Salaam";

    private Store.Vendor vendor(String phone, String name, String locale, String pseller) {
        Store.Vendor v = new Store.Vendor(phone);
        v.name = name;
        v.location = "Main Street";
        v.city = CITY;
        v.locale = locale;
        v.pseller = pseller;
        v.categories.add(CATEGORY);
        synchronized (backend.store) { backend.store.vendors.put(phone, v); }
        return v;
    }

    @Before
    public void buyerAndVendors() {
        // Preferences are written before any activity starts, because the list's fetch reads the
        // buyer's city and phone from them.
        prefs("BUYER_CITY", CITY);
        prefs("BUYER_PHONE", "+255713405440");
        vendor("+255700000001", "Simu Shop", "Kinondoni", "0");
        vendor("+255700000002", "Kariakoo Phones", "Ilala", "0");
        vendor("+255700000003", "Juma", "Ilala", "1");
        vendor("+255700000004", "Patadeal Test", "Ilala", "0");
        // vendor() already stored this same object, so changing its city here moves the stored
        // vendor out of the buyer's city.
        Store.Vendor elsewhere = vendor("+255700000005", "Arusha Phones", "Njiro", "0");
        elsewhere.city = "Arusha";
        // The product belongs to +255700000001, which gives Simu Shop the check mark and the
        // five-entry action menu.
        Store.Product p = new Store.Product("7", "+255700000001", Instant.now());
        p.title = "Samsung S4";
        p.price = "450000";
        p.picture = png();
        synchronized (backend.store) { backend.store.products.put(p.id, p); }
    }

    /**
     * Encodes a real 2×2 PNG in Base64 so the app can decode the picture; sellerActions checks
     * that the product's image is not null.
     */
    private static String png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    private static SellerListMenuActivity sellers() {
        return start(SellerListMenuActivity.class, new Intent(app(), SellerListMenuActivity.class).putExtra("category", CATEGORY));
    }

    private static ListView list(SellerListMenuActivity a) {
        return a.findViewById(android.R.id.list);
    }

    /** Each row as "name phone" plus " ✓" when the check mark shows. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            // The "product" value is a drawable id, and only checkmark2 counts as a check mark.
            rows.add(row.get("name") + " " + row.get("phone") + (row.get("product").equals(R.drawable.checkmark2) ? " ✓" : ""));
        }
        return rows;
    }

    private static List<String> drawer(SellerListMenuActivity a) {
        List<String> entries = new ArrayList<>();
        // The counter is the String that drawerItem stored, so an empty locale still shows as "0".
        for (Map<String, Object> e : a.drawerItems) entries.add(e.get("title") + " " + e.get("counter"));
        return entries;
    }

    @Test
    public void listsTheCitysVendorsOfTheCategoryWithCheckMarks() {
        SellerListMenuActivity a = sellers();
        // Of the four vendors in the city, Juma is private and Patadeal Test is not expected. That
        // leaves two public rows with dash-formatted phones, and a drawer of "All sellers" 2, one
        // entry per locale, and "Private sellers" 1.
        assertEquals(List.of("Simu Shop +255-700-000-001 ✓", "Kariakoo Phones +255-700-000-002"), rows(list(a)));
        assertEquals(List.of("All sellers 2", "Ilala 1", "Kinondoni 1", "Private sellers 1"), drawer(a));
    }

    @Test
    public void shortPhoneNumbersAreListedAsTheyCome() {
        vendor("0712345", "Duka", "Ilala", "0");
        vendor("07123", "Mama", "Ilala", "1");
        SellerListMenuActivity a = sellers();
        assertEquals("Duka 0712345", rows(list(a)).get(2));
        // With two locales, drawer position 3 is the private sellers entry, where Mama follows
        // Juma.
        tap(a.findViewById(R.id.list_slidermenu), 3);
        assertEquals("Mama 07123", rows(list(a)).get(1));
    }

    @Test
    public void drawerNarrowsToALocaleOrToThePrivateSellers() {
        SellerListMenuActivity a = sellers();
        ListView drawer = a.findViewById(R.id.list_slidermenu);
        tap(drawer, 1);
        assertEquals(List.of("Kariakoo Phones +255-700-000-002"), rows(list(a)));
        // Position 3 is "Private sellers"; the private row's phone text is expected as shown.
        tap(drawer, 3);
        assertEquals(List.of("Juma +255-700-000003"), rows(list(a)));
        tap(drawer, 0);
        assertEquals(2, rows(list(a)).size());
    }

    /** Taps a seller's row, chooses an action and returns the intent it started, if any. */
    private static Intent act(SellerListMenuActivity a, int row, int action) {
        tap(list(a), row);
        choose(action);
        return next(a);
    }

    @Test
    public void sellerActions() {
        SellerListMenuActivity a = sellers();
        // For a seller with products, the actions are 0 location, 1 products, 2 call, 3 SMS and 4
        // contact. The location action only opens a dialog, so no intent is started.
        assertEquals(null, act(a, 0, 0));
        assertEquals("Main Street Kinondoni,Dar es Salaam", shadowOf(dialog()).getMessage().toString());
        Intent call = act(a, 0, 2), sms = act(a, 0, 3), contact = act(a, 0, 4);
        assertEquals(Intent.ACTION_CALL + " tel:+255700000001", call.getAction() + " " + call.getData());
        assertEquals(Intent.ACTION_SENDTO + " smsto:+255700000001", sms.getAction() + " " + sms.getData());
        assertEquals("Simu Shop +255-700-000-001", contact.getStringExtra(ContactsContract.Intents.Insert.NAME)
                + " " + contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        Intent products = act(a, 0, 1);
        // The "caller" extra tells ViewProductsActivity that the buyer opened it, and "phone"
        // chooses whose products are fetched.
        assertEquals("buyer_activity +255700000001", products.getStringExtra("caller") + " " + products.getStringExtra("phone"));
        ViewProductsActivity view = start(ViewProductsActivity.class, products);
        assertEquals(1, view.details.size());
        assertEquals("Samsung S4", view.details.get(0).getTitle());
        assertNotNull(view.details.get(0).image);
    }

    @Test
    public void afterEachCallTheAppReturnsOnceEvenWhenTheListIsClosed() {
        // The controller is kept so the second call can destroy the screen partway through.
        ActivityController<SellerListMenuActivity> screen = Robolectric.buildActivity(SellerListMenuActivity.class,
                new Intent(app(), SellerListMenuActivity.class).putExtra("category", CATEGORY)).setup();
        idle();
        SellerListMenuActivity a = screen.get();
        ShadowTelephonyManager phone = shadowOf(app().getSystemService(TelephonyManager.class));
        for (int call = 0; call < 2; call++) {
            act(a, 0, 2);
            phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
            // On the second call the screen is destroyed between off hook and idle, yet the
            // relaunch of MainActivity is still expected, and only once.
            if (call == 1) screen.pause().stop().destroy();
            phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
            assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
            assertNull(next(a));
        }
        // A call the app did not place relaunches nothing.
        callEnds();
        assertNull(next(a));
    }

    @Test
    public void callsFromASellersProductsBringTheAppBackOncePerCall() {
        ViewProductsActivity view = start(ViewProductsActivity.class, new Intent(app(), ViewProductsActivity.class)
                .putExtra("caller", "buyer_activity").putExtra("phone", "+255700000001"));
        for (int call = 1; call <= 3; call++) { // two calls to the seller, then one of the buyer's own
            if (call < 3) {
                tap(view.findViewById(R.id.list_prod_view), 0);
                choose(0);
                assertEquals(Intent.ACTION_CALL, next(view).getAction());
            }
            callEnds();
            int relaunches = 0;
            while (next(view) != null) relaunches++;
            assertEquals(call < 3 ? 1 : 0, relaunches);
        }
    }

    @Test
    public void sellerWithoutProductsGetsTheFourActionMenu() {
        SellerListMenuActivity a = sellers();
        tap(list(a), 1);
        // A seller without products has no products entry, so call, SMS and contact move down to
        // 1, 2 and 3.
        assertEquals(4, shadowOf(dialog()).getItems().length);
        assertEquals("tel:+255700000002", act(a, 1, 1).getData().toString());
        assertEquals("smsto:+255700000002", act(a, 1, 2).getData().toString());
        assertEquals(ContactsContract.Intents.Insert.ACTION, act(a, 1, 3).getAction());
    }

    @Test
    public void leavingWhileTheListLoadsStillSaysNoVendors() {
        // The activity never resumes and is destroyed before the looper runs, so the fetch's
        // result arrives with no screen.
        Robolectric.buildActivity(SellerListMenuActivity.class, new Intent(app(), SellerListMenuActivity.class)
                .putExtra("category", "Medicines")).create().start().stop().destroy();
        // The toast is still expected after the screen is gone.
        idle(); // the loaded list arrives after the screen is gone
        assertEquals("Sorry, no vendors found. Please check again later", toast());
    }

    @Test
    public void noVendorsIsSaid() {
        SellerListMenuActivity a = start(SellerListMenuActivity.class,
                new Intent(app(), SellerListMenuActivity.class).putExtra("category", "Medicines"));
        assertEquals("Sorry, no vendors found. Please check again later", toast());
        // With no vendors there are no locale entries, only the two fixed ones, each counting 0.
        assertEquals(List.of("All sellers 0", "Private sellers 0"), drawer(a));
    }
}
