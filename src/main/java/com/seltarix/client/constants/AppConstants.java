package com.seltarix.client.constants;

/**
 * Application-wide constants for PD Signer Client
 */
public final class AppConstants {

    // Private constructor to prevent instantiation
    private AppConstants() {
        // Thrown so that even reflective instantiation fails.
        throw new AssertionError("AppConstants class cannot be instantiated");
    }

    // Application Information
    public static final String APP_TITLE = "PD Signer Client";
    public static final String APP_VERSION = "v1.0.5.0";
    public static final String COMPANY_NAME = "PD";

    // Contact Information
    public static final String CONTACT_EMAIL = "info@signer-vendor.example";
    public static final String WEBSITE_URL = "www.signer-vendor.example";

    // Color Constants (RGB values)
    public static final int COLOR_PRIMARY_R = 65;   // 0x41
    public static final int COLOR_PRIMARY_G = 105;  // 0x69
    public static final int COLOR_PRIMARY_B = 225;  // 0xE1

}
