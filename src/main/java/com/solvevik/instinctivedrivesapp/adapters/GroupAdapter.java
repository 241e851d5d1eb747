/*
 * Adapts a list of groups to recycled row views and wires each row's Edit button to launch the
 * group editor through the groups fragment, so that the result goes back to that fragment.
 */
package com.solvevik.instinctivedrivesapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solvevik.instinctivedrivesapp.GroupCreateActivity;
import com.solvevik.instinctivedrivesapp.GroupsFragment;
import com.solvevik.instinctivedrivesapp.R;
import com.solvevik.instinctivedrivesapp.objects.Group;

import java.util.ArrayList;

/**
 * One row per group: its name, its kind and an Edit button that opens the group in
 * GroupCreateActivity's edit mode, for a result like the groups page's New Group button.
 */
public class GroupAdapter extends ArrayAdapter<Group> {

    public GroupAdapter(Context context, ArrayList<Group> groups) {
        // Resource 0 because getView inflates its own row layout instead of using the adapter's
        // default.
        super(context, 0, groups);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; every text and the click listener below are set
        // again for the current group, so nothing from a previous group remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_group_row, parent, false);
        }

        final Group group = getItem(position);

        TextView textName = (TextView) convertView.findViewById(R.id.row_group_name);
        TextView textType = (TextView) convertView.findViewById(R.id.row_group_type);
        Button buttonEdit = (Button) convertView.findViewById(R.id.row_group_edit);

        textName.setText(group.groupName);
        // Type 1 shows as network; every other value shows as community.
        if (group.type == 1) {
            textType.setText(R.string.group_type_network);
        } else {
            textType.setText(R.string.group_type_community);
        }

        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getContext is the context the adapter was built with, and the cast below needs
                // it to be a FragmentActivity.
                Intent intent = new Intent(getContext(), GroupCreateActivity.class);
                intent.putExtra("groupId", group.id);
                intent.putExtra("groupName", group.groupName);
                intent.putExtra("groupType", group.type);
                // Started from the groups page, whose onActivityResult reloads the list for 600.
                for (Fragment fragment : ((FragmentActivity) getContext()).getSupportFragmentManager().getFragments()) {
                    // When no GroupsFragment is attached, the click does nothing; the type check
                    // keeps the other pages from starting the editor.
                    if (fragment instanceof GroupsFragment) {
                        fragment.startActivityForResult(intent, 600);
                    }
                }
            }
        });

        return convertView;
    }
}
