package rdm.client.lib.core.app.context;

import android.app.Application;

/**
 * Keeps the application for the parts of the library that are not handed a Context. The app sets
 * it when it starts.
 */
public class AppContextHolder {

  private static Application application;

  public static void setContext(Application application) {
    AppContextHolder.application = application;
  }

  public static Application getContext() {
    return application;
  }
}
