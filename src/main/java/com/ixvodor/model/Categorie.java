package com.ixvodor.model;

/**
 * A product category, as stored in {pays}/Produit/Categorie and {pays}/Produit/List.
 */
public class Categorie {
    private String nom;

    public Categorie() {
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }
}
