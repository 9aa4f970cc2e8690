// Stand-in for the bundled SafeIterableMap.Entry (camera-core internal): CameraX is not served by
// any registry. Only the members the code calls.
package maps;

public final class MapNode {
    public final Object key;
    public final Object value;
    public MapNode next;
    public MapNode previous;

    public MapNode(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
