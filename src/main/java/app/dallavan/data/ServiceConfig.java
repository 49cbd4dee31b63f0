/*
 * Groups the options, session and capture parts of a parsed request with the PID version; each
 * part returns null when unset.
 */
package app.dallavan.data;

public class ServiceConfig {
    private PidOptions options;
    private SessionInfo session;
    private CaptureInfo capture;
    private String pidVersion;

    public String getPidVersion() {
        // Returns "23" when pidVersion is null or empty, otherwise the stored text unchanged.
        return pidVersion!= null && !"".equals(pidVersion)? pidVersion:"23";
    }

    public SessionInfo getSession() {
        return session;
    }

    public CaptureInfo getCapture() {
        return capture;
    }

    public PidOptions getOptions() {
        return options;
    }

    public void setPidVersion(String pidVersion) {
        this.pidVersion = pidVersion;
    }

    public void setSession(SessionInfo session) {
        this.session = session;
    }

    public void setCapture(CaptureInfo capture) {
        this.capture = capture;
    }

    public void setOptions(PidOptions options) {
        this.options = options;
    }
}
