// Stand-in for the AppUpdater SDK (com.github.javiersantos.appupdater), which no registry serves.
// Here it carries the latest version string handed to onSuccess.
package com.github.javiersantos.appupdater.objects;

public class Update {
    private final String latestVersion;

    public Update(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getLatestVersion() {
        return latestVersion;
    }
}
