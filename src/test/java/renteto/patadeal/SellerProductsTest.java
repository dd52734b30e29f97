/*
 * Exercises the seller's own product list, ViewProductsActivity opened with caller
 * "seller_activity", and the add-product form SellerProductActivity, against the backend store.
 * shop() creates an active Nairobi vendor, and product() adds products priced at 200 with ids from
 * newProductId, so the first product gets id 1. List tests lay the ListView out so that rows
 * exist, tap a row, and pick an action by its index: 0 puts the product on sale, 1 sends it to a
 * customer and 3 removes it. The tests then follow the intent that action starts. Form tests type
 * a name, move focus away, submit, and read the extras of the activity started for result.
 */
package renteto.patadeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Instant;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import webservice.Store;

/** My products and SellerProductActivity. */
public class SellerProductsTest extends AppTest {

    static final String VENDOR = "0712345678";

    /**
     * With no titles this leaves an active vendor with no products. Nested product() calls take
     * the same lock again, which Java's reentrant monitors allow.
     */
    private void shop(String... titles) {
        synchronized (backend.store) {
            Store.Vendor v = new Store.Vendor(VENDOR);
            v.city = "Nairobi";
            backend.store.vendors.put(VENDOR, v);
            // The vendor must be active, or the seller actions on the list do not go through.
            backend.store.vendors.get(VENDOR).active = true;
            for (String title : titles) product(title);
        }
    }

    private void product(String title) {
        synchronized (backend.store) {
            // Ids come from the store's counter, so products made in order get consecutive ids;
            // "Samsung S5" is 1 and "Gold Ring" is 2 in the two-product shop.
            Store.Product p = new Store.Product(backend.store.newProductId(), VENDOR, Instant.now());
            p.title = title;
            // Every product costs "200". The offer screen starts from this price and shows 190.
            p.price = "200";
            backend.store.products.put(p.id, p);
        }
    }

    private static ViewProductsActivity myProducts() {
        Intent i = new Intent(app(), ViewProductsActivity.class);
        // The caller value marks the list as the vendor's own, and the phone selects whose
        // products are loaded.
        return start(ViewProductsActivity.class, i.putExtra("caller", "seller_activity").putExtra("phone", VENDOR));
    }
    /** The title on a row of the list as laid out on screen. */
    private static String title(ViewProductsActivity screen, int position) {
        ListView list = screen.findViewById(R.id.list_prod_view);
        // A ListView creates no child rows until it is measured and laid out. On an 800-pixel-high
        // layout the first rows exist, and getChildAt(position) matches the adapter position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((TextView) list.getChildAt(position).findViewById(R.id.title)).getText().toString();
    }

    private static Menu menu(Activity screen) {
        // The options menu is only built when onCreateOptionsMenu is called, so the test fills a
        // RoboMenu itself to check that an item exists.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void placeOnSaleOffersTheProductToAllCustomers() {
        shop("Samsung S5");
        ViewProductsActivity mine = myProducts();
        assertEquals("Samsung S5", title(mine, 0));
        tap(mine.findViewById(R.id.list_prod_view), 0);
        // Action 0 opens the offer screen with no customer attached.
        choose(0);
        OfferProductActivity offer = start(OfferProductActivity.class, next(mine));
        // Opened without a customer, the offer goes to everyone, so the original-price button and
        // the public toggle are both disabled.
        assertFalse(offer.findViewById(R.id.ButtonOrig).isEnabled());
        assertFalse(offer.findViewById(R.id.toggleButtonPublic).isEnabled());
        offer.findViewById(R.id.buttonDiscount).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        synchronized (backend.store) {
            Store.Offer o = backend.store.offers.get(0);
            // One joined assert checks four fields: product 1, price 190, publicOffer 1 and an
            // empty customerPhone, which means no single buyer.
            assertEquals("1|190|1|", o.productId + "|" + o.price + "|" + o.publicOffer + "|" + o.customerPhone);
        }
    }

    @Test
    public void sendToCustomerPicksTheCustomerAmongRequests() {
        shop("Samsung S5");
        synchronized (backend.store) {
            // The vendor's category and city match the request's, and the test expects that
            // request to be listed for the vendor.
            backend.store.vendors.get(VENDOR).categories.add("Mobile Phones");
            backend.store.requests.add(new Store.Request("0722000111", "Mobile Phones", "x", "1000", "Nairobi", Instant.now()));
        }
        ViewProductsActivity mine = myProducts();
        tap(mine.findViewById(R.id.list_prod_view), 0);
        choose(1);
        RequestActivity requests = start(RequestActivity.class, next(mine));
        tap(requests.findViewById(R.id.listViewBuyerRequest), 0);
        choose(0);
        Intent offer = next(requests);
        assertEquals(OfferProductActivity.class.getName(), offer.getComponent().getClassName());
        // extras() joins the named extras with "|", so this reads as customer 0722000111, product
        // 1, price 200.
        assertEquals("0722000111|1|200", extras(offer, "customer_phone", "prod_id", "price"));
    }

    @Test
    public void removeDropsTheProductAfterConfirmation() {
        shop("Samsung S5", "Gold Ring");
        ViewProductsActivity mine = myProducts();
        // Gold Ring, the product added last, is at the top of the list.
        assertEquals("Gold Ring", title(mine, 0));
        tap(mine.findViewById(R.id.list_prod_view), 0);
        choose(3);
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the positive answer, Gold Ring (id 2) is gone from both the list and the store,
        // leaving only id 1.
        assertEquals("Samsung S5", title(mine, 0));
        synchronized (backend.store) {
            assertEquals("[1]", backend.store.products.keySet().toString());
        }
    }

    @Test
    public void aRemovalThatFailsKeepsTheProductAndSaysWhy() {
        shop("Samsung S5");
        ViewProductsActivity mine = myProducts();
        tap(mine.findViewById(R.id.list_prod_view), 0);
        choose(3);
        // The backend is stopped between choosing remove and confirming it, so the delete request
        // itself fails.
        backend.stop();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.request_failed_please_check_your_internet_connection_and_try_again), toast());
        // A failed removal neither closes the screen nor drops the row.
        assertFalse(mine.isFinishing());
        assertEquals("Samsung S5", title(mine, 0));
    }

    @Test
    public void withoutProductsTheListCloses() {
        shop();
        // With no products, the list closes itself during creation and explains why in a toast.
        assertTrue(myProducts().isFinishing());
        assertEquals(app().getString(R.string.no_products_avaialable_at_this_time_pls_add), toast());
    }

    @Test
    public void menuAddsAProductAndTheListReloads() {
        shop("Samsung S5");
        ViewProductsActivity mine = myProducts();
        assertNotNull(menu(mine).findItem(R.id.action_addprod));
        mine.onOptionsItemSelected(new RoboMenuItem(R.id.action_addprod));
        ShadowActivity.IntentForResult add = shadowOf(mine).getNextStartedActivityForResult();
        SellerProductActivity form = start(SellerProductActivity.class, add.intent);
        typeProduct(form, "Gold Ring");
        // The form starts a details screen for result. Feeding RESULT_OK back to the form makes it
        // finish with RESULT_OK too.
        shadowOf(form).receiveResult(submit(form), Activity.RESULT_OK, new Intent());
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // The product is put into the store before the list gets its result, so the reload that
        // the result triggers finds two products.
        product("Gold Ring");
        shadowOf(mine).receiveResult(add.intent, Activity.RESULT_OK, null);
        // Idling lets the reload finish before the row count is read.
        idle();
        assertEquals(2, ((ListView) mine.findViewById(R.id.list_prod_view)).getCount());
        assertEquals("Gold Ring", title(mine, 0));
    }

    // ---- SellerProductActivity ----

    private static SellerProductActivity form() {
        return start(SellerProductActivity.class, new Intent(app(), SellerProductActivity.class).putExtra("phone", VENDOR));
    }

    /** Types a product name and leaves the field, as the vendor does. */
    private static void typeProduct(SellerProductActivity form, String name) {
        AutoCompleteTextView product = form.findViewById(R.id.autoCompleteProduct);
        // The name is entered while the field has focus, and focus then moves to the related-names
        // field. Moving focus is the "leaving the field" that the lookup of known products waits
        // for.
        product.requestFocus();
        product.setText(name);
        form.findViewById(R.id.multiAutoCompleteTextViewRelatedProd).requestFocus();
    }

    private static Intent submit(SellerProductActivity form) {
        form.findViewById(R.id.buttonSubmitProduct).performClick();
        idle();
        ShadowActivity.IntentForResult details = shadowOf(form).getNextStartedActivityForResult();
        // Null means the submit was refused or stopped at a dialog before the details screen
        // started.
        return details == null ? null : details.intent;
    }

    @Test
    public void knownTypeFillsCategoryAndRelatedNames() {
        SellerProductActivity form = form();
        AutoCompleteTextView product = form.findViewById(R.id.autoCompleteProduct);
        // Known product names feed the suggestions, and the category spinner starts with a "choose
        // category" prompt at position 0.
        assertEquals("Africafe Coffee", product.getAdapter().getItem(0));
        Spinner categories = form.findViewById(R.id.spinnerCategory);
        assertEquals(app().getString(R.string.choose_category), categories.getItemAtPosition(0));

        // The lowercase "samsung s5" is still recognised: the category and related names are
        // filled in. The submitted "product" extra keeps the typed case.
        typeProduct(form, "samsung s5");
        assertEquals("Mobile Phones", categories.getSelectedItem());
        assertEquals("Android Phones, Simu za mkononi, Samsung phones,",
                ((TextView) form.findViewById(R.id.multiAutoCompleteTextViewRelatedProd)).getText().toString());

        // The extras carry caller "add" together with the vendor, product, category and related
        // names.
        assertEquals("add|" + VENDOR + "|samsung s5|Mobile Phones|Android Phones, Simu za mkononi, Samsung phones,",
                extras(submit(form), "caller", "phone", "product", "category", "related"));
    }

    @Test
    public void newTypeNeedsACategoryShownInTheVendorsLanguage() {
        // With French chosen, an unknown product first asks for a category. Submitting without one
        // is refused and starts nothing.
        prefs("LANGUAGE", "fr");
        SellerProductActivity form = form();
        typeProduct(form, "Nokia 3310");
        assertEquals(app().getString(R.string.this_is_a_new_product_please_select_a_category), toast());
        assertNull(submit(form));
        assertEquals(app().getString(R.string.please_choose_a_category), toast());

        Spinner categories = form.findViewById(R.id.spinnerCategory);
        // The category is picked by its French label, yet the extras below carry the English
        // "Mobile Phones".
        for (int i = 0; i < categories.getCount(); i++)
            if (categories.getItemAtPosition(i).equals("Téléphones portables")) categories.setSelection(i);
        // Even with a category chosen, this submit stops at a dialog. Answering it with the
        // negative button still starts the details screen, with empty related names.
        assertNull(submit(form));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Nokia 3310|Mobile Phones|", extras(shadowOf(form).getNextStartedActivityForResult().intent,
                "product", "category", "related"));
    }

    @Test
    public void helpMenuOpensHelpWithExamples() {
        SellerProductActivity form = form();
        assertNotNull(menu(form).findItem(R.id.action_help));
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        Intent help = next(form);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The help screen's message includes a worked example that names Samsung S5.
        assertTrue(help.getStringExtra("message").contains("Samsung S5"));
    }
}
