/*
 * Constants carry no data; reordering them changes their ordinal() and compareTo() results.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

/**
 * Coarse failure classification of a sink dispatch.
 *
 * <p>{@link #NONE} is the no-current-failure sentinel.</p>
 */
public enum SinkErrorKind {
    NONE,
    AUTH,
    NETWORK,
    SERVER,
    SAF_URI,
    HC_PERMISSION,
    CONFIG,
    UNKNOWN
}
