package renteto.patadeal;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The seller's product search: hosts ProductListFragment, which tells from the "caller" extra
 * ("seller") which group a tapped product falls under.
 */
public class ProductListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ProductListFragment()).commit();
        }
    }
}
