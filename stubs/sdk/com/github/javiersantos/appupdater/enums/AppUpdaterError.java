// Stand-in for the AppUpdater SDK (com.github.javiersantos.appupdater), which no registry serves.
// Here it is the reason handed to onFailed: no store can be reached, so every real lookup fails.
package com.github.javiersantos.appupdater.enums;

public enum AppUpdaterError {
    NETWORK_NOT_AVAILABLE
}
