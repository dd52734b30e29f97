/*
 * Drives the buyer home screen and the buyer's city list through Robolectric against an in-process
 * backend, whose store the tests seed and inspect while holding its lock. Each test first sets
 * stored preferences or store contents, then starts an activity. It acts through dialogs, list
 * clicks and menu items, and then checks three things: the preferences, the store rows and the
 * next screen the activity started. The phone-dialog helpers all read the newest dialog, so they
 * only work while the phone dialog is the one showing. Going offline is done by clearing the
 * active network info, and an unreachable server by stopping the backend.
 */
package renteto.patadeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Map;

import webservice.Store;

public class BuyerHomeTest extends AppTest {

    /** Types text into the field one character at a time, as a user does. */
    static void type(EditText input, String text) {
        // Appending one character at a time fires the field's text watchers after every keystroke,
        // so the dashes inserted while typing appear just as they would for a user; a single
        // setText would hand the whole string over at once.
        for (char c : text.toCharArray()) input.append(String.valueOf(c));
    }

    /** The phone field of the latest dialog. */
    static EditText phoneInput() {
        // The dialog's own view is cast straight to EditText, so this only holds while the newest
        // dialog is the phone dialog, whose view is the bare field.
        return (EditText) shadowOf(dialog()).getView();
    }

    /**
     * The positive button is the one the phone tests expect to stay disabled until enough
     * characters have been typed.
     */
    static Button continueButton() {
        return dialog().getButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Types the number into the phone dialog and presses Continue. */
    static void enterPhone(String typed) {
        type(phoneInput(), typed);
        // Idling after the click lets the work the click started finish before the caller checks
        // preferences or the store.
        continueButton().performClick();
        idle();
    }

    private Store.Buyer buyer(String phone) {
        // The store is shared with the backend that serves the app's requests, so it is read under
        // its own monitor like every other access in these tests; the result is null for a phone
        // that was never registered.
        synchronized (backend.store) {
            return backend.store.buyers.get(phone);
        }
    }

    @Test
    public void categoriesInStoredLanguageOpenTheChosenScreenWithServerName() {
        prefs("LANGUAGE", "fr");
        prefs("BUYER_PHONE", "+255712345678");
        BuyerActivity buyer = start(BuyerActivity.class);
        next(buyer); // the first-run help
        ExpandableListView list = buyer.findViewById(R.id.expandableListViewMainList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The group and child labels come back in French, while the extra checked in the loop is
        // the English name, so the shown label and the passed name are separate values.
        assertEquals("Électronique et informatique", adapter.getGroup(0));
        assertEquals("Téléphones portables", adapter.getChild(0, 0));
        // Expanding first is required: in an expanded group 0, flat position 0 is the group header
        // and position 1 is its first child, Mobile Phones.
        list.expandGroup(0);
        // The two arrays run in parallel with the chooser items. Item i opens screens[i]; the
        // request screen reads its category under the capitalized key, while both list screens use
        // the lower-case one.
        Class<?>[] screens = {ContactActivity.class, SellerListMenuActivity.class, ViewAllProductsActivity.class};
        String[] extras = {"Category", "category", "category"};
        for (int i = 0; i < 3; i++) {
            list.performItemClick(null, 1, 0);
            choose(i);
            Intent opened = next(buyer);
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertEquals("Mobile Phones", opened.getStringExtra(extras[i]));
        }
    }

    @Test
    public void offlineBuiltInCategoriesPassTheCategoryName() {
        // A null active network makes the app behave as offline, so the list it shows is the
        // built-in one, and its first child still passes the English name.
        shadowOf(network()).setActiveNetworkInfo(null);
        BuyerActivity buyer = start(BuyerActivity.class);
        ExpandableListView list = buyer.findViewById(R.id.expandableListViewMainList);
        list.expandGroup(0);
        list.performItemClick(null, 1, 0);
        // Item 1 of the chooser is the seller list, which reads the lower-case key.
        choose(1);
        assertEquals("Mobile Phones", next(buyer).getStringExtra("category"));
    }

    @Test
    public void firstRunAsksForPhoneRegistersItAndShowsHelpOnce() {
        BuyerActivity buyer = start(BuyerActivity.class);
        // After "+255712345", the field shows a dash after the country code and after each group
        // of three, giving "+255-712-345-", and Continue stays off with digits still missing.
        type(phoneInput(), "+255712345");
        assertEquals("+255-712-345-", phoneInput().getText().toString());
        assertFalse(continueButton().isEnabled());
        enterPhone("678");
        // The saved phone has the dashes removed: +255-712-345-678 is stored as +255712345678,
        // which is also the key of the new buyer row.
        assertEquals("+255712345678", pref("BUYER_PHONE"));
        assertNotNull(buyer("+255712345678"));
        Intent help = next(buyer);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity screen = start(HelpActivity.class, help);
        assertEquals(app().getString(R.string.help_buyer_msg),
                ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
        // A second start finds the phone already stored and opens nothing, so the help is shown
        // once only.
        assertNull(next(start(BuyerActivity.class)));
    }

    @Test
    public void firstPhoneEnteredOfflineIsAskedAgainAndRegisteredOnline() {
        start(BuyerActivity.class);
        NetworkInfo online = network().getActiveNetworkInfo();
        // While offline, the number typed into the dialog is neither saved nor registered.
        shadowOf(network()).setActiveNetworkInfo(null);
        enterPhone("+255712345678");
        assertNull(pref("BUYER_PHONE"));
        // Restores the same NetworkInfo object captured before, so the second start sees the
        // device online again.
        shadowOf(network()).setActiveNetworkInfo(online);
        start(BuyerActivity.class);
        enterPhone("+255712345678");
        assertEquals("+255712345678", pref("BUYER_PHONE"));
        assertNotNull(buyer("+255712345678"));
    }

    @Test
    public void phoneDialogRefusesUnlistedPrefixAndMalformedNumber() {
        start(BuyerActivity.class);
        // The 13 typed characters grow to 16 with three inserted dashes, yet Continue stays off
        // because +123 is not one of the accepted prefixes.
        type(phoneInput(), "+123456789012");
        assertEquals(16, phoneInput().length());
        assertFalse(continueButton().isEnabled());
        phoneInput().setText("");
        type(phoneInput(), "+255-71234567"); // a dash of the user's own: 12 characters without dashes
        // Enabling the button depends only on the count, so this malformed number gets through the
        // button and is refused only after the click, with a toast and nothing saved.
        assertTrue(continueButton().isEnabled());
        continueButton().performClick();
        idle();
        assertEquals(app().getString(R.string.not_a_valid_cell_phone_number), toast());
        assertNull(pref("BUYER_PHONE"));
    }

    @Test
    public void signedInVendorPhoneBecomesTheBuyerPhoneWithoutAsking() {
        // A signed-in vendor phone is copied to the buyer key and registered as a buyer on the
        // first start, and the help screen still follows.
        prefs("VENDOR_PHONE", "+254712345678");
        BuyerActivity buyer = start(BuyerActivity.class);
        assertEquals("+254712345678", pref("BUYER_PHONE"));
        assertNotNull(buyer("+254712345678"));
        assertEquals(HelpActivity.class.getName(), next(buyer).getComponent().getClassName());
    }

    @Test
    public void changePhoneSendsNewAndOldNumber() {
        prefs("BUYER_PHONE", "+255712345678");
        prefs("BUYER_CITY", "Arusha");
        synchronized (backend.store) {
            // Seeds a registered buyer with a push id, so the test can check that the change moves
            // the id over to the new number.
            backend.store.buyers.put("+255712345678", new Store.Buyer("+255712345678"));
            backend.store.buyers.get("+255712345678").regId = "reg-1";
        }
        BuyerActivity buyer = start(BuyerActivity.class);
        next(buyer); // the first-run help
        // Calls the menu handler directly instead of opening the options menu.
        buyer.onOptionsItemSelected(new RoboMenuItem(R.id.action_changephone));
        enterPhone("+256712345678");
        assertEquals("+256712345678", pref("BUYER_PHONE"));
        // The old key is gone and the new key keeps reg-1, so the change moves the buyer's row
        // rather than creating a fresh one; the city list opens next.
        assertNull(buyer("+255712345678"));
        assertEquals("reg-1", buyer("+256712345678").regId);
        assertEquals(CityBuyerActivity.class.getName(), next(buyer).getComponent().getClassName());
    }

    @Test
    public void phoneChangeTheServerDidNotTakeKeepsTheOldNumberAndSaysSo() {
        prefs("BUYER_PHONE", "+255712345678");
        BuyerActivity buyer = start(BuyerActivity.class);
        next(buyer); // the first-run help
        NetworkInfo online = network().getActiveNetworkInfo();
        // First attempt offline: the stored number must stay as it was.
        shadowOf(network()).setActiveNetworkInfo(null);
        buyer.onOptionsItemSelected(new RoboMenuItem(R.id.action_changephone));
        enterPhone("+256712345678");
        assertEquals("+255712345678", pref("BUYER_PHONE"));
        shadowOf(network()).setActiveNetworkInfo(online);
        backend.stop(); // the server cannot be reached
        // Second attempt online, but with the server down: the number still stays, and the
        // connection toast is shown.
        buyer.onOptionsItemSelected(new RoboMenuItem(R.id.action_changephone));
        enterPhone("+256712345678");
        assertEquals("+255712345678", pref("BUYER_PHONE"));
        assertEquals(app().getString(R.string.request_failed_please_check_your_internet_connection_and_try_again), toast());
    }

    @Test
    public void changeCityListsServerCitiesNarrowedBySearchAndSavesTheTap() {
        prefs("BUYER_PHONE", "+255712345678");
        BuyerActivity buyer = start(BuyerActivity.class);
        next(buyer); // the first-run help
        buyer.onOptionsItemSelected(new RoboMenuItem(R.id.action_changecity));
        // The city screen is started from the intent the menu produced. The list must hold all 22
        // cities the server returns, each row a map with the name under "cities".
        CityBuyerActivity cities = start(CityBuyerActivity.class, next(buyer));
        ListView list = cities.getListView();
        assertEquals(22, list.getAdapter().getCount());
        assertEquals("Arusha", ((Map<?, ?>) list.getAdapter().getItem(0)).get("cities"));
        type(cities.findViewById(R.id.inputSearch), "Mom");
        // Filtering an adapter runs asynchronously, so the test waits for the one match, Mombasa,
        // before tapping row 0.
        settle(list, 1);
        tap(list, 0);
        // The tapped city is saved both in the preferences and on the server's buyer row, and the
        // screen closes.
        assertEquals("Mombasa", pref("BUYER_CITY"));
        assertEquals("Mombasa", buyer("+255712345678").city);
        assertTrue(cities.isFinishing());
    }

    @Test
    public void cityListIsCreatedOnce() {
        // A one-element array lets the anonymous callback increment a count that the test can read
        // afterwards.
        int[] created = {0};
        app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created[0]++; }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
        start(CityBuyerActivity.class);
        // Exactly one creation means that starting the city screen does not start a second
        // instance of it.
        assertEquals(1, created[0]);
    }

    @Test
    public void failedCategoryFetchFallsBackToBuiltInListAndStillAsksForPhone() {
        synchronized (backend.store) {
            // With no categories on the server, the fetch fails and the screen falls back to its
            // nine built-in groups.
            backend.store.categories.clear();
        }
        BuyerActivity buyer = start(BuyerActivity.class);
        ExpandableListAdapter adapter = ((ExpandableListView) buyer.findViewById(R.id.expandableListViewMainList))
                .getExpandableListAdapter();
        assertEquals(9, adapter.getGroupCount());
        assertEquals("Mobile Phones", adapter.getChild(0, 0));
        // Group 8, child 4 checks the very end of the built-in list, not just its start.
        assertEquals("Printing and Design", adapter.getChild(8, 4));
        // The phone dialog still appears after the fallback.
        assertNotNull(phoneInput());
    }

    @Test
    public void noCitiesFromServerClosesTheCityList() {
        synchronized (backend.store) {
            // An empty city list from the server makes the screen show a toast and close itself.
            backend.store.cities.clear();
        }
        CityBuyerActivity cities = start(CityBuyerActivity.class);
        assertEquals(app().getString(R.string.sorry_no_cities_found_please_check_again_later), toast());
        assertTrue(cities.isFinishing());
    }
}
