// Stand-in for CameraX's VideoTimebaseConverter (camera-video internal): CameraX is not served by
// any registry. Only the members the code calls.
package video;

import camera.Timebase;
import encoder.TimeSource;

public final class TimebaseConverter {
    public final TimeSource source;
    public final Timebase reportedTimebase;
    public final Object timebaseQuirk;
    public Timebase inputTimebase;
    public long offsetUs = -1;

    public TimebaseConverter(TimeSource source, Timebase reportedTimebase, Object timebaseQuirk) {
        this.source = source;
        this.reportedTimebase = reportedTimebase;
        this.timebaseQuirk = timebaseQuirk;
    }
}
