/*
 * Keeps key/value cache entries in an embedded Derby database reached through JDBC, behind a
 * single instance held in a static field and handed out by getInstance. The constructor loads the
 * Derby driver and makes sure the table exists before it records the database path. Each data
 * method then opens its own connection with credentials fetched fresh from CredentialProvider,
 * runs one prepared statement and closes everything in finally. The SQL text for each operation is
 * decoded once at class load into static fields. SQL errors in the data methods are logged and
 * rethrown as CallLogException.
 */
package app.cache.store;

import com.soldevia.rdm.security.impl.StringDecoder;
import com.soldevia.rdm.security.impl.RdmUtils;
import com.soldevia.rdm.security.models.DBCredential;
import app.main.core.client.storage.cache.model.CacheEntry;
import app.main.core.client.storage.credential.CredentialProvider;
import rdm.client.lib.core.exception.CallLogException;
import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CacheStore
{
	private static String createTableSqlCache = "";
	/**
	 * Static initialisers run in textual order, so each encoded field must stay declared above its
	 * decoded counterpart, or decode would receive null.
	 */
	private final static String createTableSql = StringDecoder.decode(createTableSqlCache);

	private static String insertSqlCache = "";
	private final static String insertSql = StringDecoder.decode(insertSqlCache);

	private static String selectSqlCache = "";
	private final static String selectSql = StringDecoder.decode(selectSqlCache);

	private static String updateSqlCache = "";
	private final static String updateSql = StringDecoder.decode(updateSqlCache);
	
	private static String deleteSqlCache = "";
	private final static String deleteSql = StringDecoder.decode(deleteSqlCache);

	/**
	 * Replaced by getInstance whenever it is null or its dbUrl is still null.
	 */
	private static CacheStore instance = null;

	/**
	 * Path given to RdmUtils.toDbUrl on every connection; it stays null when the constructor
	 * fails, and that marks the instance as unusable.
	 */
	private String dbUrl = null;


	private CacheStore (String path)
	{

		try
		{
			// If the driver class cannot be loaded, the exception skips createDB and the dbUrl
			// assignment and is only logged.
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
			createDB(path);
			// Set only after createDB returns; createDB logs its own SQLExceptions, so a failed
			// table creation still leaves dbUrl set.
			dbUrl = path;

		}
		catch (Exception e)
		{
			RdmUtils.log("ERROR in Constructor:" + e.getMessage());
		}
	}

	/**
	 * Builds a new instance when none exists or the last one failed; once one succeeds, later
	 * calls get it back even when they pass a different dbpath.
	 */
	public static CacheStore getInstance (String dbpath)
	{

		if (instance == null || instance.dbUrl == null)
		{
			instance = new CacheStore(dbpath);
		}

		return instance;
	}

	private void createDB (String path) throws CallLogException
	{
		CredentialProvider provider = new CredentialProvider() ;
		DBCredential creds = provider.getCredential(); 
		String userName = creds.getUserName();
		String pass = creds.getPassword();
		
		Connection c = null;
		Statement ps = null;
		ResultSet rs = null;

		try
		{
			c = DriverManager.getConnection(RdmUtils.toDbUrl(path), userName, pass);
			ps = c.createStatement();

			// Probe query: if it runs without an SQLException the table is taken to exist, and
			// finally closes rs, ps and c before the method returns.
			rs = ps.executeQuery(StringDecoder.decode(""));

			// the table already exists
			return;
		}
		catch (SQLException sql)
		{
			// Here an SQLException is the expected sign that the table is missing, so it is only
			// logged and control falls through to the creation step.
			RdmUtils.log("ERROR in createDB:" + sql.getMessage());
		}
		finally
		{
			try
			{

				if (rs != null) rs.close();
				if (ps != null) ps.close();
				if (c != null) c.close();
			}
			catch (SQLException sq)
			{
			}

		}

		// the query failed, so create the table
		try
		{
			// A fresh connection is needed because the probe's connection was closed in finally.
			c = DriverManager.getConnection(RdmUtils.toDbUrl(path),userName,
					pass);
			ps = c.createStatement();
			ps.executeUpdate(createTableSql);

			RdmUtils.log("Table Created Successfully.");
		}
		catch (SQLException sql)
		{
			// A failed creation is logged, not thrown, so callers learn of it only when later
			// statements fail.
			RdmUtils.logError("ERROR in createDB:" + sql.getMessage(),sql);
		}
		finally
		{
			try
			{
				if (ps != null) ps.close();
				if (c != null) c.close();
			}
			catch (SQLException sq)
			{
			}

		}

	}

	/**
	 * Lombok's SneakyThrows rethrows checked exceptions from the body without wrapping them.
	 */
	@SneakyThrows
	public void insertRecord (CacheEntry ce) throws CallLogException
	{

		Connection c = null;
		PreparedStatement ps = null;

		try
		{
			CredentialProvider provider = new CredentialProvider() ;
			DBCredential creds = provider.getCredential(); 
			String userName = creds.getUserName();
			String pass = creds.getPassword();
			
			c = DriverManager.getConnection(RdmUtils.toDbUrl(dbUrl), userName,pass);

			// The bound values go in as key (1), value (2) and the entry's own timestamp (3), so
			// their order must match the placeholders in insertSql.
			ps = c.prepareCall(insertSql);

			ps.setString(1, ce.getKey());
			ps.setString(2, ce.getValue());
			ps.setLong(3, ce.getTimestamp());

			ps.executeUpdate();
		}
		catch (SQLException sql)
		{

			RdmUtils.logError("ERROR in insert record:" + sql.getMessage(),sql);
			throw new CallLogException("Error in insert record:" + sql.getMessage());
		}
		finally
		{
			try
			{
				if (ps != null) ps.close();
				if (c != null) c.close();
			}
			catch (SQLException sq)
			{
			}

		}

	}
	
	public void updateLastCallDetails (String key, String value) throws CallLogException
	{
		Connection c = null;
		PreparedStatement ps = null;
		try
		{
			CredentialProvider provider = new CredentialProvider() ;
			DBCredential creds = provider.getCredential(); 
			String userName = creds.getUserName();
			String pass = creds.getPassword();
			
			c = DriverManager.getConnection(RdmUtils.toDbUrl(dbUrl), userName, pass);
			// Parameters are value (1), the current time (2) and key (3); unlike insertRecord, the
			// stored timestamp is the time of the update, not one given by the caller.
			ps = c.prepareCall(CacheStore.updateSql);
			ps.setString(1, value);
			ps.setLong(2, System.currentTimeMillis());
			ps.setString(3, key);
			
			int numRowsUpdated = ps.executeUpdate();
			// Zero rows means no entry has this key; this is only logged, no exception is thrown
			// and no row is inserted.
			if (numRowsUpdated <= 0)
			{
				RdmUtils.log("Not able to update value:" + key);
			}
		}
		catch (SQLException sql)
		{
			RdmUtils.logError("ERROR in updateLastCallDetails:" + sql.getMessage(),sql);
			throw new CallLogException("Error in updateLastCallDetails:"+sql.getMessage());
		}
		finally
		{
			try
			{
				if (ps != null) ps.close();
				if (c != null) c.close();
			}
			catch (SQLException sq)
			{
			}
		}		
    }
    
	public String getDBValue (String key) throws CallLogException
	{
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet counter = null;
		// Returned unchanged when no row matches the key.
		String valueToReturn = "";
		try
		{
			CredentialProvider provider = new CredentialProvider() ;
			DBCredential creds = provider.getCredential(); 
			String userName = creds.getUserName();
			String pass = creds.getPassword();
			
			c = DriverManager.getConnection(RdmUtils.toDbUrl(dbUrl), userName, pass);
			ps = c.prepareCall(CacheStore.selectSql);
			ps.setString(1, key);
			counter = ps.executeQuery();
			if (counter.next())
			{
				valueToReturn = counter.getString(1);
			}

			// A second row means the key is duplicated; the CallLogException is not an
			// SQLException, so it passes the catch untouched after finally has closed the
			// resources.
			if (counter.next())
			{
				throw new CallLogException("Found more than one value/No Value for the given key: " + key);
			}
		}
		catch (SQLException sql)
		{
			RdmUtils.logError("ERROR in getDBValue:" + sql.getMessage(),sql);
			throw new CallLogException("Error in getDBValue :"+sql.getMessage());
		}
		finally
		{
			try
			{

			if (counter != null) counter.close(); 
			if (ps != null) ps.close();
			if (c != null) c.close();
		  }
	    catch (SQLException sq)
	    {
	    
	    }
        }
        
        return valueToReturn;		
    

    }
    
	public void deleteKey (String key) throws CallLogException
	{
		Connection c = null;
		PreparedStatement ps = null;
		try
		{
			CredentialProvider provider = new CredentialProvider() ;
			DBCredential creds = provider.getCredential(); 
			String userName = creds.getUserName();
			String pass = creds.getPassword();
			
			c = DriverManager.getConnection(RdmUtils.toDbUrl(dbUrl), userName, pass);
			ps = c.prepareCall(CacheStore.deleteSql);
			ps.setString(1, key);
			
			int numRowsDeleted = ps.executeUpdate();
			// Deleting a key that is absent only logs a message and does not throw.
			if (numRowsDeleted <= 0)
			{
				RdmUtils.log("Not able to delete value:" + key);
			}
		}
		catch (SQLException sql)
		{
			RdmUtils.logError("Error in key deletion :" + sql.getMessage(),sql);
			throw new CallLogException("Error in key deletion :"+sql.getMessage());
		}
		finally
		{
			try
			{
			  if (ps != null) ps.close();
			  if (c != null) c.close();
			}
			catch (SQLException sq)
			{
			}
		}		
    }    
}
