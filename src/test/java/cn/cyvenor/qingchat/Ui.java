package cn.cyvenor.qingchat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Finds views by text or content description in every window, clicks them, and waits. */
final class Ui {
    private Ui() {}

    @SuppressWarnings("unchecked")
    static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }

    static List<View> shown() {
        List<View> out = new ArrayList<>();
        for (View root : windows()) collect(root, out);
        return out;
    }

    static String label(View v) {
        CharSequence d = v.getContentDescription();
        if (d != null && d.length() > 0) return d.toString();
        return v instanceof TextView t ? t.getText().toString() : "";
    }

    /** The last shown view whose text or description is exactly the label (the top window's). */
    static View find(String text) {
        View found = null;
        for (View v : shown()) if (label(v).equals(text) || (v instanceof TextView t && t.getText().toString().equals(text))) found = v;
        return found;
    }

    static boolean showsText(String part) {
        for (View v : shown()) if (v instanceof TextView t && t.getText().toString().contains(part)) return true;
        return false;
    }

    static String texts() {
        StringBuilder out = new StringBuilder();
        for (View v : shown()) if (v instanceof TextView t && t.getText().length() > 0) out.append(t.getText()).append('\n');
        return out.toString();
    }

    static void click(String text) {
        // A page that loads shows its views a little later, the more so on a busy machine.
        if (find(text) == null) waitFor("a view \"" + text + "\"", () -> find(text) != null);
        View v = find(text);
        // A label inside a tappable row: the tap lands on the row.
        while (!v.isClickable() && v.getParent() instanceof View parent) v = parent;
        v.performClick();
        idle();
    }

    /** Taps the link span that covers the given text, as a tap on it would. */
    static void clickLink(String text) {
        for (View v : shown())
            if (v instanceof TextView t && t.getText() instanceof android.text.Spanned spanned && t.getText().toString().contains(text)) {
                int at = t.getText().toString().indexOf(text);
                spanned.getSpans(at, at + 1, android.text.style.ClickableSpan.class)[0].onClick(t);
                idle();
                return;
            }
        throw new AssertionError("no link \"" + text + "\" in:\n" + texts());
    }

    /** The input with this hint, or null while none shows. */
    static EditText field(String hint) {
        for (View v : shown()) if (v instanceof EditText e && hint.equals(String.valueOf(e.getHint()))) return e;
        return null;
    }

    static void type(String hint, String value) {
        EditText e = field(hint);
        if (e == null) throw new AssertionError("no field \"" + hint + "\" in:\n" + texts());
        e.setText(value);
        idle();
    }

    /** The error the input with this hint shows. */
    static String error(String hint) {
        EditText e = field(hint);
        if (e == null) throw new AssertionError("no field \"" + hint + "\" in:\n" + texts());
        return String.valueOf(e.getError());
    }

    /** Taps the row of a list (an AdapterView, such as a dialog's choices) that shows the text; the tap's work waits for the next idle. */
    static void tapRow(String text) {
        View v = find(text);
        if (v == null) throw new AssertionError("no row \"" + text + "\" in:\n" + texts());
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int at = list.getPositionForView(v);
        list.performItemClick(v, at, list.getItemIdAtPosition(at));
    }

    static void clickRow(String text) {
        tapRow(text);
        idle();
    }

    /**
     * Android's HttpURLConnection takes PATCH; the desktop JDK's, which runs under Robolectric,
     * refuses it. The host is given Android's behaviour here (TRACE, which the app never sends,
     * makes room for it).
     */
    static void allowPatch() {
        try {
            java.lang.reflect.Field field = java.net.HttpURLConnection.class.getDeclaredField("methods");
            field.setAccessible(true);
            String[] methods = (String[]) field.get(null);
            List<String> names = java.util.Arrays.asList(methods);
            if (!names.contains("PATCH")) methods[names.indexOf("TRACE")] = "PATCH";
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (requests answer on background threads). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; screen:\n" + texts());
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void waitForText(String part) {
        waitFor(part, () -> showsText(part));
    }
}
