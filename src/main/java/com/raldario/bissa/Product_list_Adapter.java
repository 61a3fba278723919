/*
 * Stores the context, a layout resource id and the Product array given to its constructor, and
 * defines no other behavior.
 */
package com.raldario.bissa;

import android.content.Context;

public class Product_list_Adapter {
    int layoutResourceId;
    Context context;
    Product[] data = null;

    public Product_list_Adapter(Context context, int layoutResourceId, Product[] data) {
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }
}
