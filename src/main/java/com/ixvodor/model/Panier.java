/*
 * Holds a Produit reference, an Integer quantity and two selection strings. Because the class also
 * extends Produit, it carries a second set of product fields of its own. The two copies of product
 * data are not kept in sync by any method here.
 */
package com.ixvodor.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Panier extends Produit implements Serializable {
    private Integer quantite;
    private Produit produit;
    private String tailleSelect;
    private String couleurSelect;

    public Panier() {
    }

    /**
     * The inherited product fields stay null here, because the implicit no-argument Produit
     * constructor runs; only getProduit() carries product data.
     */
    public Panier(Integer quantite, Produit produit) {
        this.quantite = quantite;
        this.produit = produit;
    }

    /**
     * Copies the seventeen product fields into the inherited part and also keeps produit, so
     * getPrix() and getProduit().getPrix() can return different values.
     */
    public Panier(String id, String nom, String image, String image2, String image3, String thumb, String description, String video_lien, Integer prix, Integer promoCount, Integer oldPrix, Integer commission, Integer commissionAffilier, Integer prixCom, ArrayList<String> categorie, ArrayList<String> couleur, ArrayList<String> taille, Integer quantite, Produit produit, String tailleSelect, String couleurSelect) {
        super(id, nom, image, image2, image3, thumb, description, video_lien, prix, promoCount, oldPrix, commission, commissionAffilier, prixCom, categorie, couleur, taille);
        this.quantite = quantite;
        this.produit = produit;
        this.tailleSelect = tailleSelect;
        this.couleurSelect = couleurSelect;
    }

    public String getCouleurSelect() {
        return couleurSelect;
    }

    public Produit getProduit() {
        return produit;
    }

    public Integer getQuantite() {
        return quantite;
    }

    public String getTailleSelect() {
        return tailleSelect;
    }

    public void setCouleurSelect(String couleurSelect) {
        this.couleurSelect = couleurSelect;
    }

    public void setProduit(Produit produit) {
        this.produit = produit;
    }

    public void setQuantite(Integer quantite) {
        this.quantite = quantite;
    }

    public void setTailleSelect(String tailleSelect) {
        this.tailleSelect = tailleSelect;
    }
}
