/*
 * Plain mutable bean holding thirteen values about one event, each with a matching getter and
 * setter and no validation or derived state. Numeric fields read as 0 and string fields as null
 * until they are set. Nothing here links the fields to one another; for example, publicKeyId and
 * signature are stored independently and never checked together.
 */
package app.main.core.client.storage.cache.model;

public class CacheEntryDetails
{
	private String geolocation ;
	/**
	 * A raw long whose unit and time base are left to whoever sets it.
	 */
	private long eventTimeStamp;
	private int publicKeyId;
	private String signature;
	private int id;
	private String modelId;
	private String deviceCode;
	private String eventSource;
	private String eventType;
	/**
	 * Stored as given, with no size limit or format check.
	 */
	private String eventData;
	private String encryptedSessionKey;
	private String rdServiceVersion;
	private String complianceLevel;
	
	/**
	 * The compact one-line accessors behave like the longer ones below and only read or write the
	 * field.
	 */
	public int getId()      { return id; }
	public String getModelId()    { return modelId; }
	public String getDeviceCode()   { return deviceCode; }
	public String getEventSource()   { return eventSource; }
	public String getEventType()  { return eventType; }
	public String getEventData()    { return eventData; }
	public String getEncryptedSessionKey()    { return encryptedSessionKey; }
	public String getRdServiceVersion()  { return rdServiceVersion; }
	public String getComplianceLevel()    { return complianceLevel; }
	
	public void setId(int paramId)        { this.id = paramId; }
	public void setModelId(String paramModelId)       { this.modelId = paramModelId; }
	public void setDeviceCode(String paramDeviceCode)     { this.deviceCode = paramDeviceCode; }
	public void setEventSource(String paramEventSource)     { this.eventSource = paramEventSource; }
	public void setEventType(String paramEventType)   { this.eventType = paramEventType; }
	public void setEventData(String paramEventData)       { this.eventData = paramEventData; }
	public void setEncryptedSessionKey(String paramEncryptedSessionKey)       { this.encryptedSessionKey = paramEncryptedSessionKey; }
	public void setRdServiceVersion(String paramRdServiceVersion)   { this.rdServiceVersion = paramRdServiceVersion; }
	public void setComplianceLevel(String paramComplianceLevel)       { this.complianceLevel = paramComplianceLevel; }
	
	
	public long getEventTimeStamp()                   { return this.eventTimeStamp;}
	public void setEventTimeStamp(long eventTimeStamp)        { this.eventTimeStamp = eventTimeStamp ; }
	 
     public String getGeolocation()                 { return geolocation; }
     public void setGeolocation(String geolocation)       { this.geolocation = geolocation; }
     
     public String getSignature()                 { return signature; }
     public void setSignature(String signature)         { this.signature = signature; }
     
     public int getPublicKeyId()                  { return publicKeyId; }
     public void setPublicKeyId(int publicKeyId)      { this.publicKeyId = publicKeyId; }
 
     
}
