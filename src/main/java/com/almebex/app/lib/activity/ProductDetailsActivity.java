package com.almebex.app.lib.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's product details screen. DetailsFragment reads pageSlug: when it is not empty
 * the product is fetched by that slug instead of by id, so a screen opened by id must leave it "".
 */
public class ProductDetailsActivity extends AppCompatActivity {

    /**
     * Static, so every screen shares it until it is reset to "".
     */
    public static String pageSlug = "";
}
