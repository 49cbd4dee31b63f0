/*
 * Plain holder of device detail values, one field per attribute with no validation or defaults; it
 * is reached through DeviceResponse.getDeviceDetails.
 */
package app.dallavan.data;

public class DeviceDetails {
    /**
     * Stored and returned as given; nothing here generates or checks it.
     */
    private String nonce;
    private String brand;
    private String encoding;
    private String mode;
    private String region;
    private String format;
    private String domain;
    /**
     * An int, so it reads 0 when never set and a caller cannot tell unset from an explicit 0,
     * unlike the Integer fields of CaptureInfo and PidOptions.
     */
    private int minQuality;
    /**
     * Also an int defaulting to 0; the setter does no conversion or bounds check, so negative
     * values are stored as given.
     */
    private int timeoutSeconds;
    private String deviceType;
    private String modelName;
    /**
     * fingerprintType and fingerType are separate fields with no link between them; setting one
     * leaves the other unchanged.
     */
    private String fingerprintType;
    private String fingerType;
    public String getNonce() {
        return nonce;
    }

    public String getBrand() {
        return brand;
    }

    public String getMode() {
        return mode;
    }

    public String getDomain() {
        return domain;
    }
    public int getMinQuality() {
        return minQuality;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public String getFingerprintType() {
        return fingerprintType;
    }

    public String getFingerType() {
        return fingerType;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setMinQuality(int minQuality) {
        this.minQuality = minQuality;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setFingerprintType(String fingerprintType) {
        this.fingerprintType = fingerprintType;
    }

    public void setFingerType(String fingerType) {
        this.fingerType = fingerType;
    }
}
