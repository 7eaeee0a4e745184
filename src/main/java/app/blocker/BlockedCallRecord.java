/*
 * Immutable value for one blocked call. Equality and hashing cover all three fields, so two
 * records match only when the number, the timestamp and the mode all agree.
 */
package app.blocker;

import java.util.Objects;

/**
 * Representa um bloqueio registrado: número, quando aconteceu e em qual
 * modo estava configurado no momento.
 */
public final class BlockedCallRecord {

    public final String number;
    public final long timestamp;
    public final BlockMode mode;

    public BlockedCallRecord(String number, long timestamp, BlockMode mode) {
        this.number = number;
        this.timestamp = timestamp;
        this.mode = mode;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BlockedCallRecord)) {
            return false;
        }
        BlockedCallRecord other = (BlockedCallRecord) o;
        // Objects.equals treats two null numbers as equal.
        if (!Objects.equals(number, other.number)) {
            return false;
        }
        if (timestamp != other.timestamp) {
            return false;
        }
        return mode == other.mode;
    }

    @Override
    public final int hashCode() {
        // Fields combine as (number hash * 31 + timestamp hash) * 31 + mode hash, so records that
        // are equal always share a hash.
        int result = number.hashCode() * 31;
        result = (Long.hashCode(timestamp) + result) * 31;
        return mode.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "BlockedCallRecord(number=" + number + ", timestamp=" + timestamp + ", mode=" + mode + ")";
    }
}
