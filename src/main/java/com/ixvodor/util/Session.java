/*
 * Process-wide static state. AppUtils.loadPersonnelFromPrefs fills personnel, which AppUtils then
 * reads. Both lists stay null until assigned.
 */
package com.ixvodor.util;

import com.ixvodor.model.MyLocalisation;
import com.ixvodor.model.Panier;
import com.ixvodor.model.Personnel;

import java.util.List;

public class Session {

    public static Personnel personnel = null;
    public static List<Panier> paniers;
    public static List<String> unreadNotifications;
    public static MyLocalisation localisation = null;
}
