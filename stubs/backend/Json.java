// Stand-in for the app's backend server: the small JSON reader and writer it uses (JDK only).
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON into Map (ordered), List, String, Long, Double, Boolean or null, and writes those
 * back. Anything else is written as its string.
 */
public final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Throws IllegalArgumentException on malformed text. */
    public static Object parse(String text) {
        Json p = new Json(text);
        try {
            Object value = p.value();
            p.space();
            if (p.i == text.length()) return value;
        } catch (IndexOutOfBoundsException e) {
            // falls through to the error below
        }
        throw new IllegalArgumentException("bad JSON at " + p.i);
    }

    /** A map from alternating keys and values, e.g. obj("id", id, "name", name). */
    public static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int k = 0; k < keysAndValues.length; k += 2) map.put((String) keysAndValues[k], keysAndValues[k + 1]);
        return map;
    }

    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object v, StringBuilder out) {
        if (v == null || v instanceof Boolean || v instanceof Number) {
            out.append(v);
        } else if (v instanceof Map<?, ?> map) {
            out.append('{');
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (out.charAt(out.length() - 1) != '{') out.append(',');
                quote(String.valueOf(e.getKey()), out);
                out.append(':');
                write(e.getValue(), out);
            }
            out.append('}');
        } else if (v instanceof Iterable<?> list) {
            out.append('[');
            for (Object item : list) {
                if (out.charAt(out.length() - 1) != '[') out.append(',');
                write(item, out);
            }
            out.append(']');
        } else {
            quote(String.valueOf(v), out);
        }
    }

    private static void quote(String text, StringBuilder out) {
        out.append('"');
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c == '\n') out.append("\\n");
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        out.append('"');
    }

    private Object value() {
        space();
        char c = s.charAt(i);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        if (s.startsWith("true", i)) return word(4, Boolean.TRUE);
        if (s.startsWith("false", i)) return word(5, Boolean.FALSE);
        if (s.startsWith("null", i)) return word(4, null);
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String number = s.substring(start, i);
        if (number.isEmpty()) throw new IllegalArgumentException("bad JSON at " + i);
        return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
    }

    private Object word(int length, Object value) {
        i += length;
        return value;
    }

    private Map<String, Object> object() {
        Map<String, Object> map = new LinkedHashMap<>();
        i++;
        if (next('}')) return map;
        do {
            space();
            if (s.charAt(i) != '"') throw new IllegalArgumentException("bad JSON at " + i);
            String key = string();
            if (!next(':')) throw new IllegalArgumentException("bad JSON at " + i);
            map.put(key, value());
        } while (next(','));
        if (!next('}')) throw new IllegalArgumentException("bad JSON at " + i);
        return map;
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<>();
        i++;
        if (next(']')) return list;
        do list.add(value()); while (next(','));
        if (!next(']')) throw new IllegalArgumentException("bad JSON at " + i);
        return list;
    }

    private String string() {
        StringBuilder out = new StringBuilder();
        i++;
        for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = s.charAt(i++);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                }
                default -> out.append(e);
            }
        }
        return out.toString();
    }

    private boolean next(char c) {
        space();
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void space() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }
}
