/*
 * Robolectric tests of MainNotification, the screen listing the signed-in user's notifications
 * from "Togo/Notification/<uid>". setUp signs a user in and opens a "Users" session, keeping the
 * uid for the document paths. One test checks that the list is capped at ten, newest first, with
 * an unread marker. Expanding the unread row removes that marker, stores read=true and empties
 * Session.unreadNotifications. The other test checks that the list stops following the collection
 * once the screen is destroyed.
 */
package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvodor.holder.TextIconViewHolder;
import com.ixvodor.util.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Uid returned by signIn; every notification path in this class is built from it.
     */
    private String uid;

    @Before
    public void setUp() {
        TestSupport.reset();
        uid = TestSupport.signIn("ama@example.com");
        TestSupport.session("Togo", "Ama", "Users");
    }

    @Test
    public void listsTheTenNewestAndExpandingAnUnreadOneMarksItRead() {
        // Eleven notifications one minute apart, so n11 is the newest; only n11 is unread, since
        // read is i != 11.
        for (int i = 1; i <= 11; i++) {
            TestSupport.put("Togo/Notification/" + uid + "/n" + i, "id", "n" + i, "title", "Titre " + i,
                    "message", "Message " + i, "date", "2021-3-" + i, "heure", "10h00min",
                    "read", i != 11, "uid", uid, "timestamp", new Date(1_600_000_000_000L + i * 60_000L));
        }
        // Seeds the shared unread list with one entry, so the test can see that expanding the
        // unread row empties it.
        Session.unreadNotifications = new ArrayList<>();
        Session.unreadNotifications.add("notification");

        MainNotification screen = TestSupport.start(MainNotification.class);

        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Eleven exist but ten are listed: n11 down to n2, so n1, the oldest, is left out.
        assertEquals(10, list.getAdapter().getItemCount());
        TextIconViewHolder newest = TestSupport.viewHolder(list, 0);
        TextIconViewHolder oldestShown = TestSupport.viewHolder(list, 9);
        assertEquals("Titre 11", newest.titleText.getText().toString());
        assertEquals("Titre 2", oldestShown.titleText.getText().toString());
        // icon3View is the unread marker: shown on n11 and hidden on the read n2.
        assertEquals(View.VISIBLE, newest.icon3View.getVisibility());
        assertEquals(View.GONE, oldestShown.icon3View.getVisibility());

        // Idling lets the write of read=true and the list refresh that follows land before the
        // checks.
        newest.clickLayout.performClick();
        TestSupport.idle();

        assertEquals(View.VISIBLE, newest.expandLayout.getVisibility());
        assertEquals("Message 11", newest.text1.getText().toString());
        assertEquals(Boolean.TRUE, TestSupport.read("Togo/Notification/" + uid + "/n11").getBoolean("read"));
        assertTrue(Session.unreadNotifications.isEmpty());
        // Row 0 is looked up again after the refresh rather than reusing the holder read before
        // the click.
        assertEquals(View.GONE, TestSupport.<TextIconViewHolder>viewHolder(list, 0).icon3View.getVisibility());
    }

    @Test
    public void leavingTheScreenStopsItsLiveList() {
        notification("n1", 1);
        ActivityController<MainNotification> screen = Robolectric.buildActivity(MainNotification.class).setup();
        TestSupport.idle();
        RecyclerView list = screen.get().findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());

        screen.pause().stop().destroy();
        // n2 is written after destroy, yet the count falls to 0 instead of rising to 2, so leaving
        // the screen empties its adapter as well as stopping updates.
        notification("n2", 2);

        assertEquals(0, list.getAdapter().getItemCount());
    }

    /**
     * Writes a read notification whose timestamp is the given number of minutes after a fixed
     * base, so a larger minute sorts as newer.
     */
    private void notification(String id, int minute) {
        TestSupport.put("Togo/Notification/" + uid + "/" + id, "id", id, "title", "Titre " + id, "message", "Message",
                "date", "2021-3-1", "heure", "10h00min", "read", true, "uid", uid,
                "timestamp", new Date(1_600_000_000_000L + minute * 60_000L));
    }
}
