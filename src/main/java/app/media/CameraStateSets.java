/*
 * Builds four read-only enum sets once, at class initialization, for membership checks.
 * afStableStates holds the four focused and not-focused constants, awbStableStates holds CONVERGED
 * and UNKNOWN, and aeStates holds CONVERGED, FLASH_REQUIRED and UNKNOWN. Each set is wrapped as
 * unmodifiable, so add or remove calls throw UnsupportedOperationException.
 */
package app.media;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public abstract class CameraStateSets {
    public static final Set afStableStates;
    public static final Set aeStates;
    public static final Set aeConvergedStates;
    public static final Set awbStableStates;

    static {
        b0.v_2 afState = b0.v_2.LOCKED_FOCUSED;
        b0.v_2 afState2 = b0.v_2.LOCKED_NOT_FOCUSED;
        afStableStates = Collections.unmodifiableSet(EnumSet.of(b0.v_2.PASSIVE_FOCUSED, b0.v_2.PASSIVE_NOT_FOCUSED, afState, afState2));
        awbStableStates = Collections.unmodifiableSet(EnumSet.of(b0.w_2.CONVERGED, b0.w_2.UNKNOWN));
        b0.u_2 aeState = b0.u_2.CONVERGED;
        b0.u_2 aeState2 = b0.u_2.FLASH_REQUIRED;
        b0.u_2 aeState3 = b0.u_2.UNKNOWN;
        aeStates = Collections.unmodifiableSet(EnumSet.of(aeState, aeState2, aeState3));
        // Copies the three-state set and removes two members, so aeConvergedStates ends up holding
        // only CONVERGED.
        EnumSet convergedStates = EnumSet.copyOf(aeStates);
        convergedStates.remove(aeState2);
        convergedStates.remove(aeState3);
        aeConvergedStates = Collections.unmodifiableSet(convergedStates);
    }
}
