/*
 * Three CREATE TABLE statements kept as constants. None has IF NOT EXISTS, so running one against
 * a database that already has that table fails, and each must be run only once per database.
 */
package com.soldevia.rdm.security.models;

/**
 * Schema of the shared "rdm-client.db" SQLite database, with the columns the helpers in
 * rdm.store.db read and write.
 */
public class RDMConstants {

  /**
   * Each table has an ID INTEGER PRIMARY KEY AUTOINCREMENT key and a CREATED_ON column, and times
   * are stored as INTEGER rather than as text.
   */
  public static final String CREATE_TELEMETRY_CALL_DETAILS_TABLE = "CREATE TABLE TELEMETRY_CALL_DETAILS ("
      + "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
      + "SERIAL_NO TEXT, "
      + "HOST_ID TEXT, "
      + "MODEL_ID TEXT, "
      + "RD_SERVICE_VERSION TEXT, "
      + "DEVICE_CODE TEXT, "
      + "LAST_ACCESS_TIME INTEGER, "
      + "CREATED_ON INTEGER)";

  public static final String CREATE_DEVICE_EVENTS_TABLE = "CREATE TABLE DEVICE_EVENTS ("
      + "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
      + "MODEL_ID TEXT, "
      + "DEVICE_CODE TEXT, "
      + "EVENT_SOURCE TEXT, "
      + "EVENT_TYPE TEXT, "
      + "EVENT_DATA TEXT, "
      + "ENCRYPTED_SESSION_KEY TEXT, "
      + "EVENT_TIME_STAMP INTEGER, "
      + "GEOLOCATION TEXT, "
      + "SIGNATURE TEXT, "
      + "PUBLIC_KEY_ID INTEGER, "
      + "RD_SERVICE_VERSION TEXT, "
      + "COMPLIANCE_LEVEL TEXT, "
      + "CREATED_ON INTEGER)";

  /**
   * A key and value table. STORE_KEY has no UNIQUE constraint, so the schema itself allows the
   * same key in several rows.
   */
  public static final String CREATE_CLIENT_SETTINGS_TABLE = "CREATE TABLE CLIENT_SETTINGS ("
      + "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
      + "STORE_KEY TEXT, "
      + "VALUE TEXT, "
      + "CREATED_ON INTEGER)";
}
