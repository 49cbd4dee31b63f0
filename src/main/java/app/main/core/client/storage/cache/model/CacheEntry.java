/*
 * Mutable holder for one cache row; CacheStore.insertRecord reads its key, value and timestamp,
 * while code can be set but has no getter here.
 */
package app.main.core.client.storage.cache.model;

public class CacheEntry
{

	private String key;
	private String value;
	private long timestamp;
	private int code;

	public void setCode(int code)
	{
		this.code = code;
	}

	public CacheEntry ()
	{

	}

	public String getKey ()
	{
		return key;
	}

	public void setTimestamp (long ts)
	{
		this.timestamp = ts;
	}

	public void setKey (String key)
	{
		this.key = key;
	}

	public String getValue ()
	{
		return value;
	}

	public void setValue (String value)
	{
		this.value = value;
	}

	public long getTimestamp ()
	{
		return timestamp;
	}

}
