/*
 * Fixed set of labels a lamp can display. LampDecision carries one beside its LampState, and
 * constant order fixes each ordinal.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

public enum LampLabel {
    OFF,
    UNCONFIGURED,
    ATTENTION,
    NORMAL,
    WARNING,
    ENABLED,
    DISABLED,
    SYNC_OK,
    OUTLETS_OFF,
    SETUP_PENDING,
    AUTO_PENDING,
    MANUAL_PENDING,
    ALL_READY,
    RUNNING,
    RECONNECT,
    ENABLE,
    UNAVAILABLE,
    NOT_GRANTED,
    PARTIAL,
    ALL_GRANTED,
    SYNCING,
    ONLINE,
    CONNECTING,
    WAITING_RECONNECT,
    OFFLINE,
    MEASURING,
    WAITING_WEIGH_IN,
    LISTENING,
    SLEEPING;

}
