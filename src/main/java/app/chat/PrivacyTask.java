/*
 * Runs one privacy-settings action chosen by kind on the host view. Kinds 0 and 2 open a sub-page
 * (false and true), kinds 1 and 3 show fixed explanatory texts, and every other kind shows the
 * privacy legal dialog.
 */
package app.chat;

public final class PrivacyTask implements Runnable {
    public final PrivacySettingsView host;
    public final int kind;
    public PrivacyTask(PrivacySettingsView host,int kind){ this.kind=kind; this.host=host; }
    @Override public void run(){
        switch(kind){
            case 0:host.openSubPage(false);break;
            case 1:host.showNotice("发布动态时可以选择可见范围。当前默认全部好友，也可以在发布前选择仅自己；已发布动态保持原有权限。");break;
            case 2:host.openSubPage(true);break;
            case 3:host.showSystemSettingsDialog("相册","使用系统文件或照片选择器，只读取你明确选择的内容，不申请整个相册的读取权限。");break;
            // Any exception from opening the document goes to resultCallback instead of propagating.
            default:
                try{ ChatUtils.showLegalDialog(host.activity,"privacy"); }catch(Exception e){ host.resultCallback.accept(e); }
        }
    }
}
