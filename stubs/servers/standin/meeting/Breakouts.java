/*
 * The breakout rooms of meetings, as a moderator sets them through the DTS (6/106 puts a user in
 * a room, 5/30-32 start, stop and close them). The portal's "Move" answer reads them, as the
 * real portal and DTS share one store; so both stand-ins must run in one JVM (as StandIns and the
 * start run them).
 */
package standin.meeting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Breakouts {
    private static final Map<Long, Integer> status = new HashMap<>();
    private static final Map<Long, Map<String, long[]>> rooms = new HashMap<>();

    private Breakouts() {
    }

    static synchronized void clear() {
        status.clear();
        rooms.clear();
    }

    static synchronized void assign(long main, String userId, long number, long session) {
        rooms.computeIfAbsent(main, k -> new HashMap<>()).put(userId.toLowerCase(), new long[] {number, session});
    }

    static synchronized void setStatus(long main, int value) {
        status.put(main, value);
    }

    /** 0 none, 2 started, 3 stopped, 4 closed (BreakoutProtocol.BOStatus_*). */
    public static synchronized int status(long main) {
        return status.getOrDefault(main, 0);
    }

    /** {room number, room session id} of the user, or null. */
    public static synchronized long[] room(long main, String userId) {
        return rooms.getOrDefault(main, Map.of()).get(userId.toLowerCase());
    }

    static synchronized Set<Long> sessions(long main) {
        Set<Long> s = new HashSet<>();
        for (long[] r : rooms.getOrDefault(main, Map.of()).values())
            s.add(r[1]);
        return s;
    }
}
