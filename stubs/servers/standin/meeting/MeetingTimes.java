/*
 * The portal's meeting times as the DTS reads them: start, end and whether the meeting is
 * time-limited, for the session setup (5/0) and the end of a time-limited meeting. The portal
 * stand-in writes them (seed and setMobileSession); as with Breakouts, both stand-ins must run in
 * one JVM.
 */
package standin.meeting;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public final class MeetingTimes {
    private static final Map<Long, long[]> times = new HashMap<>();

    private MeetingTimes() {
    }

    public static synchronized void clear() {
        times.clear();
    }

    public static synchronized void set(long session, Instant start, Instant end, boolean limited) {
        times.put(session, new long[] {start.toEpochMilli(), end.toEpochMilli(), limited ? 1 : 0});
    }

    /** {start ms, end ms, 1 when time-limited else 0}, or null for a session the portal does not know. */
    public static synchronized long[] get(long session) {
        return times.get(session);
    }
}
