// Stand-in for CameraX's Recorder source-stop timeout (camera-video internal): CameraX is not
// served by any registry. Only the members the code calls.
package app.encoder;

public final class SourceTimeout {
}
