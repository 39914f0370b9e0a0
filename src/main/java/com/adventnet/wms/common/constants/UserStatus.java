package com.adventnet.wms.common.constants;

/**
 * A user's presence status: a numeric code and the message shown for it. The seven statuses are
 * shared instances; new UserStatus(code) gives the status of a code, and a code that names no
 * status is shown as offline.
 */
public class UserStatus {

    public static final UserStatus OFFLINE = new UserStatus(0, "offline");
    public static final UserStatus ONLINE = new UserStatus(1, "online");
    public static final UserStatus BUSY = new UserStatus(2, "busy");
    public static final UserStatus IDLE = new UserStatus(3, "idle");
    public static final UserStatus AWAY = new UserStatus(4, "away");
    public static final UserStatus ENGAGED = new UserStatus(5, "engaged");
    public static final UserStatus INVISIBLE = new UserStatus(6, "invisible");

    /**
     * Static fields are set in order, so this array must come after the instances; placed earlier
     * it would hold nulls.
     */
    private static final UserStatus[] STATUSES = {OFFLINE, ONLINE, BUSY, IDLE, AWAY, ENGAGED, INVISIBLE};

    private final int scode;
    private final String statusMsg;

    private UserStatus(int scode, String statusMsg) {
        this.scode = scode;
        this.statusMsg = statusMsg;
    }

    public UserStatus(int scode) {
        // A code that names no status keeps offline's values: 9 gives code 0, "offline".
        UserStatus known = OFFLINE;
        for (UserStatus status : STATUSES) {
            if (status.scode == scode) {
                known = status;
            }
        }
        // The values are copied into a new object, so compare statuses by getScode, not by ==.
        this.scode = known.scode;
        this.statusMsg = known.statusMsg;
    }

    public int getScode() {
        return scode;
    }

    public String getStatusMsg() {
        return statusMsg;
    }
}
