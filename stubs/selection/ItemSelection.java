// Stand-in for the selection that CaptureDispatcher kind 7 copies (bundled camera internal): not
// served by any registry. Only the members the code calls.
package selection;

import java.util.Collection;
import java.util.HashSet;

public final class ItemSelection {
    public final Collection items = new HashSet();
}
