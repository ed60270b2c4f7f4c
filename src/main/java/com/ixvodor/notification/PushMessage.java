package com.ixvodor.notification;

import java.util.Map;

/**
 * A push to one device: its token ("to") and the payload ("data").
 */
public class PushMessage {
    private final String to;
    private final Map<String, String> data;

    public PushMessage(String to, Map<String, String> data) {
        this.to = to;
        this.data = data;
    }
}
