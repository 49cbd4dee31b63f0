/*
 * Plain mutable bean of eight values about a device entry, with no validation or derived state.
 * Seven of them have both a getter and a setter. The id field can be written but not read through
 * this class, because it has no getter.
 */
package app.main.core.client.storage.cache.model;

public class CacheSummary
{
	
	private  String serialNo ;
	private String hostId ;
	private String deviceCode ;
	private String rdServiceVersion; 
	private String modelId;
    /**
     * Both times are raw longs whose unit is left to the caller; they read as 0 until set.
     */
    private long   lastAccessTime;
    private long   createdOn;
    private int    id;
    
    
    public String getSerialNo()           { return serialNo; }
    public void   setSerialNo(String serialNo)       {   this.serialNo =serialNo; }
    
    public String getHostId()          { return hostId; }
    public void     setHostId(String hostId)  {  this.hostId =hostId ; } 
    
    
    public String getModelId()         { return modelId; }
    public void  setModelId(String modelId)    { this.modelId = modelId; }
    
    public String getRdServiceVersion()  { return rdServiceVersion; }
    public void   setRdServiceVersion(String rdServiceVersion) { this.rdServiceVersion = rdServiceVersion; }
    
    
    public String getDeviceCode()     { return deviceCode; }
    public void setDeviceCode(String deviceCode) { this.deviceCode = deviceCode; }
    
    public long   getLastAccessTime()  { return this.lastAccessTime; }
    public long  getCreatedOn()   { return createdOn ; }
    
    public void setLastAccessTime(long lastAccessTime) { this.lastAccessTime = lastAccessTime; }
    public void setCreatedOn(long createdOn) { this.createdOn = createdOn; }
    
    /**
     * Only a setter exists for id, so the value is stored but cannot be read back here.
     */
    public void setId(int id)    { this.id = id ; }
}
