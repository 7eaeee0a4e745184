/*
 * Turns a stored mode key back into a BlockMode.
 */
package modes;

import app.blocker.BlockMode;

public final class BlockModeParser {

    private BlockModeParser() {
    }

    /** The mode whose key matches, else ALL, so a missing or unknown key blocks every call. */
    public static BlockMode parse(String key) {
        for (BlockMode mode : BlockMode.values()) {
            if (mode.key.equals(key)) {
                return mode;
            }
        }
        return BlockMode.ALL;
    }
}
