// Stand-in for the handler type that CaptureDispatcher kind 7 null-checks (bundled camera internal):
// not served by any registry. Only the members the code calls.
package handlers;

public interface EventHandler {
}
