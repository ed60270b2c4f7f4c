/*
 * Runs when the confirm view of the affiliate dialog is tapped during client sign-up. If the phone
 * was typed on the screen, it checks the number's length, then asks the server whether the number
 * is taken and leaves the rest to AffiliateCodeResultListener. Otherwise it reads the affiliate
 * code at once. An empty code saves the client straight away, and a non-empty one goes to the
 * screen's verifyAffiliateCode.
 */
package com.ixvodor;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import common.helpers.Helpers;

import com.google.firebase.firestore.Source;

class AffiliateDialogClickListener implements View.OnClickListener {

    /**
     * These fields are package-visible because AffiliateCodeResultListener reads them through this
     * object.
     */
    final LoginScreenInscription screen;
    final AlertDialog dialog;
    final EditText codeInput;

    AffiliateDialogClickListener(LoginScreenInscription screen, AlertDialog dialog, EditText codeInput){
        this.screen=screen;
        this.dialog=dialog;
        this.codeInput=codeInput;
    }

    @Override
    public void onClick(View view) {

        if(screen.phoneRequired){
            // phone already carries the dial code that submitInscription prepends when no '+' was
            // typed, so the limit of 13 covers prefix and digits together. Clearing it forces a
            // fresh entry on the next submit.
            if (screen.phone.length() > 13) {
                dialog.dismiss();
                Helpers.messages.showMessage(screen, Helpers.messages.getRootView(screen), "Taper votre numéro sans l'indicatif de votre pays...");
                screen.phone = null;
            }else {
                screen.progressDialog = Helpers.messages.createProgressDialog(screen,"Connexion en cours...");
                screen.progressDialog.show();
                // The typed number must not belong to an existing account
                screen.firestore.collection(screen.country)
                        .document("UserPhone")
                        .collection("Collection")
                        .document(screen.phone)
                        .get(Source.SERVER).addOnCompleteListener(new AffiliateCodeResultListener(this));

            }
        }else {
            screen.affiliateCode = codeInput.getText().toString().trim();
            if(TextUtils.isEmpty(screen.affiliateCode)){
                screen.progressDialog = Helpers.messages.createProgressDialog(screen,"Connexion en cours...");
                screen.progressDialog.show();
                screen.saveFcmToken();
                screen.saveClientUser();
            }else {
                screen.progressDialog = Helpers.messages.createProgressDialog(screen,"Connexion en cours...");
                screen.progressDialog.show();
                screen.verifyAffiliateCode();
            }
        }
    }
}
