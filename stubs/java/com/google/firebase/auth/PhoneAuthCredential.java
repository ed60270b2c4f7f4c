// Stand-in for com.google.firebase.auth.PhoneAuthCredential (firebase-auth): a verification id with
// the SMS code typed for it; valid only with the code PhoneAuthProvider issued for that id.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
    private final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }

    @Override
    FirebaseUser resolveUser() throws FirebaseAuthException {
        String phoneNumber = PhoneAuthProvider.redeem(verificationId, smsCode);
        return new FirebaseUser(FirebaseUser.uidFor("phone", phoneNumber), null);
    }
}
