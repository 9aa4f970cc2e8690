package cn.cyvenor.qingchat;

import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ExploreTest extends AppTest {
    static String top() {
        List<View> w = Ui.windows(); List<View> out = new ArrayList<>();
        Ui.collect(w.get(w.size() - 1), out);
        StringBuilder s = new StringBuilder();
        for (View v : out) { String l = Ui.label(v); if (v instanceof TextView t && t.getText().length() > 0) s.append(t.getText().toString().replace("\n","⏎")).append(" | "); else if (!l.isEmpty()) s.append("[").append(l).append("] | "); }
        return s.toString();
    }
    void step(String label, Runnable r) {
        try { r.run(); Ui.idle(); } catch (Throwable t) { System.out.println("!! " + label + ": " + t); t.printStackTrace(System.out); }
        System.out.println("=== after " + label + ": " + top());
    }
    void pause(long ms) { long end = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < end) { Ui.idle(); try { Thread.sleep(20); } catch (Exception e) {} } }
    void back() { android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog(); if (d != null) d.dismiss(); Ui.idle(); }
    static void choose(String text) {
        View v = Ui.find(text);
        if (v == null) throw new AssertionError("no item " + text);
        while (!(v.getParent() instanceof android.widget.ListView)) v = (View) v.getParent();
        android.widget.ListView list = (android.widget.ListView) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        Ui.idle();
    }
    @org.junit.Before public void keys() { keystore.AndroidKeyStore.install(); }
    @Test public void explore() throws Exception {
        backend.Backend.User bob = backend.addUser("13900001111", null, "secret123", "Bob");
        android.webkit.CookieManager.getInstance().setCookie(app.chat.ApiClient.origin(), backend.signIn(bob.id));
        backend.Backend.User ann = backend.addUser("13812345678", null, "secret123", "Ann");
        start("联系人");
        Ui.click("暂不开启");
        step("我的", () -> { Ui.click("我的"); Ui.waitForText("设置"); });
        System.out.println("ACC0 " + new app.chat.SavedAccountStore((android.content.Context) home.get()).getAccountsJson());
        step("设置", () -> { Ui.click("设置"); });
        step("切换账号", () -> { Ui.click("切换账号"); pause(800); });
        step("登录其他账号", () -> { Ui.click("登录其他账号"); pause(800); });
        step("继续切换", () -> { Ui.click("继续切换"); pause(3000); });
        System.out.println("BUSY " + home.get().busy + " status " + home.get().accountSwitchDialog.statusText.getText()+ " next " + shadowOf(home.get()).peekNextStartedActivity());
        MainActivity a = next(MainActivity.class);
        Ui.waitFor("the login config", () -> a.navigating || Ui.showsText("登录配置"));
        Ui.click("账号密码");
        Ui.click("同意用户协议与隐私政策");
        Ui.type("邮箱或用户名", "13812345678");
        Ui.type("请输入密码", "secret123");
        Ui.click("登录");
        Ui.waitFor("x", a::isFinishing);
        shadowOf(home.get()).receiveResult(new android.content.Intent(home.get(), MainActivity.class), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        pause(2000);
        System.out.println("TOP " + top());
        System.out.println("ACC " + new app.chat.SavedAccountStore((android.content.Context) home.get()).getAccountsJson());
        step("我的", () -> { Ui.click("我的"); Ui.waitForText("设置"); });
        step("设置", () -> { Ui.click("设置"); });
        step("切换账号", () -> { Ui.click("切换账号"); pause(800); });
        step("Bob", () -> { Ui.click("切换"); pause(2000); });
        System.out.println("TOP " + top());
    }
    static org.robolectric.shadows.ShadowActivity shadowOf(android.app.Activity a) { return org.robolectric.Shadows.shadowOf(a); }
}
