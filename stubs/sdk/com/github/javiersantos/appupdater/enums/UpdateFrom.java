// Stand-in for the AppUpdater SDK (com.github.javiersantos.appupdater), which no registry serves.
// Here it only names the store the app asks about; the stand-in never contacts any store.
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    GOOGLE_PLAY
}
