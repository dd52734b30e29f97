/*
 * Serves a two-level list: each group is a String from groups, and its children are the list
 * mapped to that same string in children. Group and child rows each inflate their layout once and
 * are then reused, with the text written into the laptop TextView. Child lookups go through the
 * group's name, so every group string must be a key in children.
 */
package renteto.patadeal;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Category tree of BuyerActivity: one group per main category, its sub-categories as children.
 * getChild returns the child's name as shown.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Used only as the context for inflating rows.
     */
    final Activity context;
    final List<String> groups;
    final Map<String, List<String>> children;

    public ExpandableListAdapter(Activity context, List<String> groups, Map<String, List<String>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    public Object getChild(int groupPosition, int childPosition) {
        // Finds the child list by the group's name, not by the group's position. Every entry of
        // groups needs a matching key in children for this to succeed.
        return children.get(groups.get(groupPosition)).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at 0 in every group, so they are unique only within one group.
        return childPosition;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only for a new row; a recycled row keeps its views and just gets new text.
            convertView = LayoutInflater.from(context).inflate(R.layout.child_item, null);
        }
        ((TextView) convertView.findViewById(R.id.laptop)).setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        // Uses the same name-based lookup as getChild, with the same precondition on the map.
        return children.get(groups.get(groupPosition)).size();
    }

    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public int getGroupCount() {
        return groups.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.group_item, null);
        }
        ((TextView) convertView.findViewById(R.id.laptop)).setText((String) getGroup(groupPosition));
        return convertView;
    }

    public boolean hasStableIds() {
        // The ids are the positions from getGroupId and getChildId, so they stay stable only while
        // groups and children are not reordered.
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so taps on children reach the list's child-click listener.
        return true;
    }
}
