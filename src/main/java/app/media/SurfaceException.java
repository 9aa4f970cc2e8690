/*
 * A checked exception that carries the surface object it concerns along with its message.
 */
package app.media;

public final class SurfaceException extends Exception {
    public final b0.e1_2 surface;

    public SurfaceException(String str, b0.e1_2 deferrableSurface) {
        super(str);
        this.surface = deferrableSurface;
    }
}
