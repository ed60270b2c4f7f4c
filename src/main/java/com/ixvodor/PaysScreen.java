/*
 * First-run country picker: seven unrelated radio buttons are made to act as one exclusive group
 * by hand, tracking the checked button and its country string in two fields. Pressing next stores
 * the country under "pays" in the "online_data" preferences and opens MainMenu. SplashScreen reads
 * that same key on later launches and skips this screen when it is set. A static field exposes the
 * live instance to other code.
 */
package com.ixvodor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvodor.util.AppUtils;

public class PaysScreen extends AppCompatActivity {

    /**
     * Points at the most recently created instance; it is set in onCreate and cleared in onDestroy.
     */
    public static PaysScreen instance;
    private ProgressBar progressBar;
    private RadioButton togoButton, beninButton, nigerButton;
    private RadioButton maliButton, senegalButton, cotedivoireButton, burkinaButton;
    /**
     * Either both this and selectedCountry are set, naming the same button, or both are null;
     * every click handler keeps that pairing.
     */
    private RadioButton selectedButton;
    /**
     * One of "Togo", "Benin", "CoteDivoire", "BurkinaFaso", "Mali", "Niger" or "Senegal", or null
     * when nothing is selected.
     */
    private String selectedCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pays_screen);
        AppUtils.tintStatusBar(this, getWindow(), R.color.custumGreyDark);
        // Set before the views exist, so code reading instance can see this activity before
        // onCreate finishes.
        instance = this;
        initViews();
        setupListeners();
    }

    private void initViews() {
        togoButton = (RadioButton) findViewById(R.id.rb_togo);
        nigerButton = (RadioButton) findViewById(R.id.rb_niger);
        beninButton = (RadioButton) findViewById(R.id.rb_benin);
        maliButton = (RadioButton) findViewById(R.id.rb_mali);
        senegalButton = (RadioButton) findViewById(R.id.rb_senegal);
        cotedivoireButton = (RadioButton) findViewById(R.id.rb_cote);
        burkinaButton = (RadioButton) findViewById(R.id.rb_burkina);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Tints the indeterminate spinner white with SRC_IN, which keeps its shape and replaces
        // its colour.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Uses apply, so the write finishes in the background while MainMenu starts.
     */
    private void saveCountry() {
        SharedPreferences.Editor editor = getSharedPreferences("online_data", MODE_PRIVATE).edit();
        editor.putString("pays", selectedCountry);
        editor.apply();
    }

    private void setupListeners() {
        findViewById(R.id.cv_suivant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null means no button is checked, either never chosen or deselected by tapping
                // the selected one again.
                if (selectedCountry == null){
                    Toast.makeText(PaysScreen.this, "Veuillez sélectionner votre pays...", Toast.LENGTH_SHORT).show();
                }else {
                    saveCountry();
                    Intent intent = new Intent(getApplicationContext(), MainMenu.class);
                    startActivity(intent);
                    // Finishing removes the picker from the back stack, so back from MainMenu does
                    // not return here.
                    finish();
                }
            }
        });

        // The radio buttons are not grouped, so each one unchecks the previous selection itself
        togoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking the previous button first makes a re-tap deselect: with Togo
                // selected, tapping Togo again leaves it checked by the click, this line unchecks
                // it, and the isChecked test below then clears both fields.
                if (selectedButton != null){
                    selectedButton.setChecked(false);
                }

                if (togoButton.isChecked()){
                    selectedCountry = "Togo";
                    selectedButton = togoButton;
                }else {
                    selectedCountry = null;
                    selectedButton = null;
                }
            }
        });

        // Same pattern as Togo: uncheck the previous choice, then record Benin if it is still
        // checked.
        beninButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedButton != null){
                    selectedButton.setChecked(false);
                }

                if (beninButton.isChecked()){
                    selectedCountry = "Benin";
                    selectedButton = beninButton;
                }else {
                    selectedCountry = null;
                    selectedButton = null;
                }
            }
        });

        cotedivoireButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedButton != null){
                    selectedButton.setChecked(false);
                }

                if (cotedivoireButton.isChecked()){
                    selectedCountry = "CoteDivoire";
                    selectedButton = cotedivoireButton;
                }else {
                    selectedCountry = null;
                    selectedButton = null;
                }
            }
        });

        // The stored string has no space, "BurkinaFaso", unlike the button label it stands for.
        burkinaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedButton != null){
                    selectedButton.setChecked(false);
                }

                if (burkinaButton.isChecked()){
                    selectedCountry = "BurkinaFaso";
                    selectedButton = burkinaButton;
                }else {
                    selectedCountry = null;
                    selectedButton = null;
                }
            }
        });

        maliButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedButton != null){
                    selectedButton.setChecked(false);
                }

                if (maliButton.isChecked()){
                    selectedCountry = "Mali";
                    selectedButton = maliButton;
                }else {
                    selectedCountry = null;
                    selectedButton = null;
                }
            }
        });

        // Same pattern; the stored value is "Niger".
        nigerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedButton != null){
                    selectedButton.setChecked(false);
                }

                if (nigerButton.isChecked()){
                    selectedCountry = "Niger";
                    selectedButton = nigerButton;
                }else {
                    selectedCountry = null;
                    selectedButton = null;
                }
            }
        });

        // Last of the seven handlers; same pattern with "Senegal".
        senegalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedButton != null){
                    selectedButton.setChecked(false);
                }

                if (senegalButton.isChecked()){
                    selectedCountry = "Senegal";
                    selectedButton = senegalButton;
                }else {
                    selectedCountry = null;
                    selectedButton = null;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Only clears the static reference if it still points here, so an older instance's destroy
        // cannot wipe a newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
