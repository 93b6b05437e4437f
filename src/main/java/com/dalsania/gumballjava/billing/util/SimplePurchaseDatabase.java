/*
 * Keeps purchase state as one flag byte under the "purchases" key of the surface's databank, so
 * all product names share a single stored value.
 */
package com.dalsania.gumballjava.billing.util;

import com.dalsania.gumballjava.JNIGLSurface;

public class SimplePurchaseDatabase {
    protected JNIGLSurface surface;

    public SimplePurchaseDatabase(JNIGLSurface surface) {
        this.surface = surface;
    }

    public boolean hasBought(String name) {
        byte[] dat = surface.databankRead("purchases");
        // True only when the bytes exist, are non-empty and the first is 1. For example, clear
        // writes {0}, which reads as not bought.
        return dat != null && dat.length > 0 && dat[0] == 1;
    }

    public void setBought(String name, boolean bought) {
        surface.databankWrite("purchases", new byte[] {(byte)(bought == false ? 0 : 1)});
    }

    public void clear() {
        surface.databankWrite("purchases", new byte[1]);
    }

    public String[] getPurchases() {
        // Returns either one fixed product name or an empty array.
        return hasBought("") ? new String[] { "com.dalsania.gumball"} : new String[] {};
    }
}
