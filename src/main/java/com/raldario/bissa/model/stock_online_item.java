/*
 * Read-only item holding a single product name that is set at construction.
 */
package com.raldario.bissa.model;

public class stock_online_item {
    private String nom_produit;

    public stock_online_item(String nom_produit) {
        this.nom_produit = nom_produit;
    }

    public String getNom_produit() {
        return nom_produit;
    }
}
