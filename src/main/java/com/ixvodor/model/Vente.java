/*
 * Holds one record of twenty mutable fields: sixteen Strings, three Integers (prix, quantite,
 * commission) and a Boolean, pay. It is filled by the all-argument constructor or by the
 * no-argument constructor and setters. No method validates or derives a value, and each getter
 * returns its field as stored. The class does not implement Serializable, and nothing in it
 * converts to or from Commande, which shares several field names.
 */
package com.ixvodor.model;

public class Vente {
    private String id;
    private String image;
    private String nom;
    private String client;
    /**
     * date is a String, so sorting Vente records by it compares the text character by character,
     * not by time, unless the stored format makes the two orders agree.
     */
    private String date;
    private String lieux;
    private String client_number;
    private String livreur;
    private String livreur_id;
    private String phone;

    private String commercial;
    private String commercial_id;
    private String commercial_number;
    private String payement_number;
    private String identifiantName;

    private String uid;

    private Integer prix;
    private Integer quantite;
    /**
     * commission is stored separately from prix and quantite; the class never computes it from
     * them, so it can disagree with them.
     */
    private Integer commission;
    /**
     * pay is a Boolean with three states. A null pay unboxed in a condition throws
     * NullPointerException, so callers should test for null or compare with Boolean.TRUE.
     */
    private Boolean pay;

    /**
     * Leaves every field null until the setters run.
     */
    public Vente() {
    }

    /**
     * Sixteen of the twenty parameters are String, so passing adjacent ones in swapped order
     * compiles and silently stores them in the wrong fields.
     */
    public Vente(String id, String image, String nom, String client, String date, String lieux, String client_number, String livreur, String livreur_id, String phone, String commercial, String commercial_id, String commercial_number, String payement_number, String identifiantName, String uid, Integer prix, Integer quantite, Integer commission, Boolean pay) {
        this.id = id;
        this.image = image;
        this.nom = nom;
        this.client = client;
        this.date = date;
        this.lieux = lieux;
        this.client_number = client_number;
        this.livreur = livreur;
        this.livreur_id = livreur_id;
        this.phone = phone;
        this.commercial = commercial;
        this.commercial_id = commercial_id;
        this.commercial_number = commercial_number;
        this.payement_number = payement_number;
        this.identifiantName = identifiantName;
        this.uid = uid;
        this.prix = prix;
        this.quantite = quantite;
        this.commission = commission;
        this.pay = pay;
    }

    public String getClient() {
        return client;
    }

    public String getClient_number() {
        return client_number;
    }

    public String getCommercial() {
        return commercial;
    }

    public String getCommercial_id() {
        return commercial_id;
    }

    public String getCommercial_number() {
        return commercial_number;
    }

    public Integer getCommission() {
        return commission;
    }

    public String getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public String getIdentifiantName() {
        return identifiantName;
    }

    public String getImage() {
        return image;
    }

    public String getLieux() {
        return lieux;
    }

    public String getLivreur() {
        return livreur;
    }

    public String getLivreur_id() {
        return livreur_id;
    }

    public String getNom() {
        return nom;
    }

    public Boolean getPay() {
        return pay;
    }

    public String getPayement_number() {
        return payement_number;
    }

    public String getPhone() {
        return phone;
    }

    public Integer getPrix() {
        return prix;
    }

    public Integer getQuantite() {
        return quantite;
    }

    public String getUid() {
        return uid;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setClient_number(String client_number) {
        this.client_number = client_number;
    }

    public void setCommercial(String commercial) {
        this.commercial = commercial;
    }

    public void setCommercial_id(String commercial_id) {
        this.commercial_id = commercial_id;
    }

    public void setCommercial_number(String commercial_number) {
        this.commercial_number = commercial_number;
    }

    /**
     * Overwrites commission without touching prix or quantite; likewise, setPrix and setQuantite
     * leave commission unchanged.
     */
    public void setCommission(Integer commission) {
        this.commission = commission;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdentifiantName(String identifiantName) {
        this.identifiantName = identifiantName;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLieux(String lieux) {
        this.lieux = lieux;
    }

    public void setLivreur(String livreur) {
        this.livreur = livreur;
    }

    public void setLivreur_id(String livreur_id) {
        this.livreur_id = livreur_id;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    /**
     * Accepts null as well as true or false; null returns the field to its unset state.
     */
    public void setPay(Boolean pay) {
        this.pay = pay;
    }

    public void setPayement_number(String payement_number) {
        this.payement_number = payement_number;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPrix(Integer prix) {
        this.prix = prix;
    }

    public void setQuantite(Integer quantite) {
        this.quantite = quantite;
    }

    /**
     * uid is set only here or through the constructor; nothing checks it against any other record.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }
}
