/*
 * Builds a help page from the help.json asset, whose rows are category, question and answer
 * triples. The constructor lays out a back button, a search box, four category tabs, an FAQ list
 * and two feedback rows, then calls refreshFaqList once. refreshFaqList rebuilds listContainer
 * from the shared category, query and showAll fields. close() sets closed and dismisses the
 * dialog.
 */
package app.chat;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public final class HelpScreen implements AutoCloseable {
  public final Activity activity;
  public final FlagSupplier host;
  /**
   * Each entry is {category key, question, answer} in file order, and item[0] is compared with the
   * tab keys.
   */
  public final ArrayList<String[]> helpItems = new ArrayList<>();
  /**
   * Labels are stored in tab order, so index i lines up with keys[i] in refreshFaqList when the
   * selected tab is highlighted.
   */
  public final ArrayList<TextView> categoryViews = new ArrayList<>();
  /**
   * listContainer is emptied and refilled on each refreshFaqList call.
   */
  public final LinearLayout root, listContainer;
  public Dialog dialog;
  /**
   * An empty string means no filter. query is matched as given against lower-cased question and
   * answer text, so a query must already be lower case to match text that has letters.
   */
  public String category = "", query = "";
  /**
   * showAll lifts the five-row cap. The cap applies whenever query is empty, even with a category
   * chosen: seven login items with no query show five rows.
   */
  public boolean showAll, closed;
  public HelpScreen(NativeChatActivity activity, FlagSupplier host, ActionRunnable feedback, ActionRunnable feedbackStatus){
    this.activity=activity; this.host=host;
    // The whole asset is read in 2048-byte chunks before parsing. A missing file, bad JSON or a
    // short row becomes an IllegalStateException, so the screen is never built without content.
    try (InputStream in=activity.getAssets().open("help.json")){
      ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[]b=new byte[2048]; int n;
      while((n=in.read(b))!=-1) out.write(b,0,n);
      JSONArray a=new JSONArray(out.toString("UTF-8"));
      // getString throws when an index is missing, so every row needs three elements, and any
      // extra elements are ignored.
      for(int i=0;i<a.length();i++){JSONArray r=a.getJSONArray(i);helpItems.add(new String[]{r.getString(0),r.getString(1),r.getString(2)});}
    }catch(Exception e){throw new IllegalStateException("Help content unavailable",e);}
    root=newColumn(); root.setBackgroundColor(0xFFF1F7F1);
    LinearLayout top=new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
    TextView back=newTextView(32,0xFF122729,"‹"); back.setGravity(Gravity.CENTER); back.setContentDescription("返回");
    // The back arrow is a 52dp square routed through DialogButtonListener code 0.
    back.setOnClickListener(new DialogButtonListener(this,0)); top.addView(back,new LinearLayout.LayoutParams(dp(52),dp(52))); root.addView(top);
    ScrollView scroll=new ScrollView(activity); LinearLayout content=newColumn();
    // Height 0 with weight 1 lets the scroll area take all the height left under the header.
    content.setPadding(dp(16),dp(18),dp(16),dp(24)); scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
    TextView title=newTextView(27,0xFF122729,"有什么可以帮你？"); title.setTypeface(null,Typeface.BOLD); content.addView(title);
    TextView subtitle=newTextView(15,0xFF7D8993,"常见问题与使用帮助"); subtitle.setPadding(0,dp(6),0,dp(18)); content.addView(subtitle);
    EditText search=new EditText(activity); search.setSingleLine(true); search.setTextSize(15); search.setHint("搜索问题或关键词"); search.setContentDescription("搜索问题或关键词");
    search.setPadding(dp(16),0,dp(16),0); search.setBackgroundColor(Color.TRANSPARENT);
    LinearLayout searchBox=new LinearLayout(activity); searchBox.setGravity(Gravity.CENTER_VERTICAL); searchBox.setPadding(dp(14),0,dp(8),0); searchBox.setBackground(roundedBackground(Color.WHITE));
    // The icon is a fixed 22dp, and the text field's weight of 1 fills the rest of the box.
    searchBox.addView(new IconView2(activity,"search",0xFF075C4C),new LinearLayout.LayoutParams(dp(22),dp(22))); searchBox.addView(search,new LinearLayout.LayoutParams(0,dp(48),1)); content.addView(searchBox);
    LinearLayout tabs=new LinearLayout(activity); tabs.setPadding(dp(6),dp(15),dp(6),dp(12)); tabs.setBackground(roundedBackground(Color.WHITE));
    LinearLayout.LayoutParams tabsLp=new LinearLayout.LayoutParams(-1,-2);tabsLp.topMargin=dp(14);content.addView(tabs,tabsLp);
    // These three arrays run in parallel, and the keys order must match the keys array in
    // refreshFaqList.
    String[] labels={"账号登录","消息聊天","语音视频","隐私安全"}, keys={"login","chat","call","privacy"}, icons={"user","message","video","shield"};
    // Each cell has weight 1 of 4, so it gets a quarter of the width. Its label joins
    // categoryViews in index order, and the click listener receives the category key.
    for(int i=0;i<4;i++){final String key=keys[i];LinearLayout cell=newColumn();cell.setGravity(Gravity.CENTER);FrameLayout iconBg=new FrameLayout(activity);iconBg.setBackground(roundedBackground(0xFFEDF6ED));iconBg.addView(new IconView2(activity,icons[i],0xFF075C4C),new FrameLayout.LayoutParams(dp(24),dp(24),Gravity.CENTER));cell.addView(iconBg,new LinearLayout.LayoutParams(dp(48),dp(48)));TextView label=newTextView(13,0xFF122729,labels[i]);label.setPadding(0,dp(8),0,0);cell.addView(label);categoryViews.add(label);cell.setContentDescription(labels[i]);cell.setOnClickListener(new ActionClickListener5(this,key,20));tabs.addView(cell,new LinearLayout.LayoutParams(0,-2,1));}
    addSectionTitle(content,"常见问题"); listContainer=newColumn(); listContainer.setBackground(roundedBackground(Color.WHITE)); listContainer.setPadding(dp(14),0,dp(14),0); content.addView(listContainer);
    addSectionTitle(content,"联系与反馈"); LinearLayout deal=newColumn(); deal.setPadding(dp(14),0,dp(14),0); deal.setBackground(roundedBackground(Color.WHITE)); content.addView(deal);
    // A 1dp divider separates the feedback row from the feedback-status row.
    addEntryRow(deal,"问题反馈","描述问题与发生步骤","message",feedback);View divider=new View(activity);divider.setBackgroundColor(0xFFE7ECE8);deal.addView(divider,new LinearLayout.LayoutParams(-1,dp(1)));addEntryRow(deal,"我的反馈","查看处理进度与回复","file",feedbackStatus);
    TextView foot=newTextView(12,0xFF7D8993,"遇到问题，我们一起解决。"); foot.setGravity(Gravity.CENTER); foot.setPadding(0,dp(18),0,0); content.addView(foot);
    // The watcher is attached after the layout is built, and the first refresh shows the
    // unfiltered default of five rows.
    search.addTextChangedListener(new ChangeWatcher(10,this)); refreshFaqList();
  }
  public final void addSectionTitle(LinearLayout parent,String text){TextView t=newTextView(18,0xFF122729,text);t.setTypeface(null,Typeface.BOLD);t.setPadding(0,dp(22),0,dp(10));parent.addView(t);}
  /**
   * The row is 72dp tall, and its click passes the given runnable through ActionClickListener5
   * code 20.
   */
  public final void addEntryRow(LinearLayout parent,String title,String detail,String icon,Runnable open){LinearLayout row=new LinearLayout(activity);row.setGravity(Gravity.CENTER_VERTICAL);row.addView(new IconView2(activity,icon,0xFF075C4C),new LinearLayout.LayoutParams(dp(28),dp(28)));LinearLayout text=newColumn();text.setPadding(dp(14),0,0,0);text.addView(newTextView(16,0xFF122729,title));text.addView(newTextView(12,0xFF7D8993,detail));ChatUtils.addSized(0,-2,1,row,text);row.addView(newTextView(26,0xFF7D8993,"›"));parent.addView(row,new LinearLayout.LayoutParams(-1,dp(72))); row.setContentDescription(title); row.setOnClickListener(new ActionClickListener5(this,open,21));}
  // Filters by the selected category and search query; without either, only the first five entries show until "show all" is chosen
  public final void refreshFaqList(){LinearLayout list=listContainer;list.removeAllViews();String[]keys={"login","chat","call","privacy"};for(int i=0;i<categoryViews.size();i++){categoryViews.get(i).setTextColor(category.equals(keys[i])?0xFF075C4C:0xFF122729);}int shown=0;for(String[] item:helpItems){if(!category.isEmpty()&&!item[0].equals(category))continue;if(!query.isEmpty()&&!(item[1]+item[2]).toLowerCase(Locale.ROOT).contains(query))continue;if(!showAll&&query.isEmpty()&&shown>=5)break;shown++;Activity a=activity;if(shown>1){View sep=new View(a);sep.setBackgroundColor(0xFFE7ECE8);list.addView(sep,new LinearLayout.LayoutParams(-1,dp(1)));}TextView title=newTextView(15,0xFF122729,item[1]);TextView toggle=newTextView(23,0xFF7D8993,"›");title.setGravity(Gravity.CENTER_VERTICAL);title.setMinHeight(dp(48));TextView detail=newTextView(14,0xFF7D8993,item[2]);detail.setPadding(0,0,0,dp(14));detail.setLineSpacing(dp(4),1);detail.setVisibility(View.GONE);title.setOnClickListener(new DialogClickListener2(detail,toggle,title,item));LinearLayout row=new LinearLayout(a);row.setGravity(Gravity.CENTER_VERTICAL);row.addView(title,new LinearLayout.LayoutParams(0,-2,1));row.addView(toggle,new LinearLayout.LayoutParams(dp(18),-2));row.setOnClickListener(new ActionClickListener3(9,title));list.addView(row);list.addView(detail);}
  // shown counts the rows added, and zero adds a hint instead. The footer reads "view all help"
  // only when nothing is filtered and showAll is off; otherwise it reads "view all categories".
  // Either one goes to DialogButtonListener code 1.
  if(shown==0){TextView empty=newTextView(14,0xFF7D8993,"没有找到相关问题，试试其他关键词或提交反馈。");empty.setPadding(0,dp(16),0,dp(16));list.addView(empty);}TextView more=newTextView(15,0xFF075C4C,!showAll&&category.isEmpty()&&query.isEmpty()?"查看全部帮助  ›":"查看全部分类");more.setGravity(Gravity.CENTER);list.addView(more,new LinearLayout.LayoutParams(-1,dp(48)));more.setOnClickListener(new DialogButtonListener(this,1));}
  public final TextView newTextView(int sp,int color,String text){TextView v=new TextView(activity);v.setText(text);v.setTextSize(sp);v.setTextColor(color);return v;}
  public final LinearLayout newColumn(){LinearLayout l=new LinearLayout(activity);l.setOrientation(LinearLayout.VERTICAL);return l;}
  /**
   * Each card background is a solid colour with 16dp corners.
   */
  public final GradientDrawable roundedBackground(int c){GradientDrawable d=ChatUtils.solidDrawable(c);d.setCornerRadius(dp(16));return d;}
  /**
   * The density-scaled value is rounded, so at density 2.75 dp(52) gives 143 pixels.
   */
  public final int dp(int v){return Math.round(v*activity.getResources().getDisplayMetrics().density);}
  /**
   * The field is cleared before dismiss, so a repeated close only sets closed again and never
   * dismisses twice.
   */
  @Override public final void close(){closed=true;Dialog old=dialog;if(old!=null){dialog=null;old.dismiss();}}
}
