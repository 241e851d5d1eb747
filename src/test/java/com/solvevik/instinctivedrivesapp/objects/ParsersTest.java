/*
 * Robolectric tests that feed JSON arrays to the static parsers of User and Group and check which
 * entries they keep, in what order, and with what score and image address. User lists are
 * flattened by describe into one string, so one assertEquals covers all of that. The members test
 * stores profiles in Preferences before it parses.
 */
package com.solvevik.instinctivedrivesapp.objects;

import static org.junit.Assert.assertEquals;

import com.solvevik.instinctivedrivesapp.api.Preferences;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The parsers of the server's lists: which entries they keep, the score they show and their order.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * An empty score leaves two colons together, as in 3:Bea::H/b, while a null one would print as
     * null, so these strings pin unset scores to the empty string.
     */
    private static String describe(ArrayList<User> users) {
        StringBuilder out = new StringBuilder();
        for (User user : users) {
            out.append(user.UserId).append(':').append(user.Name).append(':').append(user.Score).append(':').append(user.ImageUrl).append(';');
        }
        return out.toString();
    }

    @Test
    public void usersAreSortedCaseSensitivelyWithSettledScoresOnlyAndBadEntriesSkipped() throws Exception {
        JSONArray users = new JSONArray("[{id:1,name:'adam',imageUrl:'/a',score:{isSearching:false,asString:'1234'}},"
                + "{id:2,name:'Zoe',imageUrl:'/z',score:{isSearching:true,asString:'9999'}},"
                + "{id:3,name:'Bea',imageUrl:'/b',score:null},"
                + "{id:4,name:'Bad',imageUrl:'/x',score:'7'},"
                + "{id:5,imageUrl:'/n'}]");

        // Bea, Zoe, adam is the order of a case-sensitive sort, with uppercase first. Zoe's
        // searching score and Bea's null score both show empty. Bad, whose score is a string, and
        // the nameless entry 5 are dropped.
        assertEquals("3:Bea::H/b;2:Zoe::H/z;1:adam:1234:H/a;", describe(User.GetUser(users, "H")));
    }

    @Test
    public void connectionsTakeTheConnectedUserAndTheQueryFiltersNamesIgnoringCase() throws Exception {
        JSONArray connections = new JSONArray("[{imageUrl:'/k',connectedUser:{id:'k',name:'Kim',score:{isSearching:false,asString:'4444'}}},"
                + "{imageUrl:'/a',connectedUser:{id:'a',name:'Ann',score:null}},"
                + "{connectedUser:{id:'x',name:'Xena'}}]");

        // Xena, lacking an imageUrl, is dropped; the image comes from the outer row and the rest
        // from connectedUser.
        assertEquals("a:Ann::H/a;k:Kim:4444:H/k;", describe(User.GetUserFromNetwork(connections, "H")));
        // The query is trimmed and matched without regard to case, so only Kim stays.
        assertEquals("k:Kim:4444:H/k;", describe(User.GetUserFromNetwork(connections, "H", " kI ")));
        assertEquals("a:Ann::H/a;k:Kim:4444:H/k;", describe(User.GetUserFromNetwork(connections, "H", "  ")));
    }

    @Test
    public void nearbyUsersKeepTheServersOrderAndTheirImageComesFromTheId() throws Exception {
        JSONArray located = new JSONArray("[{id:'z',user_name:'Zed',score:'1',distance:'0.1 km',place:'p'},"
                + "{id:'a',user_name:'Ann',score:'2',distance:'2.0 km',place:'q'},{id:'b',user_name:'Bob'}]");

        ArrayList<User> users = User.GetUserFromLocation(located, "H");

        // z before a shows that the server's order is kept. The image is H/user/image/ plus the
        // id, and Bob, lacking score, distance and place, is dropped.
        assertEquals("z:Zed:1:H/user/image/z;a:Ann:2:H/user/image/a;", describe(users));
        assertEquals("2.0 km", users.get(1).Distance);
        assertEquals("q", users.get(1).Address);
    }

    @Test
    public void membersComeFromEachUsersCachedProfile() throws Exception {
        Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
        prefs.setStringValue("{id:'u2',name:'bob',imageUrl:'/b',score:{isSearching:false,asString:'8489'}}", "Influence.API.SharePreference.UserData" + "u2");
        prefs.setStringValue("{id:'u3',name:'Cat',imageUrl:'/c',score:null}", "Influence.API.SharePreference.UserData" + "u3");
        JSONArray members = new JSONArray("[{id:1,user_id:'u2'},{id:2,user_id:'u3'},{id:3,user_id:'u9'}]");

        // u9 has no cached profile and is dropped; Cat precedes bob by the same case-sensitive
        // order as above.
        assertEquals("u3:Cat::H/c;u2:bob:8489:H/b;", describe(User.GetUserByCache(RuntimeEnvironment.getApplication(), members, "H")));
    }

    @Test
    public void groupsKeepTheirOrderAndSkipIncompleteEntries() throws Exception {
        JSONArray groups = new JSONArray("[{id:2,group_name:'B',network_id:null,type:0},{id:1,group_name:'A',type:1},"
                + "{id:3,group_name:'C',network_id:1,type:'x'},{id:4,group_name:'D',network_id:1,type:1}]");

        ArrayList<Group> parsed = Group.GetGroups(groups);

        // Group 2 stays with a null network_id. Group 1, which lacks that key, and group 3, whose
        // type is not a number, are both dropped.
        assertEquals(2, parsed.size());
        assertEquals("B", parsed.get(0).groupName);
        assertEquals("4", parsed.get(1).id);
        assertEquals("1", parsed.get(1).networkId);
        assertEquals(1, parsed.get(1).type);
    }
}
