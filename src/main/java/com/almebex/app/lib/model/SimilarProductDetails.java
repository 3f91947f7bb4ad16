package com.almebex.app.lib.model;

/**
 * Row type of SimilarProductsAdapter. That adapter reads nothing from its rows, so this class has
 * no members yet.
 */
public class SimilarProductDetails {

}
