/*
 * Holds capture settings as optional values; only the capture format has a fallback, and the other
 * getters return null when unset.
 */
package app.dallavan.data;

public class CaptureInfo {

    private String captureMode;
    private String fingerCode;
    private Integer bufferSize;
    private String captureFormat;
    private Integer quality;

    public String getCaptureMode() {
        return captureMode;
    }

    public String getFingerCode() {
        return fingerCode;
    }

    public Integer getBufferSize() {
        return bufferSize;
    }

    /**
     * Returns "E" when captureFormat is null or empty, so "" and unset read the same; any other
     * text, even blank spaces, comes back unchanged.
     */
    public String getCaptureFormat() {
        return captureFormat != null && !"".equals(captureFormat) ? captureFormat : "E";
    }

    public Integer getQuality() {
        return quality;
    }

    public void setCaptureMode(String captureMode) {
        this.captureMode = captureMode;
    }

    public void setFingerCode(String fingerCode) {
        this.fingerCode = fingerCode;
    }

    public void setBufferSize(Integer bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setCaptureFormat(String captureFormat) {
        this.captureFormat = captureFormat;
    }

    public void setQuality(Integer quality) {
        this.quality = quality;
    }
}
