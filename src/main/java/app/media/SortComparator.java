/*
 * Compares two objects with one of seven orderings, chosen by sortKey at construction, and casts
 * both arguments to the type that ordering expects. Keys 1 to 4 read JSON fields through opt
 * getters, so a missing field counts as 0, and the object with the larger value sorts first.
 */
package app.media;

import android.util.Size;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.Comparator;

import org.json.JSONObject;

public final class SortComparator implements Comparator {
    public final int sortKey;

    public SortComparator(int i) {
        this.sortKey = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.sortKey) {
            case 0:
                SortableItem sortableItem = (SortableItem) obj;
                SortableItem sortableItem2 = (SortableItem) obj2;
                return sortableItem.value.compareTo(sortableItem2.value);
            case 1:
                JSONObject jSONObject = (JSONObject) obj;
                JSONObject jSONObject2 = (JSONObject) obj2;
                // The arguments are swapped, so an object with pinned=1 sorts before one with
                // pinned=0.
                return Integer.compare(jSONObject2.optInt("pinned"), jSONObject.optInt("pinned"));
            case 2:
                return Long.compare(((JSONObject) obj2).optLong("updated_at"), ((JSONObject) obj).optLong("updated_at"));
            case 3:
                return Long.compare(((JSONObject) obj2).optLong("updated_at"), ((JSONObject) obj).optLong("updated_at"));
            case 4:
                return Long.compare(((JSONObject) obj2).optLong("closedAt"), ((JSONObject) obj).optLong("closedAt"));
            case 5:
                Size size = (Size) obj;
                Size size2 = (Size) obj2;
                // The areas are multiplied as long so that large sizes cannot overflow int. For
                // 640x480 against 1920x1080 this gives 307200 - 2073600, and signum returns -1.
                return Long.signum(((long) size.getWidth() * size.getHeight()) - ((long) size2.getWidth() * size2.getHeight()));
            default:
                byte[] bArr = (byte[]) obj;
                byte[] bArr2 = (byte[]) obj2;
                // Any key other than 0 to 5 lands here. Shorter arrays sort first; for equal
                // lengths, the first differing byte decides as a signed value, so (byte)0x80,
                // which is -128, sorts before 0x01.
                if (bArr.length != bArr2.length) {
                    return bArr.length - bArr2.length;
                }
                for (int i2 = 0; i2 < bArr.length; i2++) {
                    byte b = bArr[i2];
                    byte b2 = bArr2[i2];
                    if (b != b2) {
                        return b - b2;
                    }
                }
                return 0;
        }
    }
}
