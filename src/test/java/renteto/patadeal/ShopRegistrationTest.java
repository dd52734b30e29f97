/*
 * Follows vendor registration from sign-in through city, locale, shop info and category choice. It
 * checks what lands in the backend store and what buyers find through getvendorinfobycity.php. In
 * the full-flow test each screen is started with the intent the previous one launched, so the
 * extras passed along are what is exercised. Other tests start a single screen from a hand-built
 * intent (infoIntent, itemsIntent) to cover validation, offline and refused updates, category
 * translation, and the for-result round trip used to change city and locale.
 */
package renteto.patadeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import webservice.Store;

public class ShopRegistrationTest extends AppTest {

    static final String PHONE = "+255712345678";

    @Test
    public void registersAShopThatBuyersOfItsCityAndCategoryFind() throws Exception {
        // GPS is reported present and a fix with latitude -6.8 is set before the flow starts. The
        // registration then stores "-6.8" as the vendor's lat.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager lm = (LocationManager) app().getSystemService(Activity.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.8);
        fix.setLongitude(39.28);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        SellerActivity seller = start(SellerActivity.class);
        // A phone with no stored pass is sent on from sign-in to CityActivity.
        type(seller, R.id.editVendorPhone, PHONE);
        seller.findViewById(R.id.sign_in_button).performClick();
        CityActivity city = start(CityActivity.class, next(seller));
        // pick() matches rows by substring, so the city or locale name only has to appear
        // somewhere in the row text.
        pick(city, "Dar es Salaam");
        LocaleListActivity locales = start(LocaleListActivity.class, next(city));
        pick(locales, "Ilala");
        InfoActivity info = start(InfoActivity.class, next(locales));
        type(info, R.id.editVendorName, "Juma Electronics");
        type(info, R.id.editVendorLocation, "Samora Avenue");
        info.findViewById(R.id.buttonSubmitVendor).performClick();
        // Idling lets the submit request finish before the next screen's intent is read.
        idle();

        SellerItemsActivity items = start(SellerItemsActivity.class, next(info));
        tick(items, 0, 0);  // Mobile Phones
        // A row built fresh from the adapter shows the ticked state: check1 is visible once Mobile
        // Phones is ticked.
        View row = items.expListAdapter.getChildView(0, 0, false, null, items.expListView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.check1).getVisibility());
        items.findViewById(R.id.buttonVendorItemDone).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the category update and any location work finish before the assertions run.
        idle();

        // No location listener may stay registered once registration is done.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        Store.Vendor v = vendor();
        assertEquals("-6.8", v.lat);
        // A buyer's search by the chosen city and category finds the new shop, with its name and
        // locale.
        JSONObject found = post("getvendorinfobycity.php", "city", "Dar es Salaam", "category", "Mobile Phones");
        JSONObject shop = found.getJSONArray("posts").getJSONObject(0);
        assertEquals("Juma Electronics", shop.getString("name"));
        assertEquals("Ilala", shop.getString("locale"));
        // The pass "x" is stored at the end, so the vendor counts as signed in.
        assertEquals("x", pref("VENDOR_PASS"));
    }

    @Test
    public void aCityWithoutLocalesGoesStraightOnAndNoGpsSendsNoPosition() {
        Intent toCity = new Intent(app(), CityActivity.class).putExtra("phone", PHONE);
        CityActivity city = start(CityActivity.class, toCity);
        // Dodoma offers no locales, so city choice goes straight to the info form with an empty
        // locale.
        pick(city, "Dodoma");
        Intent toInfo = next(city);
        assertEquals(InfoActivity.class.getName(), toInfo.getComponent().getClassName());
        assertEquals("", toInfo.getStringExtra("locale"));
        InfoActivity info = start(InfoActivity.class, toInfo);
        type(info, R.id.editVendorName, "Mama Ntilie");
        type(info, R.id.editVendorLocation, "Jamatini");
        ((CheckBox) info.findViewById(R.id.checkBoxpseller)).setChecked(true);
        info.findViewById(R.id.buttonSubmitVendor).performClick();
        idle();

        // GPS is reported present, but no fix is set in this test.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        SellerItemsActivity items = start(SellerItemsActivity.class, next(info));
        tick(items, 8, 1);  // Services: Tailor
        items.findViewById(R.id.buttonVendorItemDone).performClick();
        // The dialog is declined here, and the stored latitude ends up as "0".
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Store.Vendor v = vendor();
        assertEquals("Dodoma", v.city);
        assertEquals("1", v.pseller);
        // Only the ticked Tailor category is stored.
        assertEquals("[Tailor]", v.categories.toString());
        assertEquals("0", v.lat);
    }

    @Test
    public void aBadPhoneIsRefusedAtSignIn() {
        SellerActivity seller = start(SellerActivity.class);
        // This non-Tanzanian number is refused with the error_invalid_email text, and nothing is
        // started.
        type(seller, R.id.editVendorPhone, "+4471234567890");
        seller.findViewById(R.id.sign_in_button).performClick();
        assertEquals(seller.getString(R.string.error_invalid_email),
                ((EditText) seller.findViewById(R.id.editVendorPhone)).getError().toString());
        assertNull(next(seller));
    }

    @Test
    public void emptyNameOrLocationOrABadPhoneIsRefused() {
        InfoActivity info = start(InfoActivity.class, infoIntent());
        // Submitting the empty form flags both required fields at once.
        info.findViewById(R.id.buttonSubmitVendor).performClick();
        String required = info.getString(R.string.error_field_required);
        assertEquals(required, error(info, R.id.editVendorName));
        assertEquals(required, error(info, R.id.editVendorLocation));

        type(info, R.id.editVendorName, "Juma Electronics");
        type(info, R.id.editVendorLocation, "Samora Avenue");
        // A bad phone typed on the info form is refused with the same text, and no vendor reaches
        // the store.
        type(info, R.id.editVendorPhone, "+4471234567890");
        info.findViewById(R.id.buttonSubmitVendor).performClick();
        idle();
        assertEquals(info.getString(R.string.error_invalid_email), error(info, R.id.editVendorPhone));
        assertNull(vendor());
        assertNull(next(info));
    }

    @Test
    public void doneAsksForACategoryWhenAllAreUnticked() {
        SellerItemsActivity items = start(SellerItemsActivity.class, itemsIntent(""));
        // A second tap on the same child unticks it. With nothing ticked, Done asks for a category
        // instead of sending.
        tick(items, 0, 0);
        tick(items, 0, 0);
        View row = items.expListAdapter.getChildView(0, 0, false, null, items.expListView);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.check1).getVisibility());
        items.findViewById(R.id.buttonVendorItemDone).performClick();
        assertEquals(items.getString(R.string.please_select_cat), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void aRefusedUpdateShowsTheServersMessageAndKeepsTheStoredValues() throws Exception {
        // Binding port 0 on loopback lets the system pick a free port. Every request to this
        // server gets a failure reply that carries a message.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] reply = "{\"success\":0,\"message\":\"Phone number in use\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        refusing.start();
        // Writing the server's port to http.proxyPort lets requests made through the proxy
        // settings reach this server.
        System.setProperty("http.proxyPort", String.valueOf(refusing.getAddress().getPort()));
        prefs("VENDOR_NAME", "Juma Electronics");
        InfoActivity info = start(InfoActivity.class, infoIntent());
        type(info, R.id.editVendorName, "Juma Shop");
        type(info, R.id.editVendorLocation, "Samora Avenue");
        info.findViewById(R.id.buttonSubmitVendor).performClick();
        idle();
        // The server is stopped only after idle(), once the reply has been handled.
        refusing.stop(0);
        assertEquals("Phone number in use", toast());
        // A refused update shows the server's message and leaves the stored name unchanged. The
        // screen also stays open.
        assertEquals("Juma Electronics", pref("VENDOR_NAME"));
        assertNull(next(info));
        assertFalse(info.isFinishing());
    }

    @Test
    public void offlineTickedCategoriesStayAndOnlyTheLastChoiceIsSentAfterARefusal() {
        // The live network info is saved first so it can be restored once the offline check is
        // done.
        NetworkInfo online = network().getActiveNetworkInfo();
        shadowOf(network()).setActiveNetworkInfo(null);
        SellerItemsActivity items = start(SellerItemsActivity.class, itemsIntent("Tailor,"));
        // The categories extra is a comma-terminated list; "Tailor," comes in as one ticked entry.
        assertEquals("[Tailor]", items.expListAdapter.selectedList.toString());
        items.findViewById(R.id.buttonVendorItemDone).performClick();
        assertEquals(items.getString(R.string.no_internet_connection), shadowOf(dialog()).getMessage().toString());

        shadowOf(network()).setActiveNetworkInfo(online);
        // Back online, the vendor is still missing from the store, so the service refuses with
        // "Unknown vendor".
        items.findViewById(R.id.buttonVendorItemDone).performClick();  // not registered yet: refused
        idle();
        assertEquals("Unknown vendor", toast());
        synchronized (backend.store) {
            backend.store.vendors.put(PHONE, new Store.Vendor(PHONE));
        }
        // Tailor is unticked and Plumber ticked after the refusal. Only this last choice is
        // stored, not a merge with Tailor.
        tick(items, 8, 1);  // Services: Tailor off
        tick(items, 8, 2);  // Plumber on
        items.findViewById(R.id.buttonVendorItemDone).performClick();
        idle();
        assertEquals("[Plumber]", vendor().categories.toString());
    }

    @Test
    public void storedCategoriesComeTickedInTheSellersLanguage() {
        prefs("LANGUAGE", "fr");
        synchronized (backend.store) {
            backend.store.vendors.put(PHONE, new Store.Vendor(PHONE));
        }
        SellerItemsActivity items = start(SellerItemsActivity.class, itemsIntent("Medicines,Tailor,"));
        // In French the ticked categories are shown translated, but the store receives the English
        // names.
        assertEquals("[Médicaments, Tailleur]", items.expListAdapter.selectedList.toString());
        items.findViewById(R.id.buttonVendorItemDone).performClick();
        idle();
        assertEquals("[Medicines, Tailor]", vendor().categories.toString());
    }

    @Test
    public void changeLocaleBringsTheChosenCityAndLocaleBack() {
        InfoActivity info = start(InfoActivity.class, infoIntent());
        type(info, R.id.editVendorName, "Juma Electronics");
        type(info, R.id.editVendorLocation, "Samora Avenue");
        // Changing the locale starts CityActivity for result, and the city then starts
        // LocaleListActivity for result. Results are fed back in reverse order, from the locale
        // list to the city and from the city to the info form.
        info.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_locale));
        Intent toCity = shadowOf(info).getNextStartedActivityForResult().intent;
        CityActivity city = start(CityActivity.class, toCity);
        pick(city, "Kampala");
        Intent toLocales = shadowOf(city).getNextStartedActivityForResult().intent;
        LocaleListActivity locales = start(LocaleListActivity.class, toLocales);
        pick(locales, "Nakawa");
        shadowOf(city).receiveResult(toLocales, Activity.RESULT_OK, shadowOf(locales).getResultIntent());
        shadowOf(info).receiveResult(toCity, Activity.RESULT_OK, shadowOf(city).getResultIntent());
        info.findViewById(R.id.buttonSubmitVendor).performClick();
        idle();
        Store.Vendor v = vendor();
        assertEquals("Kampala", v.city);
        assertEquals("Nakawa", v.locale);
    }

    @Test
    public void backingOutOfTheLocaleListCancelsTheCityChoice() {
        // With locale_edit set, picking a city starts the locale list for result rather than going
        // on to the info form.
        CityActivity city = start(CityActivity.class, new Intent(app(), CityActivity.class).putExtra("locale_edit", "info"));
        pick(city, "Kampala");
        Intent toLocales = shadowOf(city).getNextStartedActivityForResult().intent;
        // Cancelling the locale list makes the city screen finish with RESULT_CANCELED, so the
        // city choice is discarded.
        shadowOf(city).receiveResult(toLocales, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(city).getResultCode());
    }

    /**
     * Returns null while the phone is not registered in the store.
     */
    private Store.Vendor vendor() {
        synchronized (backend.store) {
            return backend.store.vendors.get(PHONE);
        }
    }

    private static Intent infoIntent() {
        return new Intent(app(), InfoActivity.class).putExtra("phone", PHONE)
                .putExtra("city", "Dar es Salaam").putExtra("locale", "Ilala");
    }

    private static Intent itemsIntent(String categories) {
        return new Intent(app(), SellerItemsActivity.class).putExtra("phone", PHONE).putExtra("categories", categories);
    }

    /**
     * Null means the field shows no error.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Taps child c of group g in the category tree. */
    private static void tick(SellerItemsActivity items, int g, int c) {
        ExpandableListView list = items.expListView;
        // A child has a flat list position only while its group is expanded. The click is then
        // aimed at that flat position, worked out from the packed group and child index.
        list.expandGroup(g);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the row of a list screen that shows text. */
    private static void pick(ListActivity activity, String text) {
        // Taps the first row whose text contains the given string. If no row matches, the test
        // fails with an AssertionError.
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().contains(text)) {
                tap(list, i);
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }
}
