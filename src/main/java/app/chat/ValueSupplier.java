/*
 * Returns the string given at construction on every get call; both kind branches return the same
 * value.
 */
package app.chat;

import cn.cyvenor.qingchat.QingScanActivity;

import java.util.function.Supplier;

// Supplies a fixed string.
public final class ValueSupplier implements Supplier {
    public final int kind; public final String value;
    public ValueSupplier(String value, int kind) { this.kind = kind; this.value = value; }
    @Override public Object get() { switch (kind) { case 0: { return value; } default: return value; } }
}
