/*
 * Holds one person record as twenty mutable fields, built either by the all-argument constructor
 * or field by field through the no-argument constructor and setters. Each getter returns its
 * stored value and each setter overwrites it, with no checks. All values are Strings except
 * newCount and money, which are Integer, and fields that were never set read as null. The class
 * does not implement Serializable.
 */
package com.ixvodor.model;

public class Personnel {
    private String phone;
    private String password;
    private String pays;
    private String nom;
    private String type;
    private String identifiant;
    private String identifiantName;
    /**
     * payement_number is a String, so leading zeros and spacing are kept exactly as set.
     */
    private String payement_number;

    /**
     * getNewCount and setNewCount appear before the field they use. Java allows this, because
     * where a field is declared in the class does not limit the methods that can access it.
     */
    public Integer getNewCount() {
        return newCount;
    }

    public void setNewCount(Integer newCount) {
        this.newCount = newCount;
    }

    /**
     * newCount is not a constructor parameter, so it stays null after either constructor until
     * setNewCount is called. Unboxing it before then throws NullPointerException.
     */
    private Integer newCount;
    private String origin;
    private String role;
    private String nomRecruteur;
    private String identifiantRecruteur;
    private String phoneRecruteur;

    private String affiliationCode;
    private String affilieur;
    private String affilieurCode;
    /**
     * uidRecruteur and affilieurUid are plain Strings; nothing here checks that they match any
     * other record.
     */
    private String uidRecruteur;
    private String affilieurUid;

    /**
     * money is an Integer: it is null until set, and int arithmetic on it overflows past
     * 2147483647 without error.
     */
    private Integer money;

    public Personnel() {
    }

    /**
     * Takes nineteen arguments, which cover every field except newCount, in declaration order.
     * Almost all of them are String, so swapping two adjacent arguments compiles and stores the
     * values in the wrong fields.
     */
    public Personnel(String phone, String password, String pays, String nom, String type, String identifiant, String identifiantName, String payement_number, String origin, String role, String nomRecruteur, String identifiantRecruteur, String phoneRecruteur, String affiliationCode, String affilieur, String affilieurCode, String uidRecruteur, String affilieurUid, Integer money) {
        this.phone = phone;
        this.password = password;
        this.pays = pays;
        this.nom = nom;
        this.type = type;
        this.identifiant = identifiant;
        this.identifiantName = identifiantName;
        this.payement_number = payement_number;
        this.origin = origin;
        this.role = role;
        this.nomRecruteur = nomRecruteur;
        this.identifiantRecruteur = identifiantRecruteur;
        this.phoneRecruteur = phoneRecruteur;
        this.affiliationCode = affiliationCode;
        this.affilieur = affilieur;
        this.affilieurCode = affilieurCode;
        this.uidRecruteur = uidRecruteur;
        this.affilieurUid = affilieurUid;
        this.money = money;
    }

    public String getAffiliationCode() {
        return affiliationCode;
    }

    public String getAffilieur() {
        return affilieur;
    }

    public String getAffilieurCode() {
        return affilieurCode;
    }

    public String getAffilieurUid() {
        return affilieurUid;
    }

    public String getIdentifiant() {
        return identifiant;
    }

    public String getIdentifiantName() {
        return identifiantName;
    }

    public String getIdentifiantRecruteur() {
        return identifiantRecruteur;
    }

    public Integer getMoney() {
        return money;
    }

    public String getNom() {
        return nom;
    }

    public String getNomRecruteur() {
        return nomRecruteur;
    }

    public String getOrigin() {
        return origin;
    }

    public String getPassword() {
        return password;
    }

    public String getPayement_number() {
        return payement_number;
    }

    public String getPays() {
        return pays;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoneRecruteur() {
        return phoneRecruteur;
    }

    public String getRole() {
        return role;
    }

    public String getType() {
        return type;
    }

    public String getUidRecruteur() {
        return uidRecruteur;
    }

    public void setAffiliationCode(String affiliationCode) {
        this.affiliationCode = affiliationCode;
    }

    public void setAffilieur(String affilieur) {
        this.affilieur = affilieur;
    }

    public void setAffilieurCode(String affilieurCode) {
        this.affilieurCode = affilieurCode;
    }

    public void setAffilieurUid(String affilieurUid) {
        this.affilieurUid = affilieurUid;
    }

    public void setIdentifiant(String identifiant) {
        this.identifiant = identifiant;
    }

    public void setIdentifiantName(String identifiantName) {
        this.identifiantName = identifiantName;
    }

    public void setIdentifiantRecruteur(String identifiantRecruteur) {
        this.identifiantRecruteur = identifiantRecruteur;
    }

    /**
     * Overwrites the whole amount. There is no increment method, so adding to money means reading
     * it with getMoney, handling null, adding, and writing the result back with setMoney.
     */
    public void setMoney(Integer money) {
        this.money = money;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public void setNomRecruteur(String nomRecruteur) {
        this.nomRecruteur = nomRecruteur;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPayement_number(String payement_number) {
        this.payement_number = payement_number;
    }

    public void setPays(String pays) {
        this.pays = pays;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhoneRecruteur(String phoneRecruteur) {
        this.phoneRecruteur = phoneRecruteur;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Like the other setters, stores the argument as given; passing null clears the field.
     */
    public void setUidRecruteur(String uidRecruteur) {
        this.uidRecruteur = uidRecruteur;
    }
}
