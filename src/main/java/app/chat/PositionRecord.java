/*
 * Value holder for a key, a flag, a count, latitude, longitude, accuracy, a timestamp and an extra
 * JSONObject, all in final fields. equals and hashCode both combine all eight fields. toString
 * labels the fields with letters instead of their names.
 */
package app.chat;

import java.util.Objects;

import org.json.JSONObject;

public final class PositionRecord {
    public final String key;
    public final boolean flag;
    public final int count;
    public final double latitude;
    public final double longitude;
    public final double accuracy;
    public final long timestamp;
    public final JSONObject extra;

    public PositionRecord(String key, boolean flag, int count, double latitude, double longitude, double accuracy, long timestamp, JSONObject extra) {
        this.key = key;
        this.flag = flag;
        this.count = count;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.timestamp = timestamp;
        this.extra = extra;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also returns false for null.
        if (!(obj instanceof PositionRecord)) {
            return false;
        }
        PositionRecord other = (PositionRecord) obj;
        // Primitive fields are compared first. key and extra go through Objects.equals, which
        // treats two nulls as equal.
        return this.flag == other.flag &&
            this.count == other.count &&
            this.timestamp == other.timestamp &&
            this.latitude == other.latitude &&
            this.longitude == other.longitude &&
            this.accuracy == other.accuracy &&
            Objects.equals(this.key, other.key) &&
            Objects.equals(this.extra, other.extra);
    }

    @Override
    public int hashCode() {
        int result = Boolean.hashCode(this.flag);
        result = result * 31 + this.count;
        // Example: flag true (Boolean hash 1231) and count 2 give 1231*31+2 = 38163. That becomes
        // (Long.hashCode(timestamp) + 38163*31)*31 before the doubles are mixed in.
        result = (Long.hashCode(this.timestamp) + result * 31) * 31;
        // the doubles are mixed in by ChatUtils.mixHash
        result = ChatUtils.mixHash(ChatUtils.mixHash(ChatUtils.mixHash(result, 31, this.latitude), 31, this.longitude), 31, this.accuracy);
        // Objects.hashCode gives 0 for a null key or a null extra.
        result = (Objects.hashCode(this.key) + result) * 31;
        return Objects.hashCode(this.extra) + result;
    }

    @Override
    public String toString() {
        Boolean boolObj = this.flag;
        Integer countObj = this.count;
        // The eight labels pair by index with the eight args, giving output such as
        // "PositionRecord[a=k, b=true, c=2, …, h=null]".
        String fieldNames = "a;b;c;d;e;f;g;h";
        Double latObj = this.latitude;
        Double lonObj = this.longitude;
        Double accObj = this.accuracy;
        Long tsObj = this.timestamp;
        Object[] args = new Object[]{this.key, boolObj, countObj, latObj, lonObj, accObj, tsObj, this.extra};
        // An empty label string yields no fields, which prints just "PositionRecord[]".
        String[] names = fieldNames.length() == 0 ? new String[0] : fieldNames.split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(PositionRecord.class.getSimpleName());
        sb.append("[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]);
            sb.append("=");
            sb.append(args[i]);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
