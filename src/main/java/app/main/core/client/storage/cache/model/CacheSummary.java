package app.main.core.client.storage.cache.model;

public class CacheSummary
{
	
	private  String alias ;
	private String address ;
	private String category ;
	private String description; 
	private String location;
    private long   createdAt;
    private long   updatedAt;
    private int    version;
    
    
    public String getAlias()           { return alias; }
    public void   setAlias(String al)       {   this.alias =al; }
    
    public String getAddress()          { return address; }
    public void     setAddress(String addr)  {  this.address =addr ; } 
    
    
    public String getLocation()         { return location; }
    public void  setLocation(String loc)    { this.location = loc; }
    
    public String getDescription()  { return description; }
    public void   setDescription(String desc) { this.description = desc; }
    
    
    public String getCategory()     { return category; }
    public void setCategory(String category) { this.category = category; }
    
    public long   getCreatedAt()  { return this.createdAt; }
    public long  getUpdatedAt()   { return updatedAt ; }
    
    public void setCreatedAt(long lat) { this.createdAt = lat; }
    public void setUpdatedAt(long uat) { this.updatedAt = uat; }
    
    public void setVersion(int ver)    { this.version = ver ; }
}
