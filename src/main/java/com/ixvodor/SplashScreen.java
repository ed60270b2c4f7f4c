/*
 * Launch screen that picks the next activity from three values in the "online_data" preferences
 * and opens it after a short delay on a background thread. A registered flag wins and opens
 * LoginScreenInscription; a saved country, as written by PaysScreen, opens MainMenu; with neither,
 * no autoLogin sends the user to PaysScreen after a longer pause; otherwise MainMenu opens. The
 * screen finishes as soon as it is paused.
 */
package com.ixvodor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class SplashScreen extends AppCompatActivity {

    private String autoLogin;
    private String country;
    private SharedPreferences preferences;
    /**
     * Read from the "inscription" key, defaulting to false when absent.
     */
    private boolean registered;

    private void loadPreferences() {
        try {
            preferences = getSharedPreferences("online_data", MODE_PRIVATE);
        }catch (Exception e){}

        // Both strings default to null when the key was never written.
        autoLogin = preferences.getString("autoLogin", null);
        country = preferences.getString("pays", null);
        registered = preferences.getBoolean("inscription", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        // Lets the layout extend behind the system bars for a full-screen splash.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );
        loadPreferences();
        // Waiting here keeps the UI thread free; each branch hands the activity switch back
        // through runOnUiThread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // wait needs the monitor of the object it is called on, here the thread
                    // itself; each wait then acts as a timed delay unless the thread is notified
                    // or interrupted.
                    synchronized (this) {
                        // Checked in order, so a registered user goes to LoginScreenInscription
                        // even when a country is saved.
                        if (registered){
                            wait(1000);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(SplashScreen.this, LoginScreenInscription.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }else if (country != null){
                            wait(1000);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(SplashScreen.this, MainMenu.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }else if (autoLogin == null){
                            // The first-run path waits 3000 ms, three times the other branches.
                            wait(3000);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(SplashScreen.this, PaysScreen.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }else {
                            wait(1000);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(SplashScreen.this, MainMenu.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }
                    }
                } catch (InterruptedException ex) {
                }
            }
        };

        thread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Finishing on pause means leaving the splash, by home or by starting the next activity,
        // always ends it, so back never returns here.
        finish();
    }
}
