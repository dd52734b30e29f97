/*
 * Checks the start screen: its two buttons open the buyer and seller screens, the language menu
 * stores a choice and applies it to the resources and the default locale, and push registration
 * stores a non-empty id that a second start leaves unchanged.
 */
package renteto.patadeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Configuration;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Locale;

public class MainActivityTest extends AppTest {

    @Test
    public void buttonsOpenTheBuyerAndTheSellerScreens() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.buttonCustomer).performClick();
        assertEquals(BuyerActivity.class.getName(), next(main).getComponent().getClassName());
        main.findViewById(R.id.buttonVendorMain).performClick();
        assertEquals(SellerActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void languageMenuStoresAndAppliesTheChoice() {
        MainActivity main = start(MainActivity.class);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_changelang));
        // Item 1 of the language list is French.
        choose(1);
        assertEquals("fr", pref("LANGUAGE"));
        Configuration config = app().getResources().getConfiguration();
        assertEquals("fr", config.locale.getLanguage());
        assertEquals("fr", Locale.getDefault().getLanguage());
        // A fresh start must show the French label, so the choice outlasts the activity that made
        // it.
        Button customer = start(MainActivity.class).findViewById(R.id.buttonCustomer);
        assertEquals("Client", customer.getText().toString());
    }

    @Test
    public void registersForPushesOnce() {
        start(MainActivity.class);
        String id = pref("registration_id");
        assertFalse(id.isEmpty());
        // The id from the first start must survive the second start unchanged.
        start(MainActivity.class);
        assertEquals(id, pref("registration_id"));
    }
}
