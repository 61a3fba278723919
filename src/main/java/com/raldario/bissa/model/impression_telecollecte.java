/*
 * Read-only wrapper around a single print identifier that is set once at construction.
 */
package com.raldario.bissa.model;

public class impression_telecollecte {
    private int ID_IMPRESSION;

    public impression_telecollecte(int ID_IMPRESSION) {
        this.ID_IMPRESSION = ID_IMPRESSION;
    }

    public int getID_IMPRESSION() {
        return ID_IMPRESSION;
    }
}
