/*
 * Exercises the seller's product form against the in-process backend: filling and validating it,
 * the camera round trip with its yes and no questions, saving, and where the saved product then
 * appears. Saved products are checked in the city product list buyers read, in the vendor's own
 * list and in the category spinner of the add screen. Tests that expect a save to succeed call
 * shop() first, since it stores the vendor as active in Nairobi; the failed-save test leaves it
 * out, so the service refuses. The backend store is always read and written under its lock.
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
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;

import webservice.Store;

/** The seller adds and edits a product with a picture. */
public class ProductDetailsTest extends AppTest {

    static final String VENDOR = "0712345678";

    /**
     * Registers VENDOR as active in Nairobi, the city whose buyer product list the first test
     * reads; active is set through a second lookup of the same map entry.
     */
    private void shop() {
        synchronized (backend.store) {
            Store.Vendor v = new Store.Vendor(VENDOR);
            v.city = "Nairobi";
            backend.store.vendors.put(VENDOR, v);
            backend.store.vendors.get(VENDOR).active = true;
        }
    }

    /** The form as SellerProductActivity opens it, with description and price filled in. */
    private static ProductDetailsActivity addForm() {
        // Opens the form the way the add flow does, with caller "add", the vendor's phone and the
        // title, category and related name, then fills the two fields that the caller does not
        // supply.
        ProductDetailsActivity form = start(ProductDetailsActivity.class, new Intent(app(), ProductDetailsActivity.class)
                .putExtra("caller", "add").putExtra("phone", VENDOR).putExtra("product", "Samsung S5")
                .putExtra("category", "Mobile Phones").putExtra("related", "Simu"));
        fill(form, R.id.editTextProdDetails, "16 GB, black");
        fill(form, R.id.EditTextProdPrice, "250000");
        return form;
    }

    private static void fill(Activity form, int field, String text) {
        ((TextView) form.findViewById(field)).setText(text);
    }

    private static String error(Activity form, int field) {
        // A field with no error returns null from getError, so calling this on such a field throws
        // instead of returning.
        return ((TextView) form.findViewById(field)).getError().toString();
    }

    /** Submits the form and answers the picture question (answer 0: no question expected). */
    private static void submit(Activity form, int answer) {
        form.findViewById(R.id.buttonProdDetailsSubmit).performClick();
        // Dialog button constants are negative numbers, so 0 can mark a submit where validation
        // stops before the picture question appears.
        if (answer == 0) return;
        assertEquals(app().getString(R.string.would_you_like_to_take_a_picture_of_the_product_),
                shadowOf(dialog()).getMessage().toString());
        // The answer doubles as the getButton constant, so it names the button to press.
        dialog().getButton(answer).performClick();
        idle();
    }
    private static ViewProductsActivity myProducts() {
        // Caller "seller_activity" opens the vendor's own product list rather than the buyer's
        // view of it.
        return start(ViewProductsActivity.class, new Intent(app(), ViewProductsActivity.class)
                .putExtra("caller", "seller_activity").putExtra("phone", VENDOR));
    }

    @Test
    public void productWithPictureReachesTheVendorAndTheCitysBuyers() throws Exception {
        shop();
        ProductDetailsActivity form = addForm();
        ((Spinner) form.findViewById(R.id.spinnerUnit)).setSelection(1);
        submit(form, DialogInterface.BUTTON_POSITIVE);
        // The form asks the camera for a result; the reply puts a 4-by-4 bitmap under "data", the
        // extra in which a capture intent without an output file returns its thumbnail.
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        idle();
        // RESULT_OK shows that the form finished saving after the photo arrived.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Reads the product back through the service, as a Nairobi buyer of that category would.
        JSONObject row = post("getcityprods.php", "city", "Nairobi", "category", "Mobile Phones")
                .getJSONArray("posts").getJSONObject(0);
        // The five fields are joined so that one assert shows them all. avail comes back as 1
        // without the toggle being touched, and unit is the spinner's "per kg".
        assertEquals("Samsung S5|16 GB, black|250000|1|per kg", row.getString("title") + "|" + row.getString("desc")
                + "|" + row.getString("price") + "|" + row.getString("avail") + "|" + row.getString("unit"));
        // The picture the form hands back must equal the image the server holds for product id 1,
        // the id that the first product in these tests gets.
        assertEquals(shadowOf(form).getResultIntent().getStringExtra("pic"),
                post("getprodimages.php", "id", "1").getString("image"));
        ListView list = myProducts().findViewById(R.id.list_prod_view);
        // The vendor's own list loads the image as well.
        assertNotNull(((ProductDetails) list.getAdapter().getItem(0)).image);
    }

    @Test
    public void withoutAPhotoTheProductIsSavedOnlyWhenTheVendorAgrees() {
        shop();
        ProductDetailsActivity form = addForm();
        submit(form, DialogInterface.BUTTON_POSITIVE);
        // Answering yes and then cancelling the camera, with no data, leads to the second
        // question.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(app().getString(R.string.would_you_like_to_save_the_product_without_a_picture_),
                shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
        synchronized (backend.store) {
            // A product saved without a picture has an empty picture field in the store.
            assertEquals("", backend.store.products.get("1").picture);
        }
    }

    @Test
    public void theCategoryListOnScreenChangesOnlyWhenTheReloadAfterAddingEnds() {
        shop();
        SellerProductActivity add = start(SellerProductActivity.class,
                new Intent(app(), SellerProductActivity.class).putExtra("phone", VENDOR));
        Spinner categories = add.findViewById(R.id.spinnerCategory);
        int shown = categories.getAdapter().getCount();
        // Writing a new category straight into the catalogue plays the part of what the details
        // screen would have saved.
        synchronized (backend.store) {  // the details screen saved a product in a new category
            backend.store.catalogue.put("Suit", new Store.ProductType("Suit", "Tailor", "Suti"));
        }
        // Request code 1 with RESULT_OK starts a reload of the categories. The count is unchanged
        // right after the call and grows by one only after idle, so the adapter changes when the
        // background load ends, not when the result arrives.
        add.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(shown, categories.getAdapter().getCount());
        idle();
        assertEquals(shown + 1, categories.getAdapter().getCount());
    }

    @Test
    public void emptyTitleDescriptionOrPriceIsRefused() {
        shop();
        ProductDetailsActivity form = addForm();
        // A lone space counts as empty, so the title is trimmed before it is checked. At this
        // first submit both title and price are bad, and the title error is the one checked.
        fill(form, R.id.editTextProdTitle, " ");
        fill(form, R.id.EditTextProdPrice, "");
        submit(form, 0);
        assertEquals(app().getString(R.string.please_enter_a_valid_title), error(form, R.id.editTextProdTitle));
        fill(form, R.id.editTextProdTitle, "Samsung S5");
        fill(form, R.id.editTextProdDetails, "");
        submit(form, 0);
        assertEquals(app().getString(R.string.please_enter_a_valid_description), error(form, R.id.editTextProdDetails));
        fill(form, R.id.editTextProdDetails, "16 GB");
        submit(form, 0);
        assertEquals(app().getString(R.string.please_enter_a_valid_price), error(form, R.id.EditTextProdPrice));
        // No dialog was ever shown, so none of the invalid submits reached the picture question.
        assertNull(dialog());
    }

    @Test
    public void failedSaveKeepsTheFormOpen() {
        ProductDetailsActivity form = addForm();
        submit(form, DialogInterface.BUTTON_NEGATIVE);  // no such vendor: the service refuses
        // The form stays open after the service refuses, and the connection toast tells the user.
        assertFalse(form.isFinishing());
        assertEquals(app().getString(R.string.request_failed_please_check_your_internet_connection_and_try_again), toast());
    }

    @Test
    public void unitsFollowTheStoredLanguageAndKeepAUnitSavedInAnother() {
        prefs("LANGUAGE", "sw");
        Spinner units = addForm().findViewById(R.id.spinnerUnit);
        // With Swahili stored, the unit spinner holds seven entries in Swahili.
        assertEquals(7, units.getCount());
        assertEquals(app().getString(R.string.per_kg_sw), units.getItemAtPosition(1));
        Intent edit = new Intent(app(), ProductDetailsActivity.class).putExtra("caller", "edit")
                .putExtra("unit", app().getString(R.string.per_litre_en));
        // An edit whose unit was saved in English selects the Swahili entry for the same unit, so
        // units are matched across languages and not by their text.
        units = start(ProductDetailsActivity.class, edit).findViewById(R.id.spinnerUnit);
        assertEquals(app().getString(R.string.per_litre_sw), units.getSelectedItem());
    }

    /** The title on the list's first row as laid out on screen. */
    private static String shownTitle(ListView list) {
        // Measuring and laying out at 480 by 800 makes the ListView create its rows, so
        // getChildAt(0) exists and its title view shows what a user would see.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void editedProductShowsItsNewValuesInTheList() {
        shop();
        synchronized (backend.store) {
            // Seeds product id 1 for VENDOR directly in the store, stamped with the current time.
            Store.Product p = new Store.Product("1", VENDOR, Instant.now());
            p.title = "Samsung S5";
            p.price = "200";
            p.unit = "per kg";
            backend.store.products.put(p.id, p);
        }
        ViewProductsActivity mine = myProducts();
        ListView list = mine.findViewById(R.id.list_prod_view);
        assertEquals("Samsung S5", shownTitle(list));
        tap(list, 0);
        // Item 2 of the row's menu opens the edit form for a result.
        choose(2);
        Intent edit = shadowOf(mine).getNextStartedActivityForResult().intent;
        ProductDetailsActivity form = start(ProductDetailsActivity.class, edit);
        assertEquals("200", ((TextView) form.findViewById(R.id.EditTextProdPrice)).getText().toString());
        assertEquals("per kg", ((Spinner) form.findViewById(R.id.spinnerUnit)).getSelectedItem());
        fill(form, R.id.editTextProdTitle, "Samsung S6");
        fill(form, R.id.editTextProdDetails, "New model");
        fill(form, R.id.EditTextProdPrice, "300");
        // One click on the toggle turns availability off, which is saved as 0.
        form.findViewById(R.id.toggleButtonAvailable).performClick();
        submit(form, DialogInterface.BUTTON_NEGATIVE);
        // The form's result code and intent are handed back to the list as if the form had
        // returned to it, which is what refreshes the row.
        shadowOf(mine).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();

        assertEquals("Samsung S6", shownTitle(list));
        ProductDetails row = (ProductDetails) list.getAdapter().getItem(0);
        // The adapter row and the stored product both show the edit, with avail at 0 after the
        // toggle.
        assertEquals("New model|300|0", row.desc + "|" + row.price + "|" + row.avail);
        synchronized (backend.store) {
            Store.Product p = backend.store.products.get("1");
            assertEquals("Samsung S6|300|0", p.title + "|" + p.price + "|" + p.avail);
        }
    }
}
