/*
 * Holds one product update method taking an activity and two integer ids.
 */
package com.raldario.bissa.tools;

import android.app.Activity;

public class ProductsManager {
    public void updateProduct(final Activity ctx,int vendorId,int tpeId)
    {
    }
}
