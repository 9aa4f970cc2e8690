// Stand-in for the registration that CaptureDispatcher kind 7 reads (bundled camera internal): not
// served by any registry. Only the members the code calls.
package registration;

public final class Registration {
    public Object handler;
}
