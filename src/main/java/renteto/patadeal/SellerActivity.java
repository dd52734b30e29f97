/*
 * Takes a vendor phone number, strips its dashes and requires at least 13 characters beginning
 * with one of seven country-code strings. A number equal to the stored VENDOR_PHONE, with a
 * non-empty VENDOR_PASS also stored, opens SellerOptionsActivity. Any other valid number starts
 * registration at CityActivity, carrying the phone. Both paths finish this screen.
 */
package renteto.patadeal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * The vendor's sign-in. The stored vendor goes on to SellerOptionsActivity; any other number
 * registers a shop, starting with its city in CityActivity.
 */
public class SellerActivity extends Activity {

    EditText phoneText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller);
        phoneText = (EditText) findViewById(R.id.editVendorPhone);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only dashes are removed; spaces and other separators stay and count toward the
                // length. Example: "0712-345-678" becomes "0712345678", ten characters, which
                // fails the length check.
                String phone = phoneText.getText().toString().replaceAll("-", "");
                // The country-code rule of InfoActivity: at least 13 characters with a known prefix.
                if (phone.length() < 13 ||
                        !(phone.startsWith(getString(R.string.tz_code)) ||
                                phone.startsWith(getString(R.string.kq_code)) ||
                                phone.startsWith(getString(R.string.ug_code)) ||
                                phone.startsWith(getString(R.string.rw_code)) ||
                                phone.startsWith(getString(R.string.mz_code)) ||
                                phone.startsWith(getString(R.string.za_code)) ||
                                phone.startsWith(getString(R.string.zw_code)))) {
                    // Shows the error on the field and moves focus back to it; nothing else
                    // happens.
                    phoneText.setError(getString(R.string.error_invalid_email));
                    phoneText.requestFocus();
                    return;
                }
                SharedPreferences prefs = getSharedPreferences("patadeal", Context.MODE_PRIVATE);
                // Both stored keys must agree: a matching phone with no stored password still goes
                // to registration.
                if (phone.equals(prefs.getString("VENDOR_PHONE", "")) && !prefs.getString("VENDOR_PASS", "").isEmpty()) {
                    startActivity(new Intent(SellerActivity.this, SellerOptionsActivity.class));
                } else {
                    Intent cityintent = new Intent(SellerActivity.this, CityActivity.class);
                    cityintent.putExtra("phone", phone);
                    startActivity(cityintent);
                }
                // Removes sign-in from the back stack, so going back from the next screen skips
                // it.
                finish();
            }
        });
    }
}
