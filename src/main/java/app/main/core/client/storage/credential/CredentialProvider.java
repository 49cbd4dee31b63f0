package app.main.core.client.storage.credential;

import com.soldevia.rdm.security.models.DBCredential;

/**
 * Gives the credential the Derby stores open their database with. The embedded database runs
 * without authentication, so the user name only names the schema.
 */
public class CredentialProvider {

  private static final String USER_NAME = "rdmclient";

  public DBCredential getCredential() {
    return new DBCredential(USER_NAME, "");
  }
}
