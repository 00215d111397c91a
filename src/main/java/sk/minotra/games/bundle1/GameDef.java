package sk.minotra.games.bundle1;

import android.graphics.drawable.Drawable;

public class GameDef {
    private final String name;
    private final Drawable icon;
    private final String uri;
    private boolean installed;

    public GameDef(String name, Drawable icon, String uri, boolean installed) {
        this.name = name;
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
        return name;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }
}
