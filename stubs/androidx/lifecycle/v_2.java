// Stand-in for MediatorLiveData.Source (package-private in androidx.lifecycle, and MediatorLiveData
// is not on the class path). Only the members the code calls.
package androidx.lifecycle;

public final class v_2 implements Observer {
    /** The source live data. */
    public final LiveData a;
    /** The observer the source's values go to. */
    public final Object b;

    public v_2(LiveData source, Object observer) {
        this.a = source;
        this.b = observer;
    }

    @Override
    public void onChanged(Object value) {
        if (b instanceof Observer) {
            ((Observer) b).onChanged(value);
        }
    }
}
