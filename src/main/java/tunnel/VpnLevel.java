package tunnel;

/**
 * The tunnel's connection levels, carried with each state change.
 */
public enum VpnLevel {
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_AUTH_FAILED,
    LEVEL_NONETWORK,
    UNKNOWN_LEVEL
}
