/*
 * Turns a JSON array of group records into Group objects and opens a group viewer screen for one
 * of them. GetGroups reads each element's id, name, network id and numeric type. An element with a
 * missing or mistyped field prints its stack trace and is skipped, so it does not abort the list.
 * showMembers hands the id, name and type to GroupViewerActivity as intent extras.
 */
package com.solvevik.instinctivedrivesapp.objects;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solvevik.instinctivedrivesapp.GroupViewerActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Group {
    public String id;
    public String groupName;
    public String networkId;
    public int type;


    public static ArrayList<Group> GetGroups(JSONArray jsonarray)
    {
        ArrayList<Group> groupList=new ArrayList<>();

        for( int i=0;i<jsonarray.length();++i)
        {
            try {
                Group group=new Group();
                group.id=jsonarray.getJSONObject(i).getString("id");
                group.groupName=jsonarray.getJSONObject(i).getString("group_name");
                group.networkId=jsonarray.getJSONObject(i).getString("network_id");
                group.type=jsonarray.getJSONObject(i).getInt("type");
                // The group is added only after all four fields parse, so the list never holds a
                // half-filled Group.
                groupList.add(group);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return groupList;
    }

    public void showMembers(Context context)
    {
        Log.d("userClick", "showMembers: "+id);
        Intent intent=new Intent(context, GroupViewerActivity.class);
        intent.putExtra("groupId",id);
        intent.putExtra("groupName",groupName);
        intent.putExtra("groupType",type);
        // With single-top, if the viewer is already on top of the stack the new intent goes to
        // that instance instead of stacking a copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
