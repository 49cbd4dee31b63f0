/*
 * Plain holder of device identity and certificate values; getters return the stored values with no
 * defaults.
 */
package app.dallavan.model;

/**
 * Device description. DallaVanImpl reads hostId, dpId and rdsId when initialising a
 * registry, and deviceId as the serial for PID encryption.
 */
public class DeviceInfo {

    private String version;
    /**
     * rdsId and dpId become the fifth and third arguments of the registry initialize calls in
     * DallaVanImpl.
     */
    private String rdsId;
    /**
     * Neither rdsVer nor version changes the version those initialize calls send, which is a fixed
     * string in DallaVanImpl.
     */
    private String rdsVer;
    private String complianceLevel;
    /**
     * Distinct from hostId: encryption uses this one and registry setup uses the other, so
     * each must be filled.
     */
    private String deviceId;
    /**
     * Stored as given; DallaVanImpl.getDeviceCode fetches its value from the certificate service
     * rather than reading this field.
     */
    private String deviceCode;
    private String extra;
    /**
     * isOtpRequired and createRegistry use a fixed model id, not this field, so setting it does
     * not change those requests.
     */
    private String modelId;
    private String buildVersion;
    /**
     * Passed as the second initialize argument; createRegistry and isOtpRequired read the static
     * InfoActivity.hostId instead.
     */
    private String hostId;
    private String language;
    private String deviceCert;
    private String dpId;

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getModelId() {
        return modelId;
    }

    public String getHostId() {
        return hostId;
    }

    public String getDeviceCert() {
        return deviceCert;
    }

    public String getDpId() {
        return dpId;
    }

    public String getRdsId() {
        return rdsId;
    }

    public String getRdsVer() {
        return rdsVer;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setComplianceLevel(String complianceLevel) {
        this.complianceLevel = complianceLevel;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setDeviceCert(String deviceCert) {
        this.deviceCert = deviceCert;
    }

    public void setDpId(String dpId) {
        this.dpId = dpId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRdsId(String rdsId) {
        this.rdsId = rdsId;
    }

    public void setRdsVer(String rdsVer) {
        this.rdsVer = rdsVer;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
