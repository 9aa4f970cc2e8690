/*
 * Immutable holder for four TextViews of a list row, with field-wise equality, a matching hash and
 * a labelled text form.
 */
package app.chat;

import android.widget.TextView;

import java.util.Objects;

public final class QuadTextHolder {

    public final TextView titleView;

    public final TextView subtitleView;

    public final TextView timeView;

    public final TextView statusView;

    public QuadTextHolder(TextView titleView,
                          TextView subtitleView, TextView timeView,
                          TextView statusView) {
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.timeView = timeView;
        this.statusView = statusView;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof QuadTextHolder) {
            QuadTextHolder holder = (QuadTextHolder) obj;
            // Objects.equals makes null fields compare equal to null. Each view pair is compared
            // with the views' own equals.
            if (Objects.equals(titleView, holder.titleView)
                    && Objects.equals(subtitleView, holder.subtitleView)
                    && Objects.equals(timeView, holder.timeView)
                    && Objects.equals(statusView, holder.statusView)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Expands to ((h(title)·31 + h(subtitle))·31 + h(time))·31 + h(status). Objects.hashCode
        // maps null to 0, so an all-null holder hashes to 0.
        return Objects.hashCode(statusView)
                + (Objects.hashCode(timeView)
                + (Objects.hashCode(subtitleView)
                + Objects.hashCode(titleView) * 31)
                * 31)
                * 31;
    }

    @Override
    public final String toString() {
        String[] strArr;
        Object[] objArr = new Object[4];
        objArr[0] = titleView;
        objArr[1] = subtitleView;
        objArr[2] = timeView;
        objArr[3] = statusView;
        if ("a;b;c;d".length() == 0) {
            strArr = new String[0];
        } else {
            // The fields are labelled a to d in order, so the text reads like QuadTextHolder[a=…,
            // b=…, c=…, d=…].
            strArr = "a;b;c;d".split(";");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(QuadTextHolder.class.getSimpleName());
        sb.append("[");
        for (int i2 = 0; i2 < strArr.length; i2++) {
            sb.append(strArr[i2]);
            sb.append("=");
            sb.append(objArr[i2]);
            if (i2 != strArr.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
