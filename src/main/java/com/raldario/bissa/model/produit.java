/*
 * Read-only product entry made of an identifier, a name, an amount and a category. The constructor
 * takes primitive ints, so the Integer getters never return null for objects it builds.
 */
package com.raldario.bissa.model;

public class produit {
    private Integer ID_PRODUIT;
    private String NAME_PRODUIT;
    private Integer MONTANT;
    private String CATEGORY;

    /**
     * cardAmount is stored as MONTANT, and category is the last argument.
     */
    public produit(int idProduit, String name, int cardAmount, String operator, String category) {
        this.ID_PRODUIT = idProduit;
        this.NAME_PRODUIT = name;
        this.MONTANT = cardAmount;
        this.CATEGORY = category;
    }

    public Integer getID_PRODUIT() {
        return ID_PRODUIT;
    }

    public String getNAME_PRODUIT() {
        return NAME_PRODUIT;
    }

    public Integer getMONTANT() {
        return MONTANT;
    }

    public String getCATEGORY() {
        return CATEGORY;
    }
}
