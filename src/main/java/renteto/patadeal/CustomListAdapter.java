/*
 * Feeds a ListView with one row per MessageDetails in a list owned by the caller, reading that
 * list afresh on each call. Rows added to it later therefore appear once the view is refreshed.
 * getView fills four fields: sender, subject, a two-line description ending in the localized
 * budget label, amount and currency, and time.
 */
package renteto.patadeal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Customer request rows of RequestActivity. From holds the customer's phone as plain text, since
 * RequestActivity reads it back as a String. The list is kept by reference and filled later.
 */
public class CustomListAdapter extends BaseAdapter {

    /**
     * Held by reference, so additions the caller makes show up after the list view is refreshed.
     */
    private final ArrayList<MessageDetails> _data;
    private final Context _c;

    CustomListAdapter(ArrayList<MessageDetails> data, Context c) {
        _data = data;
        _c = c;
    }

    @Override
    public int getCount() {
        return _data.size();
    }

    @Override
    public Object getItem(int position) {
        return _data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so a row's id shifts when earlier rows are inserted
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // A row is inflated only when no recycled one is passed in. A recycled row has all
            // four texts overwritten below, so no stale text survives.
            v = LayoutInflater.from(_c).inflate(R.layout.list_item_message, null);
        }
        // Example: desc "Rice", budget "5000" and currency "TZS" give "Rice" on the first line and
        // "<budget label>: 5000 TZS" on the second.
        MessageDetails msg = _data.get(position);
        ((TextView) v.findViewById(R.id.From)).setText(msg.getName());
        ((TextView) v.findViewById(R.id.subject)).setText(msg.getSub());
        ((TextView) v.findViewById(R.id.description)).setText(msg.getDesc() + "\n"
                + _c.getString(R.string.budget) + ": " + msg.getBudget() + " " + msg.currency);
        ((TextView) v.findViewById(R.id.time)).setText(msg.getTime());
        return v;
    }
}
