/*
 * Checks which screen the splash screen opens for what the "online_data" preferences hold:
 * PaysScreen with nothing stored, MainMenu once a country is stored, and LoginScreenInscription
 * once "inscription" is also true. Nothing clears the preferences between the three launches, so
 * each step keeps the values of the step before it.
 */
package com.ixvodor;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /**
     * Each call builds a new SplashScreen and waits for the activity it starts, then returns that
     * activity's class name.
     */
    private String nextScreen() throws InterruptedException {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        return TestSupport.awaitNextActivity(splash).getComponent().getClassName();
    }

    @Test
    public void opensTheScreenThatTheStoredValuesChoose() throws Exception {
        assertEquals(PaysScreen.class.getName(), nextScreen());

        RuntimeEnvironment.getApplication().getSharedPreferences("online_data", Context.MODE_PRIVATE)
                .edit().putString("pays", "Togo").commit();
        assertEquals(MainMenu.class.getName(), nextScreen());

        RuntimeEnvironment.getApplication().getSharedPreferences("online_data", Context.MODE_PRIVATE)
                .edit().putBoolean("inscription", true).commit();
        assertEquals(LoginScreenInscription.class.getName(), nextScreen());
    }
}
