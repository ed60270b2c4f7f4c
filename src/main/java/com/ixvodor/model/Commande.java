/*
 * Holds one record as twenty-six mutable fields, filled either by the all-argument constructor or
 * by the no-argument constructor followed by setters. No method validates, parses or derives
 * anything: each getter returns its field as stored and each setter overwrites it. Every field is
 * a String or a boxed Integer, Long, Double or Boolean, so a field that was never set reads as
 * null. Unlike Produit and Panier, the class does not implement Serializable.
 */
package com.ixvodor.model;

public class Commande {
    private String id;
    private String image;
    private String nom;
    private String client;
    /**
     * date and heure are plain Strings. Nothing here parses them, so any text is accepted and no
     * format or ordering is enforced.
     */
    private String date;
    private String heure;
    private String lieux;
    private String client_number;
    private String livreur;
    private String livreur_number;
    private String phone;

    private String code;
    private String nomCode;

    private String commercial;

    private String localisation;

    /**
     * prix and quantite are Integer, so unboxing a null one into int throws NullPointerException.
     * Multiplying them as int wraps silently once the product passes 2147483647, for example 50000
     * times 50000.
     */
    private Integer prix;
    private Integer quantite;

    private String delivery;
    private String livreur_id;
    /**
     * Being a Double, user_latitude is null when unset, and nothing checks its range.
     */
    private Double user_latitude;

    /**
     * Each Long amount pairs by number with a Boolean flag below, for example tranche1 with
     * tranche1_pay. The class never links the two, so setting an amount leaves its flag unchanged.
     * Long is wider than the Integer prix, so these amounts can hold values above 2147483647.
     */
    private Long tranche1;
    private Long tranche2;
    private Long tranche3;
    /**
     * Each flag is a Boolean with three states: true, false, and null when unset. Using a null
     * flag directly in an if condition unboxes it and throws NullPointerException.
     */
    private Boolean tranche1_pay;
    private Boolean tranche2_pay;
    private Boolean tranche3_pay;

    /**
     * Leaves every field null; callers then fill the record through the setters.
     */
    public Commande() {
    }

    /**
     * Assigns the twenty-six arguments to the fields of the same name, in declaration order. Many
     * neighbouring parameters share a type (String, or Long for the three amounts), so passing two
     * of them in swapped order compiles and silently stores them in the wrong fields.
     */
    public Commande(String id, String image, String nom, String client, String date, String heure, String lieux, String client_number, String livreur, String livreur_number, String phone, String code, String nomCode, String commercial, String localisation, Integer prix, Integer quantite, String delivery, String livreur_id, Double user_latitude,
                    Long tranche1,
                    Long tranche2,
                    Long tranche3,
                    Boolean tranche1_pay,
                    Boolean tranche2_pay,
                    Boolean tranche3_pay) {
        this.id = id;
        this.image = image;
        this.nom = nom;
        this.client = client;
        this.date = date;
        this.heure = heure;
        this.lieux = lieux;
        this.client_number = client_number;
        this.livreur = livreur;
        this.livreur_number = livreur_number;
        this.phone = phone;
        this.code = code;
        this.nomCode = nomCode;
        this.commercial = commercial;
        this.localisation = localisation;
        this.prix = prix;
        this.quantite = quantite;
        this.delivery = delivery;
        this.livreur_id = livreur_id;
        this.user_latitude = user_latitude;
        this.tranche1 = tranche1;
        this.tranche2 = tranche2;
        this.tranche3 = tranche3;
        this.tranche1_pay = tranche1_pay;
        this.tranche2_pay = tranche2_pay;
        this.tranche3_pay = tranche3_pay;
    }

    public String getClient() {
        return client;
    }

    public String getClient_number() {
        return client_number;
    }

    public String getCode() {
        return code;
    }

    public String getCommercial() {
        return commercial;
    }

    public String getDate() {
        return date;
    }

    public String getDelivery() {
        return delivery;
    }

    public String getHeure() {
        return heure;
    }

    public String getId() {
        return id;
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

    public String getLivreur_number() {
        return livreur_number;
    }

    public String getLocalisation() {
        return localisation;
    }

    public String getNom() {
        return nom;
    }

    public String getNomCode() {
        return nomCode;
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

    public Long getTranche1() {
        return tranche1;
    }

    public Boolean getTranche1_pay() {
        return tranche1_pay;
    }

    public Long getTranche2() {
        return tranche2;
    }

    public Boolean getTranche2_pay() {
        return tranche2_pay;
    }

    public Long getTranche3() {
        return tranche3;
    }

    public Boolean getTranche3_pay() {
        return tranche3_pay;
    }

    public Double getUser_latitude() {
        return user_latitude;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setClient_number(String client_number) {
        this.client_number = client_number;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCommercial(String commercial) {
        this.commercial = commercial;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }

    public void setHeure(String heure) {
        this.heure = heure;
    }

    public void setId(String id) {
        this.id = id;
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

    public void setLivreur_number(String livreur_number) {
        this.livreur_number = livreur_number;
    }

    public void setLocalisation(String localisation) {
        this.localisation = localisation;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public void setNomCode(String nomCode) {
        this.nomCode = nomCode;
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
     * Replaces only the amount; tranche1_pay keeps its value, so changing the flag takes a
     * separate setTranche1_pay call.
     */
    public void setTranche1(Long tranche1) {
        this.tranche1 = tranche1;
    }

    public void setTranche1_pay(Boolean tranche1_pay) {
        this.tranche1_pay = tranche1_pay;
    }

    public void setTranche2(Long tranche2) {
        this.tranche2 = tranche2;
    }

    public void setTranche2_pay(Boolean tranche2_pay) {
        this.tranche2_pay = tranche2_pay;
    }

    public void setTranche3(Long tranche3) {
        this.tranche3 = tranche3;
    }

    public void setTranche3_pay(Boolean tranche3_pay) {
        this.tranche3_pay = tranche3_pay;
    }

    /**
     * Stores the value as given; NaN or any out-of-range number is accepted.
     */
    public void setUser_latitude(Double user_latitude) {
        this.user_latitude = user_latitude;
    }
}
