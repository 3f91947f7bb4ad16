// Stand-in for the AppUpdater SDK (com.github.javiersantos.appupdater), which no registry serves.
// Here it is only the type of the app's onSuccess parameter: the stand-in's lookups always fail,
// so no Update is ever made and getLatestVersion is never reached.
package com.github.javiersantos.appupdater.objects;

public class Update {
    public String getLatestVersion() {
        return null;
    }
}
