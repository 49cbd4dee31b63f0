/*
 * Session values held as plain strings with no parsing or validation; only the log level has a
 * fallback, and every other getter returns null when unset.
 */
package app.dallavan.data;

public class SessionInfo {

    private String sessionId;
    private String payload;
    private String userId;
    private String clientId;
    private String accountId;
    private String tenantId;
    private String logLevel;
    private String responseCode;
    private String statusText;
    /**
     * Times and codes such as requestTime and responseCode are kept as text, so any format a
     * caller sets comes back unchanged and no comparison or range check happens here.
     */
    private String requestTime;
    private String transactionRef;
    private String authToken;
    private String endpointUrl;

    public String getSessionId() {
        return sessionId;
    }

    public String getPayload() {
        return payload;
    }

    public String getUserId() {
        return userId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getLogLevel() {
        // Returns "E" for null or empty, the same fallback CaptureInfo and PidOptions use, so
        // setLogLevel("") reads back as "E".
        return logLevel!= null && !"".equals(logLevel)? logLevel:"E";
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public String getTransactionRef() {
        return transactionRef;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getEndpointUrl() {
        return endpointUrl;
    }

    /**
     * Setters replace values outright with no merging, so setting null clears a field.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    public void setTransactionRef(String transactionRef) {
        this.transactionRef = transactionRef;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }
}
