/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 */
package tr.gov.tubitak.uekae.esya.api.infra.tsclient;

/**
 * Timestamp server address and account.
 */
public class TSSettings {
    private final String hostUrl;
    private final int customerId;
    private final String customerPassword;

    public TSSettings(String hostUrl, int customerId, String customerPassword) {
        this.hostUrl = hostUrl;
        this.customerId = customerId;
        this.customerPassword = customerPassword;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getCustomerPassword() {
        return customerPassword;
    }
}
