/*
 * Plain holder pairing an icon resource id with a display name.
 */
package com.raldario.bissa;

public class Product {
    public int icon;
    public String Name;


    public Product() {
        super();
    }

    public Product(int icon, String Name) {
        super();
        this.icon = icon;
        this.Name = Name;
    }



}
