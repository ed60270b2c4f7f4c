/*
 * Holds one product as seventeen mutable fields: text fields, six Integer amounts and three lists
 * of strings. The class implements Serializable, and its field types (String, Integer, ArrayList
 * of String) are serializable too, so Java object serialization can write a Produit as a whole;
 * Panier extends it. Getters and setters copy nothing, and the lists are handed out and taken in
 * by reference.
 */
package com.ixvodor.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Produit implements Serializable {
    private String id;
    private String nom;
    private String image;
    private String image2;
    private String image3;
    private String thumb;
    private String description;
    private String video_lien;
    /**
     * The six Integer amounts are independent and any of them may be null. No method computes one
     * from another or checks that they agree, so keeping them consistent is up to whoever sets
     * them.
     */
    private Integer prix;
    private Integer promoCount;
    private Integer oldPrix;
    private Integer commission;
    private Integer commissionAffilier;
    private Integer prixCom;
    /**
     * The three lists may be null or empty; nothing here initialises them.
     */
    private ArrayList<String> categorie;
    private ArrayList<String> couleur;
    private ArrayList<String> taille;

    public Produit() {
    }

    /**
     * Stores each argument as given, including the three list references, so changing one of those
     * lists after construction also changes this product.
     */
    public Produit(String id, String nom, String image, String image2, String image3, String thumb, String description, String video_lien, Integer prix, Integer promoCount, Integer oldPrix, Integer commission, Integer commissionAffilier, Integer prixCom, ArrayList<String> categorie, ArrayList<String> couleur, ArrayList<String> taille) {
        this.id = id;
        this.nom = nom;
        this.image = image;
        this.image2 = image2;
        this.image3 = image3;
        this.thumb = thumb;
        this.description = description;
        this.video_lien = video_lien;
        this.prix = prix;
        this.promoCount = promoCount;
        this.oldPrix = oldPrix;
        this.commission = commission;
        this.commissionAffilier = commissionAffilier;
        this.prixCom = prixCom;
        this.categorie = categorie;
        this.couleur = couleur;
        this.taille = taille;
    }

    /**
     * Returns the live list, not a copy. Adding or removing elements through the returned list
     * changes this product's categorie for every holder of this object.
     */
    public ArrayList<String> getCategorie() {
        return categorie;
    }

    public Integer getCommission() {
        return commission;
    }

    public Integer getCommissionAffilier() {
        return commissionAffilier;
    }

    public ArrayList<String> getCouleur() {
        return couleur;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getImage2() {
        return image2;
    }

    public String getImage3() {
        return image3;
    }

    public String getNom() {
        return nom;
    }

    public Integer getOldPrix() {
        return oldPrix;
    }

    public Integer getPrix() {
        return prix;
    }

    public Integer getPrixCom() {
        return prixCom;
    }

    public Integer getPromoCount() {
        return promoCount;
    }

    public ArrayList<String> getTaille() {
        return taille;
    }

    public String getThumb() {
        return thumb;
    }

    public String getVideo_lien() {
        return video_lien;
    }

    /**
     * Keeps the caller's list object, so later edits the caller makes to that list show up here.
     */
    public void setCategorie(ArrayList<String> categorie) {
        this.categorie = categorie;
    }

    public void setCommission(Integer commission) {
        this.commission = commission;
    }

    public void setCommissionAffilier(Integer commissionAffilier) {
        this.commissionAffilier = commissionAffilier;
    }

    public void setCouleur(ArrayList<String> couleur) {
        this.couleur = couleur;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImage2(String image2) {
        this.image2 = image2;
    }

    public void setImage3(String image3) {
        this.image3 = image3;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public void setOldPrix(Integer oldPrix) {
        this.oldPrix = oldPrix;
    }

    public void setPrix(Integer prix) {
        this.prix = prix;
    }

    public void setPrixCom(Integer prixCom) {
        this.prixCom = prixCom;
    }

    public void setPromoCount(Integer promoCount) {
        this.promoCount = promoCount;
    }

    public void setTaille(ArrayList<String> taille) {
        this.taille = taille;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    /**
     * video_lien is stored as a plain String with no format check.
     */
    public void setVideo_lien(String video_lien) {
        this.video_lien = video_lien;
    }
}
