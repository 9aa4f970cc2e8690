// Stand-in for the observer that ComponentActivity.addObserverForBackInvoker registers (a private
// lambda in androidx.activity 1.9.0, so no served class to point at). Only the members the code calls.
package androidx.activity;

import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class g_2 implements LifecycleEventObserver {
    public final OnBackPressedDispatcher a;
    public final ComponentActivity b;

    public g_2(OnBackPressedDispatcher dispatcher, ComponentActivity activity) {
        this.a = dispatcher;
        this.b = activity;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // On create the dispatcher takes the activity's platform back-invoked dispatcher (API 33+).
        if (event == Lifecycle.Event.ON_CREATE && Build.VERSION.SDK_INT >= 33) {
            a.setOnBackInvokedDispatcher(b.getOnBackInvokedDispatcher());
        }
    }
}
