/*
 * Result of PidParser.parsePidData, grouping the raw response text, a value map, service settings
 * and device details.
 */
package app.dallavan.data;

/**
 * When parsing fails the parser returns a fresh instance, so any getter here can return null and
 * callers must check each part.
 */
public class DeviceResponse {
    private String responseText;
    private ValueMap valueMap;
    private ServiceConfig serviceConfig;
    private DeviceDetails deviceDetails;

    public ValueMap getValueMap() {
        return valueMap;
    }

    public ServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    public DeviceDetails getDeviceDetails() {
        return deviceDetails;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setValueMap(ValueMap valueMap) {
        this.valueMap = valueMap;
    }

    public void setServiceConfig(ServiceConfig serviceConfig) {
        this.serviceConfig = serviceConfig;
    }

    public void setDeviceDetails(DeviceDetails deviceDetails) {
        this.deviceDetails = deviceDetails;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }
}
