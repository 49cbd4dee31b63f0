/*
 * Keeps one call record per serial number and device code in an embedded Derby database.
 * getInstance hands out a shared store. Its constructor loads the Derby driver, creates the table
 * when a probe query fails, and keeps the URL only if that setup throws nothing. Each of
 * getLastCallDetails, insertRecord and updateLastCallDetails gets a credential, opens its own
 * connection, runs one statement and closes everything in a finally block. In those three methods
 * an SQL failure is logged and rethrown as CallLogException.
 */
package app.cache.store;

import rdm.client.lib.core.exception.CallLogException;
import app.main.core.client.storage.cache.model.CacheSummary;
import app.main.core.client.storage.credential.CredentialProvider;
import com.soldevia.rdm.security.impl.RdmUtils;
import com.soldevia.rdm.security.impl.StringDecoder;
import com.soldevia.rdm.security.models.DBCredential;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/*******************************************************************************
 * CALL LOG CACHE DB
 ******************************************************************************/
public class CallLogStore {

	/**
	 * The SQL texts are decoded once, at class load. The methods bind parameters by position, so
	 * the placeholder order in each text must match the setter order used with it.
	 */
	private static final String createTableSql = StringDecoder.decode("");

	private static String placeholderOne = "";

	private static final String insertSql = StringDecoder.decode("");

	private static String placeholderTwo = "";

	private static final String selectSql = StringDecoder.decode("");

	private static String placeholderThree = "";

	private static final String updateSql = StringDecoder.decode("");

	/**
	 * A null dbUrl on the shared instance marks a failed construction, and getInstance reacts to
	 * that by building a new store.
	 */
	private static CallLogStore instance = null;
	private String dbUrl = null;

	/**
	 * dbUrl is set only after createTable returns, so any exception leaves it null. The exception
	 * is logged, not rethrown, so the caller still gets an object.
	 */
	private CallLogStore(String dbUrl) {
		try {
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
			createTable(dbUrl);
			this.dbUrl = dbUrl;
		} catch (Exception e) {
			RdmUtils.log("ERROR in Constructor:" + e.getMessage());
		}
	}

	/**
	 * Not synchronized. Once an instance has a non-null dbUrl, the argument is ignored: if a first
	 * call with URL A succeeds, a later call with URL B still returns the store for A.
	 */
	public static CallLogStore getInstance(String dbUrl) {
		if (instance == null || instance.dbUrl == null) {
			instance = new CallLogStore(dbUrl);
		}
		return instance;
	}

	/**
	 * The first block runs a probe query. If that raises no SQLException, the table is taken to
	 * exist and the method returns, and the finally block still closes the result, statement and
	 * connection. A SQLException is logged and control falls through to the second block, which
	 * runs createTableSql on a fresh connection.
	 */
	private void createTable(String dbUrl) throws CallLogException {
		CredentialProvider credentialProvider = new CredentialProvider();
		DBCredential credential = credentialProvider.getCredential();

		Statement query = null;
		Connection connection = null;
		ResultSet result = null;

		try {
			connection = DriverManager.getConnection(RdmUtils.toDbUrl(dbUrl), credential.getUserName(),
					credential.getPassword());
			query = connection.createStatement();
			result = query.executeQuery(
					StringDecoder.decode(""));
			// the query succeeded, so the table already exists
			return;

		} catch (SQLException se) {
			RdmUtils.log("ERROR in createDB:" + se.getMessage());
		} finally {
			try {
				if (result != null) {
					result.close();
				}
				if (query != null) {
					query.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException ex) {
			}
		}

		try {

			connection = DriverManager.getConnection(RdmUtils.toDbUrl(dbUrl), credential.getUserName(),
					credential.getPassword());
			query = connection.createStatement();
			query.executeUpdate(createTableSql);
			RdmUtils.log("Table Created Successfully.");
		} catch (SQLException se) {
			// A failed creation is only logged, so the constructor still sets dbUrl and later
			// calls fail in their own statements.
			RdmUtils.log("ERROR:" + se.getMessage());
		} finally {
			try {
				if (query != null) {
					query.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException ex2) {
			}
		}
	}

	/**
	 * If no row matches, the caller gets a CacheSummary with only the defaults set by its
	 * constructor, not null. The columns are read by position 1 to 8, so the select text must
	 * return them in this order.
	 */
	public CacheSummary getLastCallDetails(String serialNo, String deviceCode) throws CallLogException {
		ResultSet rs = null;
		PreparedStatement query = null;
		Connection connection = null;
		CacheSummary cacheSummary = new CacheSummary();

		try {
			CredentialProvider credentialProvider = new CredentialProvider();
			DBCredential credential = credentialProvider.getCredential();

			connection = DriverManager.getConnection(RdmUtils.toDbUrl(dbUrl), credential.getUserName(),
					credential.getPassword());
			query = connection.prepareCall(selectSql);
			query.setString(1, serialNo);
			query.setString(2, deviceCode);
			rs = query.executeQuery();
			if (rs.next()) {
				cacheSummary.setId(rs.getInt(1));
				cacheSummary.setSerialNo(rs.getString(2));
				cacheSummary.setHostId(rs.getString(3));
				cacheSummary.setModelId(rs.getString(4));
				cacheSummary.setRdServiceVersion(rs.getString(5));
				cacheSummary.setDeviceCode(rs.getString(6));
				cacheSummary.setLastAccessTime(rs.getLong(7));
				cacheSummary.setCreatedOn(rs.getLong(8));
			}
			
			// A second row means the key pair is not unique. This CallLogException is not caught
			// by the SQLException handler, so it reaches the caller after the finally block closes
			// the resources.
			if(rs.next()) {
				throw new CallLogException("Found more than one record for the given serial no and device code.");
			}
			
		} catch (SQLException ex) {
			RdmUtils.log("ERROR in getLastCallDetails:" + ex.getMessage());
			throw new CallLogException("Error in getLastCallDetails :" + ex.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}

				if (query != null) {
					query.close();
				}

				if (connection != null) {
					connection.close();
				}
			} catch (SQLException ex) {
			}
		}
		return cacheSummary;
	}

	/**
	 * Binds seven values in the order serial number, host, model, service version, device code,
	 * last access time, created on. The id read back by getLastCallDetails is not bound here.
	 */
	public void insertRecord(CacheSummary cacheSummary) throws CallLogException {
		Connection connection = null;
		PreparedStatement query = null;
		try {
			CredentialProvider credentialProvider = new CredentialProvider();
			DBCredential credential = credentialProvider.getCredential();

			connection = DriverManager.getConnection(RdmUtils.toDbUrl(dbUrl), credential.getUserName(),
					credential.getPassword());
			query = connection.prepareCall(insertSql);
			query.setString(1, cacheSummary.getSerialNo());
			query.setString(2, cacheSummary.getHostId());
			query.setString(3, cacheSummary.getModelId());
			query.setString(4, cacheSummary.getRdServiceVersion());
			query.setString(5, cacheSummary.getDeviceCode());
			query.setLong(6, cacheSummary.getLastAccessTime());
			query.setLong(7, cacheSummary.getCreatedOn());
			query.executeUpdate();
		} catch (SQLException ex) {
			RdmUtils.log("ERROR in insert record:" + ex.getMessage());
			throw new CallLogException("Error in insert record:" + ex.getMessage());
		} finally {
			try {
				if (query != null) {
					query.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException ex) {
			}
		}
	}

	/**
	 * Unlike the select, lastAccessTime is parameter 1 and the key pair comes after it. When no
	 * row matches, the method only logs and returns normally, so the caller gets no signal.
	 */
	public void updateLastCallDetails(String serialNo, String deviceCode, long lastAccessTime) throws CallLogException {

		CallableStatement query = null;
		Connection connection = null;

		try {
			CredentialProvider credentialProvider = new CredentialProvider();
			DBCredential credential = credentialProvider.getCredential();
			connection = DriverManager.getConnection(RdmUtils.toDbUrl(dbUrl), credential.getUserName(),
					credential.getPassword());
			query = connection.prepareCall(updateSql);
			query.setLong(1, lastAccessTime);
			query.setString(2, serialNo);
			query.setString(3, deviceCode);
			// flag is true when at least one row was changed.
			boolean flag = query.executeUpdate() > 0;
			RdmUtils.log((flag ? "Last Access Time updated Successfully:" : "Not able to update Last Access Time:")
					+ lastAccessTime);
		} catch (SQLException ex) {
			RdmUtils.log("ERROR in updateLastCallDetails:" + ex.getMessage());
			throw new CallLogException("Error in updateLastCallDetails:" + ex.getMessage());
		} finally {
			try {
				if (query != null) {
					query.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException ex) {
			}
		}
	}
}
