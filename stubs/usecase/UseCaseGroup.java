// Stand-in for CameraX's UseCaseGroup (camera-core): CameraX is not served by any registry. Only
// the members the code calls.
package usecase;

import java.util.List;

public final class UseCaseGroup {
    /** Whether the group carries effects or a view port that tie it to its camera. */
    public final boolean a;
    public final List e;
    public final List f;

    public UseCaseGroup(List useCases, List effects) {
        this.f = useCases;
        this.e = effects;
        this.a = !effects.isEmpty();
    }
}
