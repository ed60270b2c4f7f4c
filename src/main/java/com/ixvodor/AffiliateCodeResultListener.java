/*
 * Handles the server's answer to the phone lookup that the affiliate dialog starts when the number
 * was typed on the sign-up screen. If the number is free, it either saves the client account at
 * once or hands over to the screen's code check. A taken number or a failed read closes the
 * progress dialog and shows a toast. All the state it reads and writes lives on the screen, which
 * it reaches through the dialog listener.
 */
package com.ixvodor;

import android.text.TextUtils;
import android.widget.Toast;

import common.helpers.Helpers;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.firestore.DocumentSnapshot;

class AffiliateCodeResultListener implements OnCompleteListener<DocumentSnapshot>{

    final AffiliateDialogClickListener listener;

    AffiliateCodeResultListener(AffiliateDialogClickListener listener){
        this.listener = listener;
    }

    @Override
    public void onComplete(Task<DocumentSnapshot> task) {
        if(task.isSuccessful()){
            // No document under this phone key means that no account holds the number yet.
            if(!task.getResult().exists()){
                listener.screen.progressDialog.dismiss();
                // The code is read only now, after the lookup, so the dialog's text at completion
                // time is the one used.
                listener.screen.affiliateCode = listener.codeInput.getText().toString().trim();
                if(TextUtils.isEmpty(listener.screen.affiliateCode)){
                    listener.screen.progressDialog = Helpers.messages.createProgressDialog(listener.screen,"Connexion en cours...");
                    listener.screen.progressDialog.show();
                    listener.screen.saveFcmToken();
                    listener.screen.saveClientUser();
                }else {
                    listener.screen.progressDialog = Helpers.messages.createProgressDialog(listener.screen,"Connexion en cours...");
                    listener.screen.progressDialog.show();
                    listener.screen.verifyAffiliateCode();
                }
            }else {
                listener.screen.progressDialog.dismiss();
                Toast.makeText(listener.screen, listener.screen.phone + " est déja utilisé...", Toast.LENGTH_SHORT).show();
            }
        }else {
            listener.screen.progressDialog.dismiss();
            Toast.makeText(listener.screen, "Erreur: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

}
