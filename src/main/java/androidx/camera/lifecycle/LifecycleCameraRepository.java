/*
 * Keeps a registry of LifecycleCamera objects keyed by owner and camera identity, grouped per
 * LifecycleOwner under one lifecycle observer, and decides which owner's cameras are active.
 * Creation (b) registers a camera through e, and binding (a) attaches a use case group and
 * activates the owner through f once it is at least STARTED; j, k and i undo this. The deque d
 * acts as a stack of owners whose top is the active one outside mode 2. f moves an owner to the
 * top after calling h on the previous top, and g pops an owner and runs l on the new top. Every
 * method takes the reentrant lock a, so the methods can call one another.
 */
package androidx.camera.lifecycle;

import adapter.CameraAdapter;
import adapter.CameraBindException;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import cn.cyvenor.qingchat.ChatCaptureActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import session.SessionState;

import usecase.UseCaseGroup;

import util.Logger;

public final class LifecycleCameraRepository {

    public static LifecycleCameraRepository g;
    /**
     * Lock guarding both maps, the deque and e; every method synchronizes on it.
     */
    public final Object a = new Object();

    /**
     * Maps each a_2 key to its LifecycleCamera; the key pairs System.identityHashCode of the owner
     * with the adapter's cameraIdentity.
     */
    public final HashMap b = new HashMap();

    /**
     * Maps each observer to the set of a_2 keys registered for that observer's owner; e reuses the
     * observer that c finds, so an owner gets only one entry here.
     */
    public final HashMap c = new HashMap();

    /**
     * Stack of owners, with the most recently activated one at the top through push and peek.
     */
    public final ArrayDeque d = new ArrayDeque();
    /**
     * Session state from the last bind; mode 2 here turns off the exclusivity checks in a and f.
     */
    public SessionState e;

    public static final Object f = new Object();


    /**
     * Binds useCaseGroup to an already registered camera, and checkArgument rejects a group whose
     * list f is empty. If the owner has no observer, nothing is bound and no exception is thrown.
     */
    public final void a(LifecycleCamera lifecycleCamera, UseCaseGroup useCaseGroup, SessionState sessionState) {
        synchronized (this.a) {
            boolean empty = ((List) useCaseGroup.f).isEmpty();
            int i = 1;
            Logger.checkArgument(!empty);

            this.e = sessionState;
            LifecycleOwner lifecycleOwner = lifecycleCamera.j();
            LifecycleCameraRepository$LifecycleCameraRepositoryObserver observer = c(lifecycleOwner);
            if (observer != null) {
                Set set = (Set) this.c.get(observer);
                SessionState sessionState2 = this.e;
                // Mode 2 is the concurrent camera mode.
                if (sessionState2 == null || sessionState2.getCameraMode() != 2) {
                    // Outside mode 2 only one camera per owner may hold use cases. Any other
                    // camera with a non-empty q() has s() called on it, but binding fails instead
                    // if either that camera's group or the new one has flag a set.
                    Iterator it = set.iterator();
                    while (it.hasNext()) {
                        LifecycleCamera lifecycleCamera2 = (LifecycleCamera) this.b.get((a_2) it.next());
                        if (!lifecycleCamera2.equals(lifecycleCamera) && !lifecycleCamera2.q().isEmpty()) {
                            boolean z;
                            // The other camera's group is read under that camera's own lock a; a
                            // missing group counts as flag false.
                            synchronized (lifecycleCamera2.a) {
                                UseCaseGroup otherGroup = lifecycleCamera2.e;
                                z = otherGroup == null ? false : otherGroup.a;
                            }
                            if (z || useCaseGroup.a) {
                                throw new IllegalArgumentException("Multiple LifecycleCameras with use cases are registered to the same LifecycleOwner. Please unbind first.");
                            }
                            lifecycleCamera2.s();
                        }
                    }
                }
                // A CameraBindException from g is rethrown as IllegalArgumentException, so callers
                // handle a single exception type for a failed bind.
                try {
                    lifecycleCamera.g(useCaseGroup);
                } catch (CameraBindException e) {
                    throw new IllegalArgumentException(e);
                }
                // i stays 1 only for STARTED or RESUMED; for INITIALIZED or CREATED the owner is
                // not activated here.
                if (((ComponentActivity) lifecycleOwner).getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) < 0) {
                    i = 0;
                }
                if (i != 0) {
                    f(lifecycleOwner);
                }
            }
        }
    }

    /**
     * Creates a camera for the owner and adapter and registers it; checkState fails if b already
     * holds the same key. An adapter with no use cases gets r() called on the new camera. An owner
     * that is already DESTROYED gets the camera back unregistered, so no observer is attached to a
     * lifecycle in its final state.
     */
    public final LifecycleCamera b(ChatCaptureActivity lifecycleOwner, CameraAdapter cameraUseCaseAdapter) {
        synchronized (this.a) {
            a_2 lifecycleCameraKey = new a_2(System.identityHashCode(lifecycleOwner), cameraUseCaseAdapter.cameraIdentity);
            Logger.checkState("LifecycleCamera already exists for the given LifecycleOwner and set of cameras", ((LifecycleCamera) this.b.get(lifecycleCameraKey)) == null);
            LifecycleCamera lifecycleCamera = new LifecycleCamera(lifecycleOwner, cameraUseCaseAdapter);
            if (((ArrayList) cameraUseCaseAdapter.getUseCases()).isEmpty()) {
                lifecycleCamera.r();
            }
            if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                return lifecycleCamera;
            }
            e(lifecycleCamera);
            return lifecycleCamera;
        }
    }

    /**
     * Linear search of c's observers for one whose owner equals lifecycleOwner; returns null when
     * the owner has none.
     */
    public final LifecycleCameraRepository$LifecycleCameraRepositoryObserver c(LifecycleOwner lifecycleOwner) {
        synchronized (this.a) {
            for (LifecycleCameraRepository$LifecycleCameraRepositoryObserver lifecycleCameraRepositoryObserver : (Set<LifecycleCameraRepository$LifecycleCameraRepositoryObserver>) this.c.keySet()) {
                if (lifecycleOwner.equals(lifecycleCameraRepositoryObserver.b)) {
                    return lifecycleCameraRepositoryObserver;
                }
            }
            return null;
        }
    }

    /**
     * True when the owner has an observer and at least one of its cameras has a non-empty q(); an
     * unregistered owner yields false.
     */
    public final boolean d(LifecycleOwner lifecycleOwner) {
        synchronized (this.a) {
            LifecycleCameraRepository$LifecycleCameraRepositoryObserver observer = c(lifecycleOwner);
            if (observer == null) {
                return false;
            }
            Iterator it = ((Set) this.c.get(observer)).iterator();
            while (it.hasNext()) {
                LifecycleCamera lifecycleCamera = (LifecycleCamera) this.b.get((a_2) it.next());
                if (!lifecycleCamera.q().isEmpty()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Adds the camera under its key to b and to its owner's key set, creating the set and the
     * observer on first use. addObserver can deliver lifecycle events at once, so the observer is
     * attached last, after c already holds its entry.
     */
    public final void e(LifecycleCamera lifecycleCamera) {
        synchronized (this.a) {
            LifecycleOwner lifecycleOwner = lifecycleCamera.j();
            a_2 lifecycleCameraKey = new a_2(System.identityHashCode(lifecycleOwner), lifecycleCamera.c.cameraIdentity);
            LifecycleCameraRepository$LifecycleCameraRepositoryObserver observer = c(lifecycleOwner);
            // The fresh set is used only for an owner without an observer; otherwise the existing
            // set in c is changed in place.
            Set hashSet = new HashSet();
            if (observer != null) {
                hashSet = (Set) this.c.get(observer);
            }
            hashSet.add(lifecycleCameraKey);
            this.b.put(lifecycleCameraKey, lifecycleCamera);
            if (observer == null) {
                LifecycleCameraRepository$LifecycleCameraRepositoryObserver lifecycleCameraRepositoryObserver = new LifecycleCameraRepository$LifecycleCameraRepositoryObserver(lifecycleOwner, this);
                this.c.put(lifecycleCameraRepositoryObserver, hashSet);
                ((ComponentActivity) lifecycleOwner).getLifecycle().addObserver(lifecycleCameraRepositoryObserver);
            }
        }
    }

    /**
     * Activates the owner only if d() finds cameras with use cases. Example: with d holding [A],
     * f(B) outside mode 2 calls h(A), leaves [B, A] and then calls l(B). In mode 2 a later owner
     * is not pushed and the top is left alone, but l still runs.
     */
    public final void f(LifecycleOwner lifecycleOwner) {
        synchronized (this.a) {
            if (d(lifecycleOwner)) {
                if (this.d.isEmpty()) {
                    this.d.push(lifecycleOwner);
                } else {
                    SessionState sessionState = this.e;
                    if (sessionState == null || sessionState.getCameraMode() != 2) {
                        LifecycleOwner observer = (LifecycleOwner) this.d.peek();
                        if (!lifecycleOwner.equals(observer)) {
                            h(observer);
                            // Removing before pushing keeps an owner that was lower in the stack
                            // from appearing twice.
                            this.d.remove(lifecycleOwner);
                            this.d.push(lifecycleOwner);
                        }
                    }
                }
                l(lifecycleOwner);
            }
        }
    }

    /**
     * Drops the owner from the stack wherever it sits, calls h on its cameras, then runs l on the
     * new top. Example: [B, A] with g(B) leaves [A] and calls l(A); g(A) on [B, A] leaves B on top
     * and calls l(B).
     */
    public final void g(LifecycleOwner lifecycleOwner) {
        synchronized (this.a) {
            this.d.remove(lifecycleOwner);
            h(lifecycleOwner);
            if (!this.d.isEmpty()) {
                l((LifecycleOwner) this.d.peek());
            }
        }
    }

    /**
     * Calls r() on every camera of the owner; an unregistered owner is ignored.
     */
    public final void h(LifecycleOwner lifecycleOwner) {
        synchronized (this.a) {
            LifecycleCameraRepository$LifecycleCameraRepositoryObserver observer = c(lifecycleOwner);
            if (observer == null) {
                return;
            }
            Iterator it = ((Set) this.c.get(observer)).iterator();
            while (it.hasNext()) {
                LifecycleCamera lifecycleCamera = (LifecycleCamera) this.b.get((a_2) it.next());
                // getClass() throws NullPointerException if a key in the set has no camera in b.
                lifecycleCamera.getClass();
                lifecycleCamera.r();
            }
        }
    }

    /**
     * A null keySet means every key in b. Each key that still has a camera gets s() and then g on
     * its owner. Cameras stay in b and c afterwards.
     */
    public final void i(HashSet keySet) {
        synchronized (this.a) {
            Iterator it = (keySet == null ? this.b.keySet() : keySet).iterator();
            while (it.hasNext()) {
                a_2 lifecycleCameraKey = (a_2) it.next();
                LifecycleCamera lifecycleCamera = (LifecycleCamera) this.b.get(lifecycleCameraKey);
                if (lifecycleCamera != null) {
                    lifecycleCamera.s();
                    g(lifecycleCamera.j());
                }
            }
        }
    }

    /**
     * Removes one camera's key from b and from its owner's set; a set left empty makes k tear down
     * that owner.
     */
    public final void j(LifecycleCamera lifecycleCamera) {
        synchronized (this.a) {
            LifecycleOwner lifecycleOwner = lifecycleCamera.j();
            a_2 lifecycleCameraKey = new a_2(System.identityHashCode(lifecycleOwner), lifecycleCamera.c.cameraIdentity);
            this.b.remove(lifecycleCameraKey);
            HashSet hashSet = new HashSet();
            for (LifecycleCameraRepository$LifecycleCameraRepositoryObserver lifecycleCameraRepositoryObserver : (Set<LifecycleCameraRepository$LifecycleCameraRepositoryObserver>) this.c.keySet()) {
                if (lifecycleOwner.equals(lifecycleCameraRepositoryObserver.b)) {
                    Set set = (Set) this.c.get(lifecycleCameraRepositoryObserver);
                    set.remove(lifecycleCameraKey);
                    if (set.isEmpty()) {
                        hashSet.add(lifecycleCameraRepositoryObserver.b);
                    }
                }
            }
            // Owners are gathered first and k runs after the loop, because k removes entries from
            // c, which would throw ConcurrentModificationException during iteration over c's key
            // set.
            Iterator it = hashSet.iterator();
            while (it.hasNext()) {
                k((LifecycleOwner) it.next());
            }
        }
    }

    /**
     * g runs first, so the owner leaves the stack and the next owner is reactivated. Then all of
     * its keys leave b and its observer leaves c and the lifecycle.
     */
    public final void k(LifecycleOwner lifecycleOwner) {
        synchronized (this.a) {
            LifecycleCameraRepository$LifecycleCameraRepositoryObserver observer = c(lifecycleOwner);
            if (observer == null) {
                return;
            }
            g(lifecycleOwner);
            Iterator it = ((Set) this.c.get(observer)).iterator();
            while (it.hasNext()) {
                this.b.remove((a_2) it.next());
            }
            this.c.remove(observer);
            ((ComponentActivity) observer.b).getLifecycle().removeObserver(observer);
        }
    }

    /**
     * Calls t() on each camera of the owner whose q() is non-empty; the owner must be registered,
     * because the loop walks the set c holds for its observer.
     */
    public final void l(LifecycleOwner lifecycleOwner) {
        synchronized (this.a) {
            LifecycleCameraRepository$LifecycleCameraRepositoryObserver observer = c(lifecycleOwner);
            for (a_2 lifecycleCameraKey : (Set<a_2>) this.c.get(observer)) {
                LifecycleCamera lifecycleCamera = (LifecycleCamera) this.b.get(lifecycleCameraKey);
                lifecycleCamera.getClass();
                if (!lifecycleCamera.q().isEmpty()) {
                    lifecycleCamera.t();
                }
            }
        }
    }
}
