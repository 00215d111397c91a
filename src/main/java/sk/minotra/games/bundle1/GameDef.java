/*
 * Holds one bundled game's APK file name, icon and uri as fixed values, together with an installed
 * flag, which is the only field callers can change after construction.
 */
package sk.minotra.games.bundle1;

import android.graphics.drawable.Drawable;

public class GameDef {
    private final String apkFile;
    private final Drawable icon;
    private final String uri;
    /**
     * Not final, so callers can flip this flag through setInstalled without rebuilding the object.
     */
    private boolean installed;

    public GameDef(String apkFile, Drawable icon, String uri, boolean installed) {
        this.apkFile = apkFile;
        this.icon = icon;
        this.uri = uri;
        this.installed = installed;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getUri() {
        return uri;
    }

    public String getApkFile() {
        return apkFile;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }
}
