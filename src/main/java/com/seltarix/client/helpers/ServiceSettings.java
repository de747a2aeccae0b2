/*
 * Plain holder of the local service options, each field starting at its default value until a
 * setter replaces it; the object is read and changed as a whole through AppSettings.
 */
package com.seltarix.client.helpers;

/**
 * Local service options stored in settings.json; the defaults are the ones
 * AppSettings.validateSettings restores.
 */
public class ServiceSettings {

    private int webSocketPort = 8765;
    private String logLevel = "Information";
    /**
     * A "*" entry anywhere in the array admits every origin; otherwise WebSocketServer compares a
     * page's Origin header with each entry as an exact string.
     */
    private String[] allowedOrigins = new String[]{"*"};
    private String serviceName = "ESigner Service";
    private String serviceDescription = "Digital signature service with WebSocket support";

    public int getWebSocketPort() {
        return webSocketPort;
    }

    public void setWebSocketPort(int webSocketPort) {
        this.webSocketPort = webSocketPort;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public String[] getAllowedOrigins() {
        return allowedOrigins;
    }

    /**
     * The array is kept as given, not copied, so later changes to the caller's array show here
     * too.
     */
    public void setAllowedOrigins(String[] allowedOrigins) {
        this.allowedOrigins = allowedOrigins;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceDescription() {
        return serviceDescription;
    }

    public void setServiceDescription(String serviceDescription) {
        this.serviceDescription = serviceDescription;
    }
}
