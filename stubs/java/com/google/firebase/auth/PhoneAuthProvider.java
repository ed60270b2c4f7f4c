// Stand-in for com.google.firebase.auth.PhoneAuthProvider (firebase-auth): "sends" a random 6-digit
// code per verification (read it with issuedCodeFor(phone)) and reports onCodeSent
// on the main thread; a credential signs in only with the code issued for its verification id.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom random = new SecureRandom();
    /** verification id -> {phone number, code} */
    private static final Map<String, String[]> verifications = new HashMap<>();
    private static final Map<String, String> codeByPhone = new HashMap<>();

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /**
     * Timeout, unit, activity and the resend token are ignored, and onVerificationCompleted is
     * never called, so each verification ends in onCodeSent or onVerificationFailed. The real
     * provider can auto-complete and honours the timeout.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken forceResendingToken) {
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect.")));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        synchronized (PhoneAuthProvider.class) {
            verifications.put(verificationId, new String[]{phoneNumber, code});
            codeByPhone.put(phoneNumber, code);
        }
        ForceResendingToken token = new ForceResendingToken();
        main.post(() -> callbacks.onCodeSent(verificationId, token));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /** Run-facing: the code of the latest verification of this full number (e.g. "+221771234567"), or null. */
    public static synchronized String issuedCodeFor(String phoneNumber) {
        return codeByPhone.get(phoneNumber);
    }

    /** The phone number verified by this id and code; the verification is used up. */
    static synchronized String redeem(String verificationId, String code) throws FirebaseAuthInvalidCredentialsException {
        String[] verification = verificationId == null ? null : verifications.get(verificationId);
        if (verification == null) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID",
                    "The verification ID used to create the phone auth credential is invalid.");
        }
        if (!verification[1].equals(code)) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid.");
        }
        verifications.remove(verificationId);
        return verification[0];
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        /**
         * The real class also has onCodeAutoRetrievalTimeOut, which this stub lacks.
         */
        public void onCodeSent(String verificationId, ForceResendingToken forceResendingToken) {
        }
    }
}
