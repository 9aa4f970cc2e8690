/*
 * Holds a conversation identity made of kind, id, group flag, index and an optional extra string.
 * hashCode mixes the same fields that equals compares, and toString labels them a through e.
 */
package app.chat;

import java.util.Objects;

/**
 * 由五个字段组成的不可变值对象，按全部字段判断相等。
 */
public final class ConversationKey {
  public final String kind;

  public final String id;

  public final String extra;

  public final int index;

  public final boolean group;

  public ConversationKey(String kind, String id, boolean group, int index, String extra) {
    this.kind = kind;
    this.id = id;
    this.extra = extra;
    this.index = index;
    this.group = group;
  }

  @Override
  public final boolean equals(Object other) {
    if (other instanceof ConversationKey) {
      ConversationKey key = (ConversationKey) other;
      // extra goes through Objects.equals so it may be null, while kind and id are dereferenced
      // directly and must be non-null.
      if (group == key.group && index == key.index && kind.equals(key.kind) && id.equals(key.id) && Objects.equals(extra, key.extra))
        return true;
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Uses a 31-multiplier fold in the order group, index, kind, id, extra; a null extra
    // contributes 0 through Objects.hashCode.
    int hash = (Boolean.hashCode(group) * 31 + index) * 31;
    hash = (kind.hashCode() + hash) * 31;
    hash = (id.hashCode() + hash) * 31;
    return Objects.hashCode(extra) + hash;
  }

  @Override
  public final String toString() {
    Object[] values = { kind, id, extra, index, group };
    // Names a to e line up by position with values, e.g. ConversationKey[a=direct, b=42, c=null,
    // d=0, e=false].
    String[] names = "a;b;c;d;e".length() == 0 ? new String[0] : "a;b;c;d;e".split(";");
    StringBuilder builder = new StringBuilder();
    builder.append(ConversationKey.class.getSimpleName());
    builder.append("[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]);
      builder.append("=");
      builder.append(values[i]);
      if (i != names.length - 1)
        builder.append(", ");
    }
    return builder.append("]").toString();
  }
}
