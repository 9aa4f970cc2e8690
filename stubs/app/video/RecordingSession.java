// Stand-in for CameraX's Recorder.RecordingRecord (camera-video internal): CameraX is not served by
// any registry. Only the members the code calls.
package app.video;

public final class RecordingSession {
}
