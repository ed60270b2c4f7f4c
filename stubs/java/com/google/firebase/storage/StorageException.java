// Stand-in for com.google.firebase.storage.StorageException (firebase-storage): a failed transfer.
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

public class StorageException extends FirebaseException {
    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;
    public static final int ERROR_NOT_AUTHENTICATED = -13020;
    public static final int ERROR_NOT_AUTHORIZED = -13021;

    StorageException(int httpResultCode, Throwable cause) {
        // The error code and the HTTP status only shape the message here and are not kept, while
        // the real exception exposes them through getErrorCode and getHttpResultCode.
        super(messageFor(errorCodeFor(httpResultCode)), cause);
    }

    private static int errorCodeFor(int httpResultCode) {
        switch (httpResultCode) {
            case 401: return ERROR_NOT_AUTHENTICATED;
            case 403: return ERROR_NOT_AUTHORIZED;
            case 404: return ERROR_OBJECT_NOT_FOUND;
            default: return ERROR_UNKNOWN;
        }
    }

    private static String messageFor(int errorCode) {
        switch (errorCode) {
            case ERROR_OBJECT_NOT_FOUND: return "Object does not exist at location.";
            case ERROR_NOT_AUTHENTICATED: return "User is not authenticated, please authenticate using Firebase Authentication and try again.";
            case ERROR_NOT_AUTHORIZED: return "User does not have permission to access this object.";
            default: return "An unknown error occurred, please check the HTTP result code and inner exception for server response.";
        }
    }
}
