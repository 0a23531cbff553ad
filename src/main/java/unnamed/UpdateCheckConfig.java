package unnamed;

/** How the next update check was asked for, sent to the update server with it. */
public class UpdateCheckConfig {
    /** Asked for by the user (About's check button). */
    public static final int MANUAL = 0;
    /** At the app's start. */
    public static final int AUTO = 1;

    private static final UpdateCheckConfig INSTANCE = new UpdateCheckConfig();

    private int checkType = AUTO;

    public static UpdateCheckConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void setCheckType(int checkType) {
        this.checkType = checkType;
    }

    /** The type of this check; the next one is {@link #AUTO} unless set again. */
    synchronized int takeCheckType() {
        int type = checkType;
        checkType = AUTO;
        return type;
    }
}
