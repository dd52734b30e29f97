/*
 * Tests the buyer's product browsing in ViewAllProductsActivity against the web service's Store.
 * Before each test, the buyer's city and phone go into preferences and one vendor is added in that
 * city. Each test adds vendors, products, offers or favourites under the store's lock, then starts
 * the activity on the "Mobile Phones" category. Rows are read by asking the list's adapter for
 * fresh views. The cases cover the city and category narrowing, drawer vendor entries, the push
 * extras, offers, favourites, pictures, an empty category and no network.
 */
package renteto.patadeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import webservice.Store;

public class BrowseProductsTest extends AppTest {

    /**
     * Favourites are keyed by BUYER, the phone stored in preferences.
     */
    static final String MAMA = "+255700000001", BABA = "+255700000002", BUYER = "+255711111111";

    @Before
    public void buyerInDar() {
        prefs("BUYER_CITY", "Dar es Salaam");
        prefs("BUYER_PHONE", BUYER);
        vendor(backend, MAMA, "Mama Shop", "Dar es Salaam");
    }

    @Test
    public void categoryProductsOfTheCityShowTheirDetailsAndNarrowByTitle() {
        // This vendor is in another city, so its product must not be listed.
        vendor(backend, BABA, "Kampala Phones", "Kampala");
        // This vendor is in the buyer's city, yet the expected count of 2 leaves its product out.
        vendor(backend, "+255700000009", "Patadeal Team", "Dar es Salaam");
        product(backend, MAMA, "Nokia 3310", "15000", "per kg", "Mobile Phones", true);
        // Its avail "0" is expected as "Out of stock", and the unit "par article" as "per item".
        product(backend, MAMA, "Samsung S5", "200000", "par article", "Mobile Phones", false).avail = "0";
        product(backend, MAMA, "Hammer", "5000", "per item", "Tools", false);
        product(backend, BABA, "Tecno", "90000", "per item", "Mobile Phones", false);
        product(backend, "+255700000009", "Demo", "1", "per item", "Mobile Phones", false);
        // Two rows remain: the first vendor's two phones. The hammer is in another category and
        // the other two products are left out as noted above.
        ListView list = products(browse(new Intent()));

        assertEquals(2, list.getAdapter().getCount());
        // Rows come in reverse order of adding, so the second phone is row 0.
        View samsung = row(list, 0), nokia = row(list, 1);
        assertEquals("Nokia 3310", text(nokia, R.id.title));
        // 15000 shows with a thousands separator and the stored unit.
        assertEquals("Price: 15,000 Shs per kg", text(nokia, R.id.price));
        assertEquals("Available", text(nokia, R.id.avail));
        // The 3x3 picture is decoded back to a bitmap 3 pixels wide.
        assertEquals(3, ((BitmapDrawable) ((ImageView) nokia.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());
        assertEquals("Price: 200,000 Shs per item", text(samsung, R.id.price));
        assertEquals("Out of stock", text(samsung, R.id.avail));

        // Lower-case "NOK" still keeps one row, so the title filter ignores case.
        search((EditText) list.getRootView().findViewById(R.id.inputSearchProd), "NOK", list, 1);
        assertEquals("Nokia 3310", text(row(list, 0), R.id.title));
    }

    @Test
    public void drawerListsVendorsByCountAndShowsOnesProducts() {
        vendor(backend, BABA, "Baba Shop", "Dar es Salaam");
        product(backend, BABA, "Tecno", "90000", "per item", "Mobile Phones", false);
        product(backend, MAMA, "Nokia 3310", "15000", "per item", "Mobile Phones", false);
        product(backend, MAMA, "Samsung S5", "200000", "per item", "Mobile Phones", false);
        ViewAllProductsActivity a = browse(new Intent());
        ListView drawer = a.findViewById(R.id.list_slidermenu);

        // Six entries: the four fixed pages plus one for each vendor.
        assertEquals(6, drawer.getAdapter().getCount());
        // "All products" counts all three products of the category.
        assertEquals("3", text(row(drawer, 0), R.id.counter));
        for (int i = 1; i < 4; i++) {
            // The three fixed pages after the first have a null counter, which the ViewBinder
            // hides.
            assertEquals(View.GONE, row(drawer, i).findViewById(R.id.counter).getVisibility());
        }
        // Reusing row 1's view, whose counter is GONE, checks that the binder makes it visible
        // again for a vendor entry.
        View recycled = drawer.getAdapter().getView(4, row(drawer, 1), drawer);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.counter).getVisibility());
        // The vendor with two products comes before the one with one.
        assertEquals("Mama Shop", entry(drawer, 4).get("title"));
        assertEquals("2", text(recycled, R.id.counter));
        assertEquals("Baba Shop", entry(drawer, 5).get("title"));
        // A vendor entry reloads the list with select_vendor, leaving only that vendor's product.
        tap(drawer, 5);
        ListView list = products(a);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Tecno", text(row(list, 0), R.id.title));
    }

    @Test
    public void newProductsPushOpensOnTheLastWeeksProducts() {
        product(backend, MAMA, "Nokia 3310", "15000", "per item", "Mobile Phones", false);
        // Made 8 days ago, it falls outside the recent page.
        product(backend, MAMA, "Hammer", "5000", "per item", "Tools", false).created = Instant.now().minus(Duration.ofDays(8));
        ViewAllProductsActivity a = browse(new Intent().putExtra("recent_push", true));

        assertTrue(a.getFragmentManager().findFragmentById(R.id.frame_container) instanceof RecentProductsFragment);
        ListView list = products(a);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Nokia 3310", text(row(list, 0), R.id.title));
    }

    @Test
    public void offerPushOpensOnOffersWithTheirDiscount() {
        Store.Product phone = product(backend, MAMA, "Nokia 3310", "300", "per item", "Mobile Phones", false);
        Store.Product hammer = product(backend, MAMA, "Hammer", "5000", "per item", "Tools", false);
        // Price 300 offered at 200 gives (300 - 200) / 300 = 33% discount.
        offer(phone.id, "200");
        // An offer with an empty price is expected to show the normal price.
        offer(hammer.id, "");
        ViewAllProductsActivity a = browse(new Intent().putExtra("offer_push", true));

        assertTrue(a.getFragmentManager().findFragmentById(R.id.frame_container) instanceof OfferProductsFragment);
        ListView list = products(a);
        assertEquals("Price: 5,000 Shs per item", text(row(list, 0), R.id.price));
        assertEquals("Offer price: 200 Shs per item\n(33% discount)", text(row(list, 1), R.id.price));
    }

    @Test
    public void favouritesAreAddedFromTheListShownAndDeleted() {
        Store.Product phone = product(backend, MAMA, "Nokia 3310", "15000", "per item", "Mobile Phones", false);
        ViewAllProductsActivity a = browse(new Intent());
        tap(products(a), 0);
        // Dialog entry 1 adds the tapped product to favourites, stored with the buyer's phone and
        // the product id.
        choose(1);
        assertEquals("Product added to favourites", toast());
        assertTrue(backend.store.favourites.contains(new Store.Favourite(BUYER, phone.id)));

        // Drawer entry 3 is the favourites page.
        tap((ListView) a.findViewById(R.id.list_slidermenu), 3);
        ListView list = products(a);
        assertTrue(a.getFragmentManager().findFragmentById(R.id.frame_container) instanceof FavoriteProductsFragment);
        assertEquals("Nokia 3310", text(row(list, 0), R.id.title));
        tap(list, 0);
        // On the favourites page, the same entry deletes, emptying both the list and the store.
        choose(1);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(backend.store.favourites.isEmpty());
    }

    @Test
    public void pagesTellTheirListOfTheRowsTheyLoad() {
        Store.Product phone = product(backend, MAMA, "Nokia 3310", "300", "per item", "Mobile Phones", false);
        offer(phone.id, "200");
        synchronized (backend.store) {
            backend.store.favourites.add(new Store.Favourite(BUYER, phone.id));
        }
        ViewAllProductsActivity a = null;
        // The empty extra name sets no push, so the first pass shows the category page.
        for (String push : new String[] {"", "recent_push", "offer_push"}) { // the category's page, then the pushes'
            // create() without idling leaves the load's result queued on the main looper, which
            // assertListTold relies on.
            a = Robolectric.buildActivity(ViewAllProductsActivity.class, new Intent(app(), ViewAllProductsActivity.class)
                    .putExtra(push, true).putExtra("category", "Mobile Phones")).create().get();
            assertListTold(products(a));
        }
        shadowOf((ListView) a.findViewById(R.id.list_slidermenu)).performItemClick(3);
        // The click only queues the fragment transaction; running it puts the favourites list in
        // place before it is read.
        a.getFragmentManager().executePendingTransactions();
        assertListTold(products(a));
    }

    /** The list counts what its adapter holds while the load's result waits for the UI thread, and after. */
    private static void assertListTold(ListView list) {
        // Before idling, the ListView's count must already equal the adapter's.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        idle();
        assertEquals(1, list.getCount());
    }

    @Test
    public void pictureOpensFullScreenAndSellerInfoOpensTheShop() {
        product(backend, MAMA, "Nokia 3310", "15000", "per item", "Mobile Phones", true);
        product(backend, MAMA, "Samsung S5", "200000", "per item", "Mobile Phones", false);
        ViewAllProductsActivity a = browse(new Intent());
        ListView list = products(a);
        row(list, 0).findViewById(R.id.image).performClick();
        // The product without a picture starts nothing when its image is tapped.
        assertNull(next(a));
        row(list, 1).findViewById(R.id.image).performClick();
        ProductImageActivity picture = start(ProductImageActivity.class, next(a));
        assertEquals("Nokia 3310", picture.getTitle().toString());
        assertEquals(3, ((BitmapDrawable) ((ImageView) picture.findViewById(R.id.fullprodimage)).getDrawable()).getBitmap().getWidth());

        tap(list, 1);
        // Dialog entry 0 opens the shops search narrowed to the product's vendor, with caller
        // "buyer".
        choose(0);
        Intent shops = next(a);
        assertEquals(TabSearchProductShops.class.getName(), shops.getComponent().getClassName());
        assertEquals("Mama Shop", shops.getStringExtra("vendor"));
        assertEquals("buyer", shops.getStringExtra("caller"));
    }

    @Test
    public void anEmptyCategorySaysSoAndCountsNothing() {
        ViewAllProductsActivity a = browse(new Intent());
        assertEquals("No products available at this time", toast());
        // The counter of an empty category reads "0".
        assertEquals("0", entry((ListView) a.findViewById(R.id.list_slidermenu), 0).get("counter"));
    }

    @Test
    public void offlineTheBuyerIsTold() {
        // With no active network, the activity shows the no-connection dialog.
        shadowOf(network()).setActiveNetworkInfo(null);
        browse(new Intent());
        assertEquals(app().getString(R.string.no_internet_connection), shadowOf(dialog()).getMessage().toString());
    }

    private ViewAllProductsActivity browse(Intent extras) {
        return start(ViewAllProductsActivity.class, extras.setClass(app(), ViewAllProductsActivity.class)
                .putExtra("category", "Mobile Phones"));
    }

    private void offer(String productId, String price) {
        synchronized (backend.store) {
            // The offer runs from now for 14 days.
            backend.store.offers.add(new Store.Offer(productId, price, "1", "", Instant.now(), Instant.now().plus(Duration.ofDays(14))));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> entry(ListView drawer, int i) {
        return (Map<String, Object>) drawer.getAdapter().getItem(i);
    }

    private static ListView products(Activity a) {
        return a.findViewById(R.id.list_prod_view);
    }

    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    static void vendor(webservice.WebService backend, String phone, String name, String city) {
        synchronized (backend.store) {
            Store.Vendor v = new Store.Vendor(phone);
            v.name = name;
            v.city = city;
            v.location = "Kariakoo";
            backend.store.vendors.put(phone, v);
        }
    }

    /** A product of the vendor, added now, with a 3x3 PNG picture if asked. */
    static Store.Product product(webservice.WebService backend, String vendor, String title, String price, String unit,
                                 String category, boolean picture) {
        synchronized (backend.store) {
            // Each product takes the store's next id and is created now, so it counts as recent.
            Store.Product p = new Store.Product(backend.store.newProductId(), vendor, Instant.now());
            p.title = title;
            p.price = price;
            p.unit = unit;
            p.category = category;
            if (picture) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // The bitmap is compressed to PNG and stored as Base64 in the product's picture
                // field.
                Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
                p.picture = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
            }
            backend.store.products.put(p.id, p);
            return p;
        }
    }
}
