/*
 * Robolectric tests of the country picker. They tick a country radio button, then tap the next
 * card, and check three results: the name stored under the "pays" preference, the start of
 * MainMenu and the screen finishing. A second test checks that the next card with no country
 * ticked only shows a toast and leaves preferences, navigation and the screen unchanged. Each test
 * begins with TestSupport.reset, so a country stored by an earlier test cannot satisfy these
 * checks.
 */
package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaysScreenTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void theChosenCountryIsStoredAndTheMenuOpens() {
        PaysScreen screen = Robolectric.buildActivity(PaysScreen.class).setup().get();

        screen.findViewById(R.id.rb_senegal).performClick();
        screen.findViewById(R.id.cv_suivant).performClick();
        TestSupport.idle();

        // The stored value is the plain country name, with no accent or code.
        assertEquals("Senegal", TestSupport.prefs().getString("pays", null));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void nextWithoutACountryIsRefused() {
        PaysScreen screen = Robolectric.buildActivity(PaysScreen.class).setup().get();

        screen.findViewById(R.id.cv_suivant).performClick();
        // A second tap on the same country clears the choice again.
        screen.findViewById(R.id.rb_togo).performClick();
        screen.findViewById(R.id.rb_togo).performClick();
        screen.findViewById(R.id.cv_suivant).performClick();
        TestSupport.idle();

        // The refusal message is the same for the first tap with nothing chosen and the tap after
        // Togo was ticked and unticked.
        assertEquals("Veuillez sélectionner votre pays...", ShadowToast.getTextOfLatestToast());
        // Two toasts, not three: one for the first next tap and one for the last, since the Togo
        // taps themselves show nothing.
        assertEquals(2, ShadowToast.shownToastCount());
        // A missing "pays" value, no started activity and an unfinished screen together show the
        // refused taps left nothing behind.
        assertNull(TestSupport.prefs().getString("pays", null));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
