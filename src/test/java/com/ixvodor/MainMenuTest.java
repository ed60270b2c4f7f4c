/*
 * Robolectric tests that drive the MainMenu activity through TestSupport helpers. Each test sets a
 * session and stored documents, starts the activity, then checks its views, dialogs and started
 * intents. They cover four areas: which fragment each bottom-navigation entry puts in
 * frame_main_menu, by sign-in state and role; the confirmation shown before back closes the
 * screen; the update dialog chosen from the role's keys in "Version/appData"; and the
 * unread-notification badge, including that a destroyed menu no longer updates it. Most tests
 * write the session and documents before starting the activity, so they are in place while the
 * screen is created.
 */
package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ixvodor.util.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the state TestSupport.reset gives rather
        // than from what an earlier test left behind.
        TestSupport.reset();
    }

    /** Taps a bottom-navigation entry and returns the fragment then shown. */
    private static Fragment tab(MainMenu menu, int itemId) {
        menu.findViewById(itemId).performClick();
        // Idling lets the fragment transaction started by the click complete before the frame is
        // read; without it findFragmentById could still return the previous screen.
        TestSupport.idle();
        return menu.getSupportFragmentManager().findFragmentById(R.id.frame_main_menu);
    }

    @Test
    public void bottomNavigationSwapsTheScreensAndAsksForASignInWhenSignedOut() {
        TestSupport.session("Togo", "Ama", "Users");
        MainMenu menu = TestSupport.start(MainMenu.class);
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.frame_main_menu) instanceof MainHome);

        assertTrue(tab(menu, R.id.menu_produit) instanceof MainProduit);
        // Signed out, the orders and account entries both fall back to ConnectionFragment, while
        // home and products open directly.
        assertTrue(tab(menu, R.id.menu_commande) instanceof ConnectionFragment);
        assertTrue(tab(menu, R.id.menu_compte) instanceof ConnectionFragment);
        assertTrue(tab(menu, R.id.menu_home) instanceof MainHome);

        // The same menu instance, with no restart, now gives the real screens, so the choice of
        // fragment is made on each tap rather than once at creation.
        TestSupport.signIn("ama@example.tg");
        assertTrue(tab(menu, R.id.menu_commande) instanceof MainCommande);
        assertTrue(tab(menu, R.id.menu_compte) instanceof AccountProfileFragment);

        // The account entry follows the session role: "Commercial" gets CommercialProfileFragment
        // where "Users" got AccountProfileFragment.
        TestSupport.session("Togo", "Kofi", "Commercial");
        MainMenu commercial = TestSupport.start(MainMenu.class);
        assertTrue(tab(commercial, R.id.menu_compte) instanceof CommercialProfileFragment);
    }

    @Test
    public void backAsksBeforeClosing() {
        TestSupport.session("Togo", "Ama", "Users");
        MainMenu menu = TestSupport.start(MainMenu.class);

        // Back does not close the activity at once; it shows an AlertDialog whose message is
        // compared word for word.
        menu.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Etes vous sure de vouloir fermer l'application ?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The negative button leaves the activity running; the positive one, tried after a second
        // back press, finishes it.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertFalse(menu.isFinishing());

        menu.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogWhoseButtonOpensTheStore() {
        TestSupport.session("Togo", "Ama", "Users");
        // For a "Users" session, versionCode 21 with versionCodeForce false is expected to bring
        // up a closable update dialog at start.
        TestSupport.put("Version/appData", "versionCode", 21, "versionCodeForce", false,
                "versionCodeCommercial", 20, "versionCodeCommercialForce", false);
        MainMenu menu = TestSupport.start(MainMenu.class);

        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        // tv_option2 leaves for the store page as an ACTION_VIEW intent with a market URI for the
        // app's package; tv_option1 then closes the dialog.
        update.findViewById(R.id.tv_option2).performClick();
        Intent store = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ixvodor", store.getDataString());

        update.findViewById(R.id.tv_option1).performClick();
        assertFalse(update.isShowing());
    }

    @Test
    public void theRoleVersionKeysDecideAndAForcedUpdateCannotBeClosed() {
        // Only the key for the session role counts: versionCode 20 gives a "Users" session no
        // dialog, while versionCodeCommercial 22 with its force flag true gives a "Commercial"
        // session one.
        TestSupport.put("Version/appData", "versionCode", 20, "versionCodeForce", false,
                "versionCodeCommercial", 22, "versionCodeCommercialForce", true);
        TestSupport.session("Togo", "Ama", "Users");
        TestSupport.start(MainMenu.class);
        // Null here means no dialog of any kind was shown during this test so far.
        assertNull(ShadowDialog.getLatestDialog());

        TestSupport.session("Togo", "Kofi", "Commercial");
        TestSupport.start(MainMenu.class);
        Dialog forced = ShadowDialog.getLatestDialog();
        assertTrue(forced.isShowing());
        // A forced update has no tv_option1 to close it and is not cancelable, so back does not
        // dismiss it either.
        assertNull(forced.findViewById(R.id.tv_option1));
        assertFalse(shadowOf(forced).isCancelable());
    }

    @Test
    public void anUnreadNewestNotificationShowsTheBadge() {
        String uid = TestSupport.signIn("ama@example.tg");
        TestSupport.session("Togo", "Ama", "Users");
        String notifications = "Togo/Notification/" + uid + "/";
        // Only the newest notification by timestamp matters: n2 at 2000 ms is unread, so the badge
        // shows even though n1 is read.
        TestSupport.put(notifications + "n1", "read", true, "timestamp", new Date(1000));
        TestSupport.put(notifications + "n2", "read", false, "timestamp", new Date(2000));

        MainMenu menu = TestSupport.start(MainMenu.class);
        View badge = menu.findViewById(R.id.iv_background);
        assertEquals(View.VISIBLE, badge.getVisibility());

        // A newer notification that is already read hides it again.
        TestSupport.put(notifications + "n3", "read", true, "timestamp", new Date(3000));
        // The write after start reaches the already shown badge, so the menu follows changes live;
        // n3 at 3000 ms is now the newest and it is read.
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void aClosedMenuNoLongerFollowsTheNotifications() {
        String uid = TestSupport.signIn("ama@example.tg");
        TestSupport.session("Togo", "Ama", "Users");
        // A controller is used instead of TestSupport.start so the test can drive the lifecycle
        // down to destroy.
        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
        View badge = controller.get().findViewById(R.id.iv_background);
        controller.pause().stop().destroy();

        // An unread notification written after destroy neither shows the badge nor fills
        // Session.unreadNotifications, which stays null.
        TestSupport.put("Togo/Notification/" + uid + "/n1", "read", false, "timestamp", new Date(1000));
        assertEquals(View.GONE, badge.getVisibility());
        assertNull(Session.unreadNotifications);
    }
}
