package com.ixvodor.notification;

/**
 * The push endpoint's answer.
 */
public class PushResponse {
    public int status;
}
