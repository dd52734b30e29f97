/*
 * Adds a check mark per child to the parent's category tree. A child row shows check1 when its
 * name is in selectedList and hides it otherwise. Group rows and lookups are inherited unchanged.
 */
package renteto.patadeal;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The seller's category tree: like ExpandableListAdapter, with a check mark on every child that
 * selectedList holds. SellerItemsActivity fills and changes selectedList.
 */
public class ExpandableListAdapterSeller extends ExpandableListAdapter {

    /**
     * Matched by the child's text with equals. Changes appear only when the rows are next redrawn.
     */
    public ArrayList<String> selectedList = new ArrayList<String>();

    public ExpandableListAdapterSeller(Activity context, List<String> groups, Map<String, List<String>> children) {
        super(context, groups, children);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A seller row layout that holds the check1 view as well as the text.
            convertView = LayoutInflater.from(context).inflate(R.layout.child_item_seller, null);
        }
        String child = (String) getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.laptop)).setText(child);
        // Set on every bind, because recycled rows carry the previous child's mark. INVISIBLE
        // keeps the mark's space, so the text does not shift.
        convertView.findViewById(R.id.check1).setVisibility(selectedList.contains(child) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
