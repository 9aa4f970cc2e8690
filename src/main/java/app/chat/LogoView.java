/*
 * Draws a fixed logo by scaling the canvas so a 152 by 98 design space fills the view at any size.
 * Two helpers fill an oval or a rounded rectangle with a vertical gradient through the shared
 * paint and clear the shader afterwards. Variant 4 draws stepped bars and stacked ovals on the
 * base; any other variant draws a tilted card, layered rounded rectangles and a circle marked with
 * a currency sign.
 */
package app.chat;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import cn.cyvenor.qingchat.NativeChatActivity;

// Logo drawn on a canvas in a 152x98 design space.
public final class LogoView extends View {
  public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final int v;
  public LogoView(NativeChatActivity c, int variant) { super(c); this.v = variant; setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }

  public void gBg(Canvas cv, float left, float top, float right, float bottom, int from, int to) {
    // The gradient spans only the shape's own top to bottom and clamps beyond it; clearing the
    // shader lets later solid fills use the paint color.
    LinearGradient g = new LinearGradient(0, top, 0, bottom, from, to, Shader.TileMode.CLAMP); p.setShader(g);
    cv.drawOval(left, top, right, bottom, p); p.setShader(null); }
  public void gRect(Canvas cv, float left, float top, float right, float bottom, int rad, int from, int to) {
    LinearGradient g = new LinearGradient(0, top, 0, bottom, from, to, Shader.TileMode.CLAMP); p.setShader(g);
    cv.drawRoundRect(left, top, right, bottom, rad, rad, p); p.setShader(null); }

  @Override public void onDraw(Canvas c) {
    c.save();
    // A 304x196 view scales by 2 on both axes; other aspect ratios stretch the drawing unevenly.
    c.scale(getWidth() / 152f, getHeight() / 98f);
    // base oval and its gradient ring
    gBg(c, 19, 61, 145, 87, -16226231, -16763348);
    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(0.8f); p.setShader(new LinearGradient(22, 84, 135, 62, new int[]{-1788083, -464467, 584629862}, null, Shader.TileMode.CLAMP));
    // Style goes back to FILL because the helpers fill with this same paint.
    c.drawOval(10, 57, 150, 88, p); p.setShader(null); p.setStyle(Paint.Style.FILL);

    if (v == 4) { // three stepped bars and a stack of ovals
      // Each bar sits 24 units further right and rises 13 units higher, with tops at 47, 34 and
      // 21, all ending at 74.
      for (int i = 0; i < 3; i++) { gRect(c, 52 + i * 24, 47 - i * 13, 72 + i * 24, 74, 2, -3604513, -15370163);
        gRect(c, 55 + i * 24, 49 - i * 13, 71 + i * 24, 52 - i * 13, 1, -1572880, -10961263); }
      // Ovals are drawn bottom first, each 4 units higher, so later ones overlap earlier ones.
      for (int i = 0; i < 3; i++) gBg(c, 25, 61 - i * 4, 49, 77 - i * 4, -6752, -5935584);
    } else {
      // The -9 degree rotation about (85,31) applies only to the back card and its mark; restore
      // ends it.
      c.save(); c.rotate(-9, 85, 31);
      gRect(c, 64, 15, 109, 47, 4, -3403, -2909378); gRect(c, 70, 21, 82, 27, 1, -1462976, -3897817); c.restore();
      gRect(c, 50, 31, 121, 74, 7, -11874683, -16753858); gRect(c, 53, 39, 117, 75, 6, -15229344, -16762579); gRect(c, 51, 51, 73, 65, 5, -12206978, -16552366);
      p.setColor(-1253733); c.drawCircle(64, 58, 2, p); gBg(c, 94, 52, 127, 84, -5982, -5806314);
      gBg(c, 98, 55, 124, 81, -1662919, -9854); p.setColor(-1); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(17); p.setTypeface(Typeface.DEFAULT_BOLD); c.drawText("\u00a5", 111, 75, p); }
    c.restore();
  }
}
