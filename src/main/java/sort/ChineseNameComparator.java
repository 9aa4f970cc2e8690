package sort;

import app.chat.ChatUtils;

import java.text.Collator;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * Orders contacts by display name in the collator's order (kind 1 is the only one used).
 */
public final class ChineseNameComparator implements Comparator<JSONObject> {
    public final int kind;
    public final Collator collator;

    public ChineseNameComparator(int kind, Collator collator) {
        this.kind = kind;
        this.collator = collator;
    }

    @Override
    public final int compare(JSONObject first, JSONObject second) {
        return collator.compare(ChatUtils.getDisplayName(first), ChatUtils.getDisplayName(second));
    }
}
