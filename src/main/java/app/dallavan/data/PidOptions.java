/*
 * Request options as parsed values; pidFormat and timeout fall back to defaults when unset, while
 * every other getter returns the stored value, null included.
 */
package app.dallavan.data;

public class PidOptions {
    private String bioType;
    private String pidFormat;
    /**
     * Kept as Integer so an unset value stays null in the field, although getTimeout hides that
     * null behind 100.
     */
    private Integer timeout;
    private String templateVersion;
    /**
     * Integer fields without a fallback, such as qualityThreshold and maxRetries, return null when
     * unset, so unboxing them into an int throws NullPointerException.
     */
    private Integer qualityThreshold;
    private String noiseLevel;
    private String outputFormat;
    private String modality;
    private Integer maxRetries;
    private String deviceFilter;
    /**
     * A free-form string; nothing here checks it against any environment name.
     */
    private String environment;

    public Integer getMaxRetries() {
        return maxRetries;
    }

    public String getModality() {
        return modality;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public String getDeviceFilter() {
        return deviceFilter;
    }

    public String getNoiseLevel() {
        return noiseLevel;
    }

    public Integer getQualityThreshold() {
        return qualityThreshold;
    }

    public String getTemplateVersion() {
        return templateVersion;
    }

    /**
     * Returns "E" for null or empty, matching the fallback in CaptureInfo.getCaptureFormat; other
     * text passes through.
     */
    public String getPidFormat() {
        return pidFormat!= null && !"".equals(pidFormat)? pidFormat:"E";
    }

    /**
     * Only null triggers the fallback: setTimeout(null) reads back 100, while setTimeout(0) reads
     * back 0, and negative values are kept.
     */
    public Integer getTimeout() {
        return timeout!= null? timeout:100;
    }

    public String getBioType() {
        return bioType;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public void setQualityThreshold(Integer qualityThreshold) {
        this.qualityThreshold = qualityThreshold;
    }

    public void setMaxRetries(Integer maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    public void setDeviceFilter(String deviceFilter) {
        this.deviceFilter = deviceFilter;
    }

    public void setNoiseLevel(String noiseLevel) {
        this.noiseLevel = noiseLevel;
    }

    public void setTemplateVersion(String templateVersion) {
        this.templateVersion = templateVersion;
    }

    public void setPidFormat(String pidFormat) {
        this.pidFormat = pidFormat;
    }

    public void setBioType(String bioType) {
        this.bioType = bioType;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }
}
