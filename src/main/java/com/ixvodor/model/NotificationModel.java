/*
 * Mutable notification record whose no-argument constructor and get/set pair per field let a
 * document mapper fill it. The day and time are kept as two text fields, beside a separate Date
 * timestamp.
 */
package com.ixvodor.model;

import java.util.Date;

/**
 * A notification of {pays}/Notification/{uid}.
 */
public class NotificationModel {
    private String id;
    private String title;
    private String message;
    /**
     * Date and heure are free text, and nothing here keeps them in step with timestamp.
     */
    private String date;
    private String heure;
    /**
     * Starts false, so a record built empty counts as unread until setRead(true) is called.
     */
    private boolean read;
    private String uid;
    private Date timestamp;

    public NotificationModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getHeure() {
        return heure;
    }

    public void setHeure(String heure) {
        this.heure = heure;
    }

    public boolean getRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
