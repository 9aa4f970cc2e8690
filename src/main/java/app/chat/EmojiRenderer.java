/*
 * Replaces emoji sequences in text with inline bitmap spans drawn from bundled SVG assets.
 * loadCatalog reads emoji.json once into a shared list and a lookup map whose keys have U+FE0F
 * removed. replaceEmojiSpans splits text at character-cluster boundaries and looks each cluster up
 * in that map. Each match is drawn by renderEmoji, which rasterises a small SVG subset into a
 * 96x96 bitmap and caches it by asset name. insertLimited puts text at the selection, caps the
 * total length at 4000 chars and keeps both selection ends off the low half of a surrogate pair.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.icu.text.BreakIterator;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.util.LruCache;
import android.util.Xml;
import android.widget.EditText;
import android.widget.TextView;


import androidx.core.graphics.PathParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

public abstract class EmojiRenderer {
    /**
     * Null until loadCatalog succeeds, then an unmodifiable list that is returned on every later
     * call.
     */
    public static List<AssetItem> emojis;
    /**
     * Keys have U+FE0F stripped so text with or without the variation selector finds the same
     * entry. A duplicate value overwrites the earlier entry.
     */
    public static final HashMap<String, AssetItem> emojiByText = new HashMap<>();
    /**
     * Android LruCache counts entries by default, so at most 96 rendered bitmaps are kept.
     */
    public static final LruCache<String, Bitmap> bitmapCache = new LruCache<>(96);

    public static void replaceEmojiSpans(Context c, Spannable out, float textSize) {
        loadCatalog(c);
        // Old spans are removed first so repeated calls on the same text do not stack images.
        CenteredImageSpan[] old = out.getSpans(0, out.length(), CenteredImageSpan.class);
        for (CenteredImageSpan s : old) out.removeSpan(s);
        BreakIterator it = BreakIterator.getCharacterInstance(Locale.ROOT);
        it.setText(out.toString());
        // Walks consecutive boundary pairs, so each cluster (such as a multi-codepoint emoji) is
        // looked up whole. The loop stops when next() returns -1.
        for (int start = it.first(), end = it.next(); end != -1; start = end, end = it.next()) {
            // Stripped the same way as the catalog keys so the lookup matches.
            String key = out.subSequence(start, end).toString().replace("\uFE0F", "");
            AssetItem emoji = emojiByText.get(key);
            if (emoji == null) continue;
            Bitmap bitmap = renderEmoji(c, emoji);
            // The span is a square of 1.2 times the text size. For example, textSize 40 gives 48
            // px.
            int pixels = Math.round(textSize * 1.2f);
            CenteredImageSpan span = new CenteredImageSpan(c, bitmap, DynamicDrawableSpan.ALIGN_BASELINE);
            span.getDrawable().setBounds(0, 0, pixels, pixels);
            out.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    // Moves an index that falls inside a surrogate pair back to the pair's start.
    public static int adjustSurrogateIndex(Editable s, int i) {
        // Example: in "a😀" (length 3), i = 2 sits on the low surrogate after the high surrogate at
        // 1, so 1 is returned.
        if (i <= 0 || i >= s.length() || !Character.isLowSurrogate(s.charAt(i)) || !Character.isHighSurrogate(s.charAt(i - 1)))
            return i;
        return i - 1;
    }

    public static void applyEmojiSpans(TextView v) {
        // Copied into a SpannableString because the view's text may not accept spans. The rebuilt
        // text then replaces the view's text.
        SpannableString s = new SpannableString(v.getText());
        replaceEmojiSpans(v.getContext(), s, v.getTextSize());
        v.setText(s);
    }

    public static int parseFillColor(String fill) {
        if (fill.equals("none")) return Color.TRANSPARENT;
        // Expands shorthand colors, for example "#abc" becomes "#aabbcc", before parseColor.
        if (fill.length() == 4)
            fill = "#" + fill.charAt(1) + fill.charAt(1) + fill.charAt(2) + fill.charAt(2) + fill.charAt(3) + fill.charAt(3);
        return Color.parseColor(fill);
    }

    /**
     * Synchronized so concurrent first calls load the asset once. On failure emojis stays null, so
     * a later call tries again.
     */
    public static synchronized List<AssetItem> loadCatalog(Context c) {
        if (emojis != null) return emojis;
        try (InputStream in = c.getAssets().open("emoji.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The whole asset is buffered before decoding so multibyte UTF-8 characters are never
            // split at a 4096-byte boundary.
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            JSONArray arr = new JSONArray(out.toString("UTF-8"));
            ArrayList<AssetItem> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                AssetItem e = new AssetItem(arr.getJSONObject(i));
                list.add(e);
                emojiByText.put(e.value.replace("\uFE0F", ""), e);
            }
            emojis = Collections.unmodifiableList(list);
            return emojis;
        } catch (Exception e) {
            throw new IllegalStateException("Emoji catalog unavailable", e);
        }
    }

    public static synchronized Bitmap renderEmoji(Context c, AssetItem e) {
        Bitmap cached = bitmapCache.get(e.asset);
        if (cached != null) return cached;
        try (InputStream in = c.getAssets().open("emoji/" + e.asset + ".svg")) {
            // Drawing units are scaled by 96/36, so coordinate 36 lands on pixel 96, the bitmap's
            // edge.
            Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            float scale = 96f / 36f;
            canvas.scale(scale, scale);
            XmlPullParser p = Xml.newPullParser();
            p.setInput(in, "UTF-8");
            // Stacks of inherited fill and opacity start at black and 1. svg and g elements push
            // onto them, and their end tags pop.
            ArrayDeque<Integer> colors = new ArrayDeque<>();
            colors.push(Color.BLACK);
            ArrayDeque<Float> opacities = new ArrayDeque<>();
            opacities.push(1f);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    String name = p.getName();
                    String fillAttr = p.getAttributeValue(null, "fill");
                    // A shape or group with no fill attribute takes the fill of its nearest svg or
                    // g ancestor.
                    int color = fillAttr == null ? colors.peek() : parseFillColor(fillAttr);
                    // Opacity multiplies down the tree. For example, a group at 0.5 holding a
                    // shape at 0.8 draws at 0.4.
                    float opacity = opacities.peek()
                            * (p.getAttributeValue(null, "opacity") == null ? 1f : Float.parseFloat(p.getAttributeValue(null, "opacity")));
                    // Containers are never drawn; they only set what their children inherit.
                    if (name.equals("svg") || name.equals("g")) {
                        colors.push(color);
                        opacities.push(opacity);
                    } else {
                        Path path;
                        if (name.equals("path")) {
                            String d = p.getAttributeValue(null, "d");
                            path = new Path();
                            PathParser.PathDataNode[] commands = PathParser.createNodesFromPathData(d);
                            try {
                                PathParser.nodesToPath(commands, path);
                            } catch (RuntimeException ex) {
                                throw new RuntimeException("Error in parsing ".concat(d), ex);
                            }
                        } else if (name.equals("ellipse") || name.equals("circle")) {
                            String cxText = p.getAttributeValue(null, "cx");
                            float cx = cxText == null ? 0f : Float.parseFloat(cxText);
                            String cyText = p.getAttributeValue(null, "cy");
                            float cy = cyText == null ? 0f : Float.parseFloat(cyText);
                            // A circle uses r for both radii, so the oval below is a circle of
                            // diameter 2r.
                            String rxText = p.getAttributeValue(null, name.equals("circle") ? "r" : "rx");
                            float rx = rxText == null ? 0f : Float.parseFloat(rxText);
                            String ryText = name.equals("circle") ? rxText : p.getAttributeValue(null, "ry");
                            float ry = ryText == null ? 0f : Float.parseFloat(ryText);
                            path = new Path();
                            path.addOval(cx - rx, cy - ry, cx + rx, cy + ry, Path.Direction.CW);
                        } else {
                            throw new IllegalStateException("Unsupported emoji shape " + name);
                        }
                        if ("evenodd".equals(p.getAttributeValue(null, "fill-rule")))
                            path.setFillType(Path.FillType.EVEN_ODD);
                        String rotate = p.getAttributeValue(null, "transform");
                        if (rotate != null) {
                            // Only rotate(angle cx cy) is accepted. The substring drops "rotate("
                            // and ")", and the rest splits on spaces or commas. For example,
                            // "rotate(-45 18 18)" turns the path -45 degrees about (18, 18).
                            if (!rotate.startsWith("rotate(")) throw new IllegalStateException(rotate);
                            String[] values = rotate.substring(7, rotate.length() - 1).trim().split("[ ,]+");
                            Matrix matrix = new Matrix();
                            matrix.setRotate(Float.parseFloat(values[0]), Float.parseFloat(values[1]), Float.parseFloat(values[2]));
                            path.transform(matrix);
                        }
                        paint.setColor(color);
                        // Final alpha is the fill's alpha times the inherited opacity. For
                        // example, 255 at 0.4 gives 102.
                        paint.setAlpha(Math.round(Color.alpha(color) * opacity));
                        canvas.drawPath(path, paint);
                    }
                } else if (ev == XmlPullParser.END_TAG && (p.getName().equals("g") || p.getName().equals("svg"))) {
                    colors.pop();
                    opacities.pop();
                }
            }
            // Only a fully drawn bitmap is cached, so a failed render is retried on the next call.
            bitmapCache.put(e.asset, bitmap);
            return bitmap;
        } catch (Exception ex) {
            // Any parse, shape or asset failure surfaces as IllegalStateException naming the
            // asset.
            throw new IllegalStateException("Cannot render emoji " + e.asset, ex);
        }
    }

    public static boolean insertLimited(EditText e, String value) {
        Editable s = e.getText();
        // Selection getters return -1 when there is no selection, so they are clamped to 0 first.
        int a = adjustSurrogateIndex(s, Math.max(0, e.getSelectionStart()));
        int b = adjustSurrogateIndex(s, Math.max(0, e.getSelectionEnd()));
        // Orders the ends so a backward selection keeps end from falling before start.
        int start = Math.min(a, b);
        int end = Math.max(a, b);
        // The resulting length is the current length minus the replaced span plus the insert. For
        // example, 3990 - 5 + 20 = 4005 exceeds 4000, so nothing changes and false is returned.
        if (s.length() - (end - start) + value.length() > 4000) return false;
        s.replace(start, end, value);
        // The cursor lands just after the inserted text.
        e.setSelection(start + value.length());
        return true;
    }
}
