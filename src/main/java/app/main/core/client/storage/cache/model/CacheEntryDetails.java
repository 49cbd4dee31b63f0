package app.main.core.client.storage.cache.model;

public class CacheEntryDetails
{
	private String token ;
	private long expiry;
	private int retries;
	private String label;
	private int level;
	private String name;
	private String title;
	private String owner;
	private String region;
	private String host;
	private String path;
	private String source;
	private String note;
	
	public int getLevel()      { return level; }
	public String getName()    { return name; }
	public String getTitle()   { return title; }
	public String getOwner()   { return owner; }
	public String getRegion()  { return region; }
	public String getHost()    { return host; }
	public String getPath()    { return path; }
	public String getSource()  { return source; }
	public String getNote()    { return note; }
	
	public void setLevel(int paramLevel)        { this.level = paramLevel; }
	public void setName(String paramName)       { this.name = paramName; }
	public void setTitle(String paramTitle)     { this.title = paramTitle; }
	public void setOwner(String paramOwner)     { this.owner = paramOwner; }
	public void setRegion(String paramRegion)   { this.region = paramRegion; }
	public void setHost(String paramHost)       { this.host = paramHost; }
	public void setPath(String paramPath)       { this.path = paramPath; }
	public void setSource(String paramSource)   { this.source = paramSource; }
	public void setNote(String paramNote)       { this.note = paramNote; }
	
	
	public long getExpiry()                   { return this.expiry;}
	public void setExpiry(long expiry)        { this.expiry = expiry ; }
	 
     public String getToken()                 { return token; }
     public void setToken(String token)       { this.token = token; }
     
     public String getLabel()                 { return label; }
     public void setLabel(String lbl)         { this.label = lbl; }
     
     public int getRetries()                  { return retries; }
     public void setRetries(int retries)      { this.retries = retries; }
 
     
}
