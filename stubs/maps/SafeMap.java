// Stand-in for the bundled SafeIterableMap (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package maps;

public class SafeMap {
    public MapNode start;
    public MapNode end;
    public int size;

    public MapNode get(Object key) {
        for (MapNode node = start; node != null; node = node.next) {
            if (node.key.equals(key)) {
                return node;
            }
        }
        return null;
    }
}
