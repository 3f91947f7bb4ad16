/*
 * Empty class with no fields or methods, so it holds no data.
 */
package com.almebex.app.lib.model;

public class DeliveryDates {
}
