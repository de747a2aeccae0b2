package com.seltarix.client.dtos;

/**
 * Timestamp server of a sign request: its URL and the account used there.
 */
public class TimeStampParameter {
    private String url;
    /**
     * Defaults to 0 when unset. The password is held as plain text, exactly as received.
     */
    private int userId;
    private String password;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
