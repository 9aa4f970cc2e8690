/*
 * Kind 0 sets a MarketPanel's period to periods[i] and redraws. Any other kind drives a
 * SettingsPage, where 0 is history, 1 is favorites and higher indexes show conversation-settings
 * help.
 */
package app.chat;

import java.util.function.IntConsumer;

public final class IndexConsumer implements IntConsumer {
  public final int kind;
  public final Object target;
  public IndexConsumer(int kind,Object target){this.kind=kind;this.target=target;}
  @Override public void accept(int i){if(kind==0){MarketPanel p=(MarketPanel)target;p.period=p.periods[i];p.showDetail();return;}SettingsPage page=(SettingsPage)target;if(i<2){page.notifySelected(i==0?"history":"favorites");}else{page.alert("会话设置","进入对应聊天，点击右上角菜单，可设置置顶聊天和消息免打扰。群聊还可设置群成员昵称显示。设置后会在会话列表显示标识。");}}
}
