/*
 * The two blocking modes. Each carries the key that is stored under "blocking_mode" and in the
 * blocked-call history.
 */
package app.blocker;

public enum BlockMode {
    ALL("ALL"),
    UNKNOWN("UNKNOWN_ONLY");

    public final String key;

    BlockMode(String key) {
        this.key = key;
    }
}
