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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the SellerListActivity fragment, the vendors of a category in the buyer's city. Its
 * sliding drawer narrows the list to one locale or to the private sellers.
 */
public class SellerListMenuActivity extends Activity implements SellerListActivity.onSellerListLoad {

    static final String[] DRAWER_FROM = {"icon", "title", "counter"};
    static final int[] DRAWER_TO = {R.id.icon, R.id.title, R.id.counter};

    /** Every public seller of the last fetch; a locale entry shows the ones of that locale. */
    ArrayList<Map<String, Object>> sellerListOrig = new ArrayList<Map<String, Object>>();
    ArrayList<Map<String, Object>> privatesellerListOrig = new ArrayList<Map<String, Object>>();
    AsyncTask cur_task;
    DrawerLayout drawer;
    ListView drawerList;
    /** Drawer entries: icon, title, counter and the arguments of the fragment they show. */
    ArrayList<Map<String, Object>> drawerItems = new ArrayList<Map<String, Object>>();
    SimpleAdapter drawerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_list_menu);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.list_slidermenu);
        drawerAdapter = new SimpleAdapter(this, drawerItems, R.layout.drawer_list_item, DRAWER_FROM, DRAWER_TO);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                show(new SellerListActivity(), (Bundle) drawerItems.get(position).get("args"));
                drawer.closeDrawer(drawerList);
            }
        });
        show(new SellerListActivity(), null);
        Toast.makeText(this, getString(R.string.tip_slide_the_screen_from_left_to_right_to_reveal_a_sliding_menu_on_the_left_of_the_screen_a_checkmark_next_to_the_seller_s_name_shows_that_seller_has_products_you_can_view_by_clicking_on_their_name), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the fragment with these arguments (none for a fresh fetch), after stopping the task
     * of the one it replaces.
     */
    void show(Fragment fragment, Bundle args) {
        if (cur_task != null) {
            cur_task.cancel(true);
        }
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    static Map<String, Object> drawerItem(int icon, String title, int count, Bundle args) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("icon", icon);
        item.put("title", title);
        item.put("counter", String.valueOf(count));
        item.put("args", args);
        return item;
    }

    static Bundle args(String key, String value) {
        Bundle args = new Bundle();
        args.putString(key, value);
        return args;
    }

    /**
     * Keeps the fetched sellers and fills the drawer: all sellers, each locale with its count,
     * then the private sellers.
     */
    public void onSellerListLoaded(String size, HashMap<String, Integer> localeList) {
        SellerListActivity list = (SellerListActivity) getFragmentManager().findFragmentById(R.id.frame_container);
        sellerListOrig = new ArrayList<Map<String, Object>>(list.sellerList);
        privatesellerListOrig = new ArrayList<Map<String, Object>>(list.private_sellerList);
        String[] titles = getResources().getStringArray(R.array.nav_drawer_items);

        drawerItems.clear();
        drawerItems.add(drawerItem(R.drawable.home, titles[0], Integer.parseInt(size), null));
        for (Map.Entry<String, Integer> locale : localeList.entrySet()) {
            drawerItems.add(drawerItem(R.drawable.locale, locale.getKey(), locale.getValue(), args("select_locale", locale.getKey())));
        }
        drawerItems.add(drawerItem(R.drawable.privateseller, titles[1], privatesellerListOrig.size(), args("pseller", "1")));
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
