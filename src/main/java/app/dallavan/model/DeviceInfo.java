package app.dallavan.model;

/**
 * Device description. DallaVanImpl reads serialNumber, dpId and manufacturer when initialising a
 * registry, and deviceId as the serial for PID encryption.
 */
public class DeviceInfo {

    private String version;
    private String manufacturer;
    private String model;
    private String hostUrl;
    /**
     * Distinct from serialNumber: encryption uses this one and registry setup uses the other, so
     * each must be filled.
     */
    private String deviceId;
    private String apiLevel;
    private String extra;
    private String osVersion;
    private String buildVersion;
    private String serialNumber;
    private String language;
    private String sdkVersion;
    private String dpId;

    public String getApiLevel() {
        return apiLevel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getDpId() {
        return dpId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setHostUrl(String hostUrl) {
        this.hostUrl = hostUrl;
    }

    public void setApiLevel(String apiLevel) {
        this.apiLevel = apiLevel;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setDpId(String dpId) {
        this.dpId = dpId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
