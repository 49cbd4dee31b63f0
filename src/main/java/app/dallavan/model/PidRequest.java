/*
 * Carries one PID request through encryption; in DallaVanImpl the transaction id becomes the
 * encryptor's transaction argument and errorCode records failures.
 */
package app.dallavan.model;

import app.auth.xml.PayloadParts;

import java.util.List;

/**
 * Mutable holder for one PID request. Byte arrays are stored and returned by reference, so callers
 * share them and can alter them. errorCode reads 0 until set; DallaVanImpl sets 100 when
 * encryption fails.
 */
public class PidRequest {

    /**
     * Both encryption methods in DallaVanImpl pass this to the encryptor as transId; nothing here
     * checks it for null.
     */
    private String transactionId;

    /**
     * Stored by reference like the arrays, so adding to the caller's list after setChunks changes
     * this request too.
     */
    private List<PayloadParts> chunks;
    private byte[] signature;
    private byte[] hash;
    private byte[] sessionKey;
    private int errorCode;
    private byte[] xmlData;
    private String modelId;
    /**
     * Must be set before encryption, since DallaVanImpl reads getDevice().getDeviceId() as the
     * serial.
     */
    private DeviceInfo device;
    /**
     * Separate from device.getDeviceId(): encryption in DallaVanImpl uses the device id, so
     * setting serialNo alone does not change which serial the encryptor is built with.
     */
    private String serialNo;
    /**
     * Also independent of device.getHostId() and of InfoActivity.hostId; no code here keeps them
     * in step.
     */
    private String hostId;
    /**
     * dataLength and fingerCount are ints that read 0 until set, and nothing ties dataLength to
     * the length of xmlData.
     */
    private int dataLength;
    /**
     * isOtpRequired and createRegistry use a fixed id string rather than this field.
     */
    private String dallaVanId;
    private int fingerCount;

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }



    public byte[] getSignature() {
        return signature;
    }

    public byte[] getXmlData() {
        return xmlData;
    }

    public DeviceInfo getDevice() {
        return device;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public List<PayloadParts> getChunks() {
        return chunks;
    }

    public byte[] getHash() {
        return hash;
    }

    public int getDataLength() {
        return dataLength;
    }

    public String getHostId() {
        return hostId;
    }

    public String getDallaVanId() {
        return dallaVanId;
    }

    public int getFingerCount() {
        return fingerCount;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public void setXmlData(byte[] xmlData) {
        this.xmlData = xmlData;
    }

    public void setDevice(DeviceInfo device) {
        this.device = device;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setChunks(List<PayloadParts> chunks) {
        this.chunks = chunks;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setDallaVanId(String dallaVanId) {
        this.dallaVanId = dallaVanId;
    }

    public void setFingerCount(int fingerCount) {
        this.fingerCount = fingerCount;
    }


}
