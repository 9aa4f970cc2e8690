package cn.cyvenor.qingchat;

import org.junit.Test;

public class MarketTest extends AppTest {
    /** The window manager tells a shown activity's window it is visible; Robolectric does not, so it is told here. */
    static void windowsVisible() {
        for (android.view.View root : Ui.windows()) {
            try {
                Object viewRoot = root.getViewRootImpl();
                viewRoot.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(viewRoot, true);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        Ui.idle();
    }

    @Test public void explore() {
        signedIn("13800000001", "小林");
        start("暂不开启");
        Ui.click("暂不开启");
        Ui.click("财经日历");
        LiveDemoActivity cal = next(LiveDemoActivity.class);
        windowsVisible();
        Ui.waitFor("y", () -> Ui.showsText("美国"));
        System.err.println("DBG2 " + Ui.texts());
        Ui.waitFor("x", () -> false);
    }
    <T extends android.app.Activity> T next2(android.app.Activity from, Class<T> type) {
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
    }
}
