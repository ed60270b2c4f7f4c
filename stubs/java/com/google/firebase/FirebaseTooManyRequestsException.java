// Stand-in for com.google.firebase.FirebaseTooManyRequestsException (firebase-common): a service refused for too many requests.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
}
