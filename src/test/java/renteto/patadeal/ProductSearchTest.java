/*
 * Covers the buyer's combined product and shop search screen and the seller's product list,
 * seeding the backend with the shared helpers of BrowseProductsTest. Every test starts with a
 * buyer in Dar es Salaam and three vendors, two of them in that city, so the shop page expects two
 * rows. Searches type into a filter field, and the helper is given the row count to wait for
 * before any row is read.
 */
package renteto.patadeal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static renteto.patadeal.BrowseProductsTest.product;
import static renteto.patadeal.BrowseProductsTest.row;
import static renteto.patadeal.BrowseProductsTest.vendor;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;

public class ProductSearchTest extends AppTest {

    @Before
    public void buyerInDar() {
        prefs("BUYER_CITY", "Dar es Salaam");
        vendor(backend, "+255700000001", "Mama Shop", "Dar es Salaam");
        vendor(backend, "+255700000002", "Baba Shop", "Dar es Salaam");
        vendor(backend, "+255700000003", "Kampala Phones", "Kampala");
    }

    @Test
    public void buyerSearchesProductNames() {
        TabSearchProductShops a = open(null);
        ListView list = a.findViewById(R.id.list_view);
        // With no filter, the product page lists every catalogue entry.
        assertEquals(backend.store.catalogue.size(), list.getAdapter().getCount());
        // "ham" matches "Hammer" regardless of case, leaving it as the one row.
        search((EditText) a.findViewById(R.id.inputSearch), "ham", list, 1);
        assertEquals("Hammer", list.getAdapter().getItem(0));
    }

    @Test
    public void buyerMessagesAllSellersOrListsThemForAProduct() {
        TabSearchProductShops a = open(null);
        ListView list = a.findViewById(R.id.list_view);
        // Finds the product by name, so the test does not depend on catalogue order.
        int iphone = position(list, "iPhone 6");
        tap(list, iphone);
        // The dialog title names the product's category. Item 0 opens the request form with the
        // capitalized extra, and item 1 opens the seller list with the product and category.
        assertEquals("Category: Mobile Phones", shadowOf(dialog()).getTitle().toString());
        choose(0);
        Intent contact = next(a);
        assertEquals(ContactActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals("Mobile Phones", contact.getStringExtra("Category"));

        tap(list, iphone);
        choose(1);
        Intent sellers = next(a);
        assertEquals(SellerListMenuActivity.class.getName(), sellers.getComponent().getClassName());
        assertEquals("iPhone 6", sellers.getStringExtra("product"));
        assertEquals("Mobile Phones", sellers.getStringExtra("category"));
    }

    @Test
    public void shopsPageListsTheCitysShopsAndNarrowsByName() {
        TabSearchProductShops a = open(null);
        ListView shops = a.findViewById(R.id.list_shop_view);
        // The vendor in Kampala is left out of the Dar es Salaam shop list.
        assertEquals(2, shops.getAdapter().getCount());
        search((EditText) a.findViewById(R.id.inputSearchShop), "mama", shops, 1);
        assertEquals("Mama Shop", text(row(shops, 0), R.id.shopname));
    }

    @Test
    public void searchesThatMatchNothingShowAnEmptyList() {
        TabSearchProductShops a = open(null);
        ListView shops = a.findViewById(R.id.list_shop_view);
        // A query that matches nothing empties the shop list, and the same holds for a vendor's
        // product list seen by a buyer.
        search((EditText) a.findViewById(R.id.inputSearchShop), "zzz", shops, 0);

        product(backend, "+255700000001", "Nokia 3310", "15000", "per item", "Mobile Phones", false);
        ViewProductsActivity products = start(ViewProductsActivity.class, new Intent(app(), ViewProductsActivity.class)
                .putExtra("caller", "buyer_activity").putExtra("phone", "+255700000001"));
        ListView list = products.findViewById(R.id.list_prod_view);
        search((EditText) products.findViewById(R.id.inputSearchProd), "zzz", list, 0);
    }

    @Test
    public void sellerInfoOpensOnThatShopsPhoneAndLocation() {
        TabSearchProductShops a = open("Mama Shop");
        // Opening with a vendor name jumps to page 1, the shops page, and fills its search with
        // that name.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        ListView shops = a.findViewById(R.id.list_shop_view);
        settle(shops, 1);
        assertEquals("Mama Shop", ((EditText) a.findViewById(R.id.inputSearchShop)).getText().toString());
        // The row shows the vendor's phone and location with their labels.
        assertEquals("Phone: +255700000001", text(row(shops, 0), R.id.phone));
        assertEquals("Location: Kariakoo", text(row(shops, 0), R.id.location));
    }

    @Test
    public void sellerLearnsAProductsGroupInTheirLanguage() {
        prefs("LANGUAGE", "fr");
        ProductListActivity a = start(ProductListActivity.class,
                new Intent(app(), ProductListActivity.class).putExtra("caller", "seller"));
        ListView list = a.findViewById(R.id.list_view);
        tap(list, position(list, "Hammer"));
        // In French, the toast names the group in capitals and the category in French.
        assertEquals("This can be grouped under QUINCAILLERIE ET MEUBLES\n   --->   Outils", toast());
    }

    @Test
    public void sellerIsToldWhenCategoriesFail() {
        synchronized (backend.store) {
            // With no categories on the server, the seller's product list fails to load and says
            // so.
            backend.store.categories.clear();
        }
        start(ProductListActivity.class, new Intent(app(), ProductListActivity.class).putExtra("caller", "seller"));
        assertEquals(app().getString(R.string.failed_to_retrieve_product_list_please_try_again), toast());
    }

    @Test
    public void aCityWithoutShopsSaysSo() {
        // Dodoma has none of the seeded vendors.
        prefs("BUYER_CITY", "Dodoma");
        open(null);
        assertEquals(app().getString(R.string.sorry_no_vendors_found_please_check_again_later), toast());
    }

    private static TabSearchProductShops open(String vendor) {
        return start(TabSearchProductShops.class, new Intent(app(), TabSearchProductShops.class)
                .putExtra("caller", "buyer").putExtra("vendor", vendor));
    }

    private static int position(ListView list, String product) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (product.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        // Fails the test with the missing product's name instead of returning a position.
        throw new AssertionError(product + " not listed");
    }
}
