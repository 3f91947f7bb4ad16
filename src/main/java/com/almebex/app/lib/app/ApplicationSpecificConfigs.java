/*
 * Declares an empty public class that has no fields or methods.
 */
package com.almebex.app.lib.app;

public class ApplicationSpecificConfigs {
}
