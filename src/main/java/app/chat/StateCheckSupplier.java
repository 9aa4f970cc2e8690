package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.function.BooleanSupplier;

public final class StateCheckSupplier implements BooleanSupplier {
  public final int mode;
  public final NativeChatActivity activity;
  public final int expected;
  public StateCheckSupplier(NativeChatActivity activity,int expected,int mode){this.mode=mode;this.activity=activity;this.expected=expected;}
  /**
   * Both modes give the same answer: true only while sessionGeneration still equals the value
   * captured at creation.
   */
  @Override public boolean getAsBoolean(){
    switch(mode){
      case 0: return expected == activity.sessionGeneration;
      default: return expected == activity.sessionGeneration;
    }
  }
}
