package renteto.patadeal;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The buyer's products: those of a category in the buyer's city, recent ones, offers and
 * favourites, chosen in a sliding drawer that also narrows the category's products to one vendor.
 * "offer_push" opens it on the offers, "recent_push" on the recent products.
 */
public class ViewAllProductsActivity extends Activity implements AllProdListFragment.onProdListLoad {

    static final int[] ICONS = {R.drawable.home, R.drawable.newprod, R.drawable.offer, R.drawable.favorites};

    /** The category's products of the last fetch; a vendor entry shows that vendor's. */
    ArrayList<ProductDetails> sellerListOrig = new ArrayList<ProductDetails>();
    AsyncTask cur_task;
    DrawerLayout drawer;
    ListView drawerList;
    /** Drawer entries: icon, title, counter and the arguments of what they show. */
    ArrayList<Map<String, Object>> drawerItems = new ArrayList<Map<String, Object>>();
    SimpleAdapter drawerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_all_products);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.list_slidermenu);
        String[] titles = getResources().getStringArray(R.array.prod_nav_drawer_items);
        for (int i = 0; i < titles.length; i++) {
            drawerItems.add(SellerListMenuActivity.drawerItem(ICONS[i], titles[i], 0, null));
            if (i > 0) { // nothing counts the recent products, offers or favourites: no counter
                drawerItems.get(i).put("counter", null);
            }
        }
        drawerAdapter = new SimpleAdapter(this, drawerItems, R.layout.drawer_list_item,
                SellerListMenuActivity.DRAWER_FROM, SellerListMenuActivity.DRAWER_TO);
        drawerAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            public boolean setViewValue(View view, Object data, String text) {
                view.setVisibility(view.getId() == R.id.counter && data == null ? View.GONE : View.VISIBLE);
                return false;
            }
        });
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < ICONS.length) {
                    show(page(position), null);
                } else {
                    show(new AllProdListFragment(), (Bundle) drawerItems.get(position).get("args"));
                }
                drawer.closeDrawer(drawerList);
            }
        });

        if (getIntent().getBooleanExtra("offer_push", false)) {
            show(page(2), null);
        } else if (getIntent().getBooleanExtra("recent_push", false)) {
            show(page(1), null);
        } else {
            show(page(0), null);
        }
    }

    static Fragment page(int index) {
        switch (index) {
            case 1:
                return new RecentProductsFragment();
            case 2:
                return new OfferProductsFragment();
            case 3:
                return new FavoriteProductsFragment();
            default:
                return new AllProdListFragment();
        }
    }

    /**
     * Shows the fragment with these arguments, after stopping the task of the one it replaces.
     */
    void show(Fragment fragment, Bundle args) {
        if (cur_task != null) {
            cur_task.cancel(true);
        }
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    /**
     * Keeps the category's products, counts them beside "All products" and lists their vendors
     * in the drawer with their counts, after the four fixed entries.
     */
    public void onProdListLoaded(String size, TreeMap<String, Integer> vendors) {
        AllProdListFragment list = (AllProdListFragment) getFragmentManager().findFragmentById(R.id.frame_container);
        sellerListOrig = new ArrayList<ProductDetails>(list.details);
        while (drawerItems.size() > ICONS.length) {
            drawerItems.remove(ICONS.length);
        }
        drawerItems.get(0).put("counter", size);
        // The map's comparator never finds a key, so its entries are walked instead.
        for (Map.Entry<String, Integer> vendor : vendors.entrySet()) {
            drawerItems.add(SellerListMenuActivity.drawerItem(R.drawable.locale, vendor.getKey(), vendor.getValue(),
                    SellerListMenuActivity.args("select_vendor", vendor.getKey())));
        }
        drawerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        if (cur_task != null) {
            cur_task.cancel(true);
        }
        finish();
    }
}
