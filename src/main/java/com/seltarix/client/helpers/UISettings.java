/*
 * Plain holder of the window options, each field starting at its default value until a setter
 * replaces it.
 */
package com.seltarix.client.helpers;

/**
 * Window options stored in settings.json; the defaults are the ones AppSettings.validateSettings
 * restores.
 */
public class UISettings {

    private String theme = "Light";
    private String language = "tr-TR";
    /**
     * Window size, 800 wide and 600 high unless a setter changes it.
     */
    private int windowWidth = 800;
    private int windowHeight = 600;

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public void setWindowWidth(int windowWidth) {
        this.windowWidth = windowWidth;
    }

    public int getWindowHeight() {
        return windowHeight;
    }

    public void setWindowHeight(int windowHeight) {
        this.windowHeight = windowHeight;
    }
}
