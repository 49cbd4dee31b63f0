/*
 * Stores device events in an embedded Derby database through JDBC, opening a new connection with
 * credentials from CredentialProvider for every operation and closing it before returning.
 * getInstance keeps one shared instance. Its constructor loads the Derby driver and makes sure the
 * table exists before it records the url. If either step throws, url stays null and the next
 * getInstance call builds a new instance. insert adds one event, getAllEvents reads a capped batch
 * carrying the row IDs, and deleteByIds removes rows by those IDs. SQL errors in these three
 * methods are logged and rethrown as CallLogException.
 */
package app.cache.store;

import com.soldevia.rdm.security.impl.StringDecoder;
import com.soldevia.rdm.security.impl.RdmUtils;
import com.soldevia.rdm.security.models.DBCredential;
import app.main.core.client.storage.credential.CredentialProvider;
import app.main.core.client.storage.cache.model.CacheEntryDetails;
import rdm.client.lib.core.exception.CallLogException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DeviceEventStore {
	private static final String CREATE_TABLE_SQL = StringDecoder.decode("");
	private static String unusedEncoded = "";
	private static final String INSERT_EVENT_SQL = StringDecoder.decode("");
	private static String encodedSelectAll = "";
	/**
	 * The suffix ID ASC is joined to the decoded text, so rows come back by ascending ID. Combined
	 * with the 50-row cap in getAllEvents, the lowest IDs are returned first.
	 */
	private static final String SELECT_ALL_SQL = StringDecoder.decode(DeviceEventStore.encodedSelectAll) + "ID ASC";
	private static DeviceEventStore instance = null;
	/**
	 * Stays null until createTable returns, which is the condition getInstance uses to decide
	 * whether to rebuild the instance.
	 */
	private String url = null;
	
	private DeviceEventStore(String connectUrl) {
		try {
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
			createTable(connectUrl);
			this.url = connectUrl;
		} catch (Exception e) {
			RdmUtils.log("ERROR in Constructor:" + e.getMessage());
		}
	}

	public static DeviceEventStore getInstance(String connectUrl) {
		// A null url means an earlier constructor failed, so the instance is rebuilt with the
		// newly supplied connectUrl rather than the first one.
		if (instance == null || instance.url == null) {
			instance = new DeviceEventStore(connectUrl);
		}
		return instance;
	}
	
	  // Probes for the table first; the table is only created when the probe query fails.
	  private void createTable(String url)
	    throws CallLogException
	  {
	    Statement s = null;Connection conn = null;
	    DBCredential creds = new CredentialProvider().getCredential();
	    try {
	      conn = DriverManager.getConnection(RdmUtils.toDbUrl(url), creds.getUserName(), creds.getPassword());
	      s = conn.createStatement();
	      ResultSet results = s.executeQuery(StringDecoder.decode(""));
	      try {
	        if (results != null) {
	          results.close();
	        }
	      }
	      catch (SQLException ignored) {}
	      // The finally block still runs after this return, so the probe connection is closed.
	      // Only a probe that throws SQLException reaches the creation step below.
	      return;
	    }
	    catch (SQLException e)
	    {
	      RdmUtils.log("ERROR in createDB:" + e.getMessage());
	    }
	    finally
	    {
	      try
	      {
	        if (s != null) {
	          s.close();
	        }
	        if (conn != null) {
	          conn.close();
	        }
	      }
	      catch (SQLException ignored) {}
	    }
	    // A second connection is opened because the probe's connection and statement were already
	    // closed in the finally block above.
	    try
	    {
	      conn = DriverManager.getConnection(RdmUtils.toDbUrl(url), creds.getUserName(), creds.getPassword());
	      s = conn.createStatement();
	      s.executeUpdate(CREATE_TABLE_SQL);
	      RdmUtils.log("Table Created Successfully.");
	    }
	    catch (SQLException e)
	    {
	      // A failed create is only logged, so the constructor still sets url and later calls fail
	      // against the missing table instead.
	      RdmUtils.log("ERROR:" + e.getMessage());
	    }
	    finally
	    {
	      try
	      {
	        if (s != null) {
	          s.close();
	        }
	        if (conn != null) {
	          conn.close();
	        }
	      }
	      catch (SQLException ignored) {}
	    }
	  }
	  
	  public void insert(CacheEntryDetails deviceEvent)
	    throws CallLogException
	  {
	    PreparedStatement ps = null;
	    Connection conn = null;
	    try {
	      DBCredential creds = new CredentialProvider().getCredential();
	      conn = DriverManager.getConnection(RdmUtils.toDbUrl(url), creds.getUserName(), creds.getPassword());
	      ps = conn.prepareCall(INSERT_EVENT_SQL);
	      // Parameter indexes must follow the placeholder order in INSERT_EVENT_SQL. ID is never
	      // set here, so its value comes from the table itself.
	      ps.setString(1, deviceEvent.getModelId());
	      ps.setString(2, deviceEvent.getDeviceCode());
	      ps.setString(3, deviceEvent.getEventSource());
	      ps.setString(4, deviceEvent.getEventType());
	      ps.setString(5, deviceEvent.getEventData());
	      ps.setString(6, deviceEvent.getEncryptedSessionKey());
	      ps.setLong(7, deviceEvent.getEventTimeStamp());
	      ps.setString(8, deviceEvent.getGeolocation());
	      ps.setString(9, deviceEvent.getSignature());
	      ps.setLong(10, deviceEvent.getPublicKeyId());
	      ps.setString(11, deviceEvent.getRdServiceVersion());
	      ps.setString(12, deviceEvent.getComplianceLevel());
	      // The thirteenth value is the time of insertion, separate from the event's own timestamp
	      // in position 7.
	      ps.setLong(13, System.currentTimeMillis());
	      ps.executeUpdate();
	    }
	    catch (SQLException e)
	    {
	      RdmUtils.log("ERROR in insert record:" + e.getMessage());
	      throw new CallLogException("Error in insert record:" + e.getMessage());
	    }
	    finally
	    {
	      try
	      {
	        if (ps != null) {
	          ps.close();
	        }
	        if (conn != null) {
	          conn.close();
	        }
	      }
	      catch (SQLException ignored) {}
	    }
	  }

	  public void deleteByIds(int[] ids)
	    throws CallLogException
	  {
	    // Returns before any connection is opened when there is nothing to delete.
	    if (RdmUtils.size(ids) == 0)
	    {
	      return;
	    }
	    PreparedStatement ps = null;
	    Connection conn = null;
	    try {
	      DBCredential creds = new CredentialProvider().getCredential();
	      conn = DriverManager.getConnection(RdmUtils.toDbUrl(url), creds.getUserName(), creds.getPassword());
	      StringBuilder idList = new StringBuilder();
	      // A comma is added only once the builder already holds text, so ids {4, 7, 9} produce
	      // "4,7,9" with no leading or trailing comma.
	      for (int i : ids)
	      {
	        if (RdmUtils.length(idList.toString()) > 0) {
	          idList.append(",");
	        }
	        idList.append(i);
	      }
	      RdmUtils.log("Deleting Device Events IDs:" + idList.toString());
	      // The ID list is written into the SQL text and closed with ")" rather than bound as
	      // parameters. Because the values are ints, that text holds only digits, minus signs and
	      // commas.
	      ps = conn.prepareCall(StringDecoder.decode("") + idList.toString() + ")");
	      // executeUpdate returns the number of rows removed. Zero means none of the IDs matched,
	      // which is logged but not treated as an error.
	      if (ps.executeUpdate() > 0) {
	        RdmUtils.log("Value deleted Successfully from deviceEvents table : " + idList.toString());
	      } else {
	        RdmUtils.log("Not able to delete value from deviceEvents table : " + idList.toString());
	      }
	    }
	    catch (SQLException e)
	    {
	      RdmUtils.logError("Error in deleting  deviceEvents : " + e.getMessage(), e);
	      throw new CallLogException("Error in deleting  deviceEvents : " + e.getMessage());
	    }
	    finally
	    {
	      try
	      {
	        if (ps != null) ps.close();
	        if (conn != null) conn.close();
	      }
	      catch (SQLException ignored) {}
	    }
	  }
	  
	  public CacheEntryDetails[] getAllEvents()
	    throws CallLogException
	  {
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    Connection conn = null;
	    try {
	      DBCredential creds = new CredentialProvider().getCredential();
	      conn = DriverManager.getConnection(RdmUtils.toDbUrl(url), creds.getUserName(), creds.getPassword());

	      ps = conn.prepareCall(SELECT_ALL_SQL);
	      // Rows beyond the first 50 are dropped by the driver, so one call returns at most 50
	      // events.
	      ps.setMaxRows(50);

	      rs = ps.executeQuery();
	      List<CacheEntryDetails> resp = new ArrayList<CacheEntryDetails>();
	      while (rs.next())
	      {
	        CacheEntryDetails dev = new CacheEntryDetails();
	        dev.setId(rs.getInt("ID"));
	        dev.setModelId(rs.getString("MODEL_ID"));
	        dev.setDeviceCode(rs.getString("DEVICE_CODE"));
	        dev.setEventSource(rs.getString("EVENT_SOURCE"));
	        dev.setEventType(rs.getString("EVENT_TYPE"));
	        dev.setEventData(rs.getString("EVENT_DATA"));
	        dev.setEncryptedSessionKey(rs.getString("ENCRYPTED_SESSION_KEY"));
	        dev.setEventTimeStamp(rs.getLong("EVENT_TIME_STAMP"));
	        dev.setGeolocation(rs.getString("GEOLOCATION"));
	        dev.setSignature(rs.getString("SIGNATURE"));
	        // The stored long is narrowed to int, keeping only its low 32 bits, so 4294967297
	        // would become 1.
	        dev.setPublicKeyId((int)rs.getLong("PUBLIC_KEY_ID"));
	        dev.setRdServiceVersion(rs.getString("RD_SERVICE_VERSION"));
	        dev.setComplianceLevel(rs.getString("COMPLIANCE_LEVEL"));

	        resp.add(dev);
	      }
	      // An empty table yields a zero-length array, not null.
	      return resp.toArray(new CacheEntryDetails[0]);
	    }
	    catch (SQLException e)
	    {
	      RdmUtils.log("ERROR in getAllDeviceEvents:" + e.getMessage());
	      throw new CallLogException("ERROR in getAllDeviceEvents:" + e.getMessage());
	    }
	    finally
	    {
	      try
	      {
	        // Resources are closed in reverse order of opening: result set, then statement, then
	        // connection.
	        if (rs != null) rs.close();
	        if (ps != null) ps.close();
	        if (conn != null) conn.close();
	      }
	      catch (SQLException ignored) {}
	    }
	  }
}
