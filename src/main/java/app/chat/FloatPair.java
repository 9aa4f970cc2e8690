/*
 * Immutable pair of floats with value equality, a matching hash and a labelled text form.
 */
package app.chat;

public final class FloatPair {

    public final float first;

    public final float second;

    public FloatPair(float first, float second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof FloatPair) {
            FloatPair pair = (FloatPair) obj;
            // Float.compare counts NaN as equal to NaN and tells 0.0 apart from -0.0. That matches
            // Float.hashCode, so equal pairs hash alike.
            return Float.compare(first, pair.first) == 0 && Float.compare(second, pair.second) == 0;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Computed as 31·hash(first) + hash(second), so swapped pairs such as (1,2) and (2,1)
        // usually hash differently.
        return Float.hashCode(second) + Float.hashCode(first) * 31;
    }

    @Override
    public final String toString() {
        String[] names;
        Float secondValue = second;
        Object[] objs = {Float.valueOf(first), secondValue};
        int index = 0;
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            // The labels are a and b, so the text reads like FloatPair[a=1.0, b=2.0].
            names = "a;b".split(";");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(FloatPair.class.getSimpleName());
        sb.append("[");
        while (index < names.length) {
            sb.append(names[index]);
            sb.append("=");
            sb.append(objs[index]);
            if (index != names.length - 1) {
                sb.append(", ");
            }
            index++;
        }
        sb.append("]");
        return sb.toString();
    }
}
