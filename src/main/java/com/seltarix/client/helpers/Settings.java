/*
 * Root object of settings.json, holding the service URL, a root certificate version string and
 * four nested sections, read and written whole by AppSettings through Jackson.
 */
package com.seltarix.client.helpers;

public class Settings {

    /**
     * Has no initializer and stays null until set; validateSettings replaces null or empty with
     * its default URL.
     */
    private String webSocketUrl;
    private String rootCertVersion = "1";
    /**
     * Each section starts as a fresh instance, so a file that omits a section keeps these
     * defaults, while an explicit null replaces them and is repaired later by AppSettings.
     */
    private ServiceSettings serviceSettings = new ServiceSettings();
    private SmartCardSettings smartCardSettings = new SmartCardSettings();
    private UISettings uiSettings = new UISettings();
    private SecuritySettings securitySettings = new SecuritySettings();

    public String getWebSocketUrl() {
        return webSocketUrl;
    }

    public void setWebSocketUrl(String webSocketUrl) {
        this.webSocketUrl = webSocketUrl;
    }

    public String getRootCertVersion() {
        return rootCertVersion;
    }

    public void setRootCertVersion(String rootCertVersion) {
        this.rootCertVersion = rootCertVersion;
    }

    public ServiceSettings getServiceSettings() {
        return serviceSettings;
    }

    /**
     * No null check; a null section is accepted here and later replaced by AppSettings.
     */
    public void setServiceSettings(ServiceSettings serviceSettings) {
        this.serviceSettings = serviceSettings;
    }

    public SmartCardSettings getSmartCardSettings() {
        return smartCardSettings;
    }

    public void setSmartCardSettings(SmartCardSettings smartCardSettings) {
        this.smartCardSettings = smartCardSettings;
    }

    public UISettings getUISettings() {
        return uiSettings;
    }

    public void setUISettings(UISettings uiSettings) {
        this.uiSettings = uiSettings;
    }

    public SecuritySettings getSecuritySettings() {
        return securitySettings;
    }

    public void setSecuritySettings(SecuritySettings securitySettings) {
        this.securitySettings = securitySettings;
    }
}
