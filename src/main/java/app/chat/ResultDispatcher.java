/*
 * Routes a JSON response or error to the screen that made the request, picking a branch by kind.
 * State and payload are untyped holders that each branch casts to its own pair of types, so a
 * caller must pair a kind with matching objects or the cast throws. Most branches do nothing once
 * their target is inactive or its dialog closed; otherwise they re-enable controls and send errors
 * to the target's handler and successes to a toast, dismissal or reload. Kind 10 fills shared
 * caches and answers waiting callbacks, kind 9 merges quotes, and kind 2 syncs per-account state
 * with the server.
 */
package app.chat;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;


import cn.cyvenor.qingchat.CallActivity;
import cn.cyvenor.qingchat.MainActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResultDispatcher implements JsonCallback {
    public final int kind;
    public final Object payload;
    public final Object state;

    /**
     * Stores the closeable as payload and the dialog as state; onResult reads them by kind, not by
     * declared type.
     */
    public ResultDispatcher(AutoCloseable closeable, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.payload = closeable;
        this.state = dialog;
    }

    public ResultDispatcher(Object state, Object payload, int kind) {
        this.kind = kind;
        this.state = state;
        this.payload = payload;
    }

    @Override
	public final void onResult(JSONObject jo, Exception e) {
		// n and i are reused: kind 15 overwrites n with a status index and sets i as a close flag,
		// and kinds 13 and 9 use i as a loop index.
		int n = kind;
		String str = "";
		int i = 0;
		Object object = this.payload;
		Object arrayList = this.state;
		switch(n) {
			case 14:
				FriendRequestsPanel memberPanel = (FriendRequestsPanel) arrayList;
				JSONObject member = (JSONObject) object;
				// Nothing is updated once the panel is no longer active, busyIds included.
				if (memberPanel.isActive()) {
					// The id is dropped from busyIds before render(), so the member no longer
					// shows as in flight on either success or failure.
					memberPanel.busyIds.remove(member.optString("id"));
					if (e != null) {
						memberPanel.resultConsumer.accept(e);
					} else {
						memberPanel.onFinish.run();
						// The answered request then shows its new status.
						memberPanel.loadRequests();
					}
					memberPanel.render();
				}
				return;
			case 13:
				FriendRequestsPanel conversationPanel = (FriendRequestsPanel) arrayList;
				TextView input = (EditText) object;
				if (conversationPanel.isActive()) {
					JSONObject userResult = jo;
					if (e != null) {
						conversationPanel.resultConsumer.accept(e);
					} else {
						JSONArray userArray = userResult.optJSONArray("users");
						ArrayList<JSONObject> friendList = FriendRequestsPanel.toJsonObjectList(userArray);
						if (friendList.isEmpty()) {
							input.setError("没有找到对应用户");
						} else {
							int size = friendList.size();
							String[] names = new String[size];
							// Each row reads "name · handle"; the listener gets the same list, so
							// row positions line up with friendList.
							for (; i < size; i++) {
								names[i] = friendList.get(i).optString("name") + " · "
										+ ApiClient.optStringOrEmpty("handle", friendList.get(i));
							}
							conversationPanel.showDialog(new AlertDialog.Builder(conversationPanel.activity)
									.setTitle("选择用户查看资料")
									.setItems(names, new DialogChoiceListener(conversationPanel, friendList, 14))
									.setNegativeButton("取消", null)
									.create());
						}
					}
				}
				break;
			case 12:
				ProfileView profilePanel = (ProfileView) arrayList;
				ProfileActionHandler action = (ProfileActionHandler) object;
				if (profilePanel.canShow()) {
					if (e != null) {
						profilePanel.showError(e);
					} else {
						action.accept(jo);
					}
				}
				break;
			case 15:
				TradePanel tradePanel = (TradePanel) arrayList;
				String orderNonce = (String) object;
				NativeChatActivity orderActivity = tradePanel.activity;
				HashMap statusCache = tradePanel.cache;
				// The in-flight flag is cleared on both success and failure, so another query can
				// start.
				tradePanel.requestInFlight = false;
				if (e != null) {
					if ((e instanceof HttpStatusException)) {
						HttpStatusException httpError = (HttpStatusException) e;
						int errorCode = httpError.statusCode;
						// Only 4xx client errors drop this nonce from the cache; other errors,
						// such as 5xx or failures that are not HttpStatusException, keep it.
						if (errorCode >= 400 && errorCode < 500) {
							statusCache.remove(orderNonce);
						}
					}
					String fallback = "交易服务暂不可用";
					ChatUtils.showToast(orderActivity, TradePanel.localizeError(fallback, e));
				} else {
					statusCache.remove(orderNonce);
					if (jo != null) {
						str = jo.optString("status");
					}
					// Maps the status to an index for the message below: "pending" gives 1 and
					// "委托已提交". Any other value gives -1 and the default fill message; that
					// includes "placed" and the empty status left when jo is null.
					switch (str) {
						case "partial":
							n = 0;
							break;
						case "pending":
							n = 1;
							break;
						case "protected":
							n = 2;
							break;
						case "reversed":
							n = 3;
							break;
						case "cancelled":
							n = 4;
							break;
						default:
							n = -1;
							break;
					}
					String message;
					switch (n) {
						case 0:
							message = "部分平仓已完成";
							break;
						case 1:
							message = "委托已提交";
							break;
						case 2:
							message = "已保存止盈止损";
							break;
						case 3:
							message = "反手已完成";
							break;
						case 4:
							message = "已撤单，保证金已退回";
							break;
						default:
							message = "订单已成交";
							break;
					}
					// Partial closes and reversals use the close alert, everything else the fill alert
					if ("partial".equals(str) || "reversed".equals(str)) {
						i = 1;
					}
					// With batchConfirm set, a spoken alert goes out for placed, empty-status or
					// close results, gated by a pref that defaults to true. For example, "pending"
					// with batchConfirm leaves i at 0 and matches neither status, so it falls to
					// the toast.
					if (tradePanel.batchConfirm && ("placed".equals(str) || str.isEmpty() || i != 0)) {
						String key = i != 0 ? "alert_close" : "alert_fill";
						boolean fillAlert = tradePanel.prefs.getBoolean(key, true);
						if (fillAlert) {
							tradePanel.speakAlert(message);
						}
					} else {
						ChatUtils.showToast(orderActivity, message);
					}
					// Refreshes panel data after every successful result.
					tradePanel.requestGameData(null);
				}
				break;
			case 11:
				ProfileView profileView = (ProfileView) object;
				AlertDialog dialog = (AlertDialog) arrayList;
				if (profileView.canShow() && dialog.isShowing()) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					if (e != null) {
						profileView.showError(e);
					} else {
						dialog.dismiss();
						Toast.makeText(profileView.activity, "反馈已提交", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 10:
				MapCache mapCache = (MapCache) arrayList;
				String url = (String) object;
				HashMap<String, Long> errorCount = mapCache.tags;
				LinkedHashMap<String, JSONObject> bundle = mapCache.lruEntries;
				if (!mapCache.closed) {
					// Removes this url's waiters, so they are answered only here and only once.
					List<JsonCallback> callbacks = (List<JsonCallback>) mapCache.pages.remove(url);
					if (e != null) {
						// A failure records a retry-after time 30 s ahead on the monotonic clock;
						// past 64 urls the whole map is cleared rather than trimmed.
						errorCount.put(url, Long.valueOf(SystemClock.elapsedRealtime() + 30000));
						if (errorCount.size() > 64) {
							errorCount.clear();
						}
					} else {
						bundle.put(url, jo);
						// Successes are cached with a cap of 32 entries, removing the first key in
						// iteration order; a 33rd url evicts one entry, leaving 32.
						if (bundle.size() > 32) {
							bundle.remove(bundle.keySet().iterator().next());
						}
					}
					if (callbacks != null) {
						// Each waiter gets the same response or error, after the caches are
						// updated.
						for (JsonCallback cb : callbacks) {
							cb.onResult(jo, e);
						}
					}
				}
				break;
			case 9:
				TickerRefresher tickerRefresher = (TickerRefresher) arrayList;
				JsonCallback tacker = (JsonCallback) object;
				JSONObject root = tickerRefresher.lastQuotes;
				JSONObject source = jo;
				// On error the fresh response is ignored, so every market falls back to
				// lastQuotes.
				if (e != null) {
					source = null;
				}
				RoomInfo[] arr = QuoteUtils.markets;
				JSONArray targetArray = new JSONArray();
				// Assumes markets has at least ten entries; a market found in neither source is
				// left out, so items can hold fewer than ten.
				for (; i < 10; i++) {
					RoomInfo room = arr[i];
					JSONObject item = QuoteUtils.findItemById(room.roomId, source);
					if (item == null) {
						item = QuoteUtils.findItemById(room.roomId, root);
					}
					if (item != null) {
						targetArray.put(item);
					}
				}
				// Always reported with a null error, even when the request failed.
				tacker.onResult(ApiClient.jsonOf("items", targetArray), null);
				break;
			case 8:
				MainActivity activity = (MainActivity) arrayList;
				String account = (String) object;
				if (!activity.destroyed) {
					activity.setBusy(false);
					if (e != null) {
						activity.statusText.setText(e.getMessage());
					} else {
						activity.currentAccount = account;
						// Recover mode uses a non-committal message that does not confirm the
						// phone is bound.
						String scene = activity.mode.equals("recover") ? "若手机号已验证绑定且账号可用，验证码将发送至该手机，5分钟内有效" : "验证码已发送，5 分钟内有效";
						// Resend for this account is blocked for 60 s from now on the monotonic
						// clock.
						activity.resendAt.put(activity.currentAccount, Long.valueOf(SystemClock.elapsedRealtime() + 60000));
						activity.updateResendButton();
						activity.statusText.setText(scene);
					}
				}
				break;
			case 7:
                GroupCreateDialog groupDialog = (GroupCreateDialog) arrayList;
				JSONArray arr2 = (JSONArray) object;
				// Clears creating and re-enables the dialog and search on both outcomes, before
				// the result is handled.
				if (groupDialog.isAvailable()) {
                    groupDialog.creating = Boolean.FALSE.booleanValue();
					if (groupDialog.dialog != null) {
                        groupDialog.dialog.setCancelable(Boolean.TRUE.booleanValue());
					}
					groupDialog.searchInput.setEnabled(Boolean.TRUE.booleanValue());
                    groupDialog.refreshSelection();
					if (e != null) {
                        groupDialog.onCreatedListener.accept(e);
					} else {
						String gId = jo.optString("id");
						// An empty id means creation is unconfirmed: the dialog stays open and a
						// long toast asks the user to check the message list.
						if (gId.isEmpty()) {
							Toast.makeText(groupDialog.activity, "创建结果未确认，请返回消息列表检查", Toast.LENGTH_LONG).show();
						} else {
                            groupDialog.close();
							// member_count is the number of selected members plus one; three picks
							// give 4.
							groupDialog.onSelectedListener.accept(ApiClient.jsonOf("id", gId, "kind", "group", "title", "新群聊", "member_count", Integer.valueOf(arr2.length() + 1)));
						}
					}
				}
				break;
			case 6:
				ChatDialogManager manager = (ChatDialogManager) object;
				AlertDialog info = (AlertDialog) arrayList;
				if (manager.canShow()) {
					// Stale replies are dropped when the dialog is already closed.
					boolean activeInfo = info.isShowing();
					if (activeInfo) {
						info.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						if (e != null) {
							manager.onError.accept(e);
						} else {
							info.dismiss();
							manager.onBack.run();
							// Iterates over a copy of popups, so changes to that list during
							// loadProfile do not disturb the loop.
							ArrayList<ContactProfileView> refreshTargets = new ArrayList<>(manager.popups);
							for (ContactProfileView localView : refreshTargets) {
								localView.loadProfile();
							}
							Toast.makeText(manager.activity, "已保存", Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			case 5:
				ChatDialogManager dialogManager = (ChatDialogManager) arrayList;
				FriendProfileConsumer consumer = (FriendProfileConsumer) object;
				if (dialogManager.canShow()) {
					if (e != null) {
						dialogManager.onError.accept(e);
					} else {
						consumer.accept(jo);
					}
				}
				break;
			case 4:
				ChatSettingsPanel section = (ChatSettingsPanel) object;
				AlertDialog appearance = (AlertDialog) arrayList;
				if (section.isActive()) {
					appearance.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(Boolean.TRUE.booleanValue());
					if (e != null) {
						section.theme.accept(e);
					} else {
						appearance.dismiss();
						ChatUtils.showToast(section.activity, "投诉已提交");
					}
				}
				break;
			case 3:
				// Forwards to the message load callback only while the session check still returns
				// true.
				SessionActiveCheck click = (SessionActiveCheck) arrayList;
				MessageLoadCallback callback = (MessageLoadCallback) object;
				if (click.getAsBoolean()) {
					callback.onResult(jo, e);
				}
				break;
			case 2:
				AccountSyncState bus = (AccountSyncState) arrayList;
				String cookie = (String) object;
				ApiClient client = bus.pageBridge;
				Runnable handler2 = bus.onUpdate;
				if (!bus.closed) {
					// If the cookie changed since the request, the reply belongs to another
					// session, so state is wiped and listeners are notified whatever the result.
					if (!Objects.equals(cookie, CookieManager.getInstance().getCookie(ApiClient.origin()))) {
						bus.fetching = Boolean.FALSE.booleanValue();
						bus.accountId = "";
						bus.favorites = new JSONObject();
						bus.pending = new JSONObject();
						handler2.run();
					} else if (e != null) {
						bus.fetching = Boolean.FALSE.booleanValue();
						// Only a 401 wipes the account; other errors just end fetching and keep
						// the cached state.
						if ((e instanceof HttpStatusException) && ((HttpStatusException) e).statusCode == 401) {
							bus.accountId = "";
							bus.favorites = new JSONObject();
							bus.pending = new JSONObject();
							handler2.run();
						}
					} else {
						String owner = jo.optString("owner");
						// An empty owner ends fetching without touching cached state.
						if (owner.isEmpty()) {
							bus.fetching = Boolean.FALSE.booleanValue();
						} else {
							// For a new owner, preferences switch to that owner's own file and
							// pending changes load from it; unreadable JSON falls back to empty.
							if (!owner.equals(bus.accountId)) {
								bus.accountId = owner;
								bus.cookieSnapshot = cookie;
								bus.prefs = bus.context.getSharedPreferences("account-state-v1-" + owner, 0);
								String stored = bus.prefs.getString("pending", "{}");
								try {
									bus.pending = new JSONObject(stored);
								} catch (Exception ex1) {
									bus.pending = new JSONObject();
								}
							}
							bus.cookieSnapshot = cookie;
							bus.favorites = jo.optJSONObject("entries");
							if (bus.favorites == null) {
								bus.favorites = new JSONObject();
							}
							handler2.run();
							// One-time migration: if local entries exist they go out with mode
							// migrate and this pass returns without clearing fetching while
							// GenericCallback's request runs. With no entries, the flag is set
							// directly.
							if (!bus.prefs.getBoolean("migrated", Boolean.FALSE.booleanValue())) {
								try {
									JSONArray entries = bus.buildSyncEntries(owner, cookie);
									if (entries.length() > 0) {
										client.post("PUT", "/chat/account-state", ApiClient.jsonOf("owner", owner, "mode", "migrate", "changes", entries), new GenericCallback(bus, owner, cookie, 0));
										return;
									}
									bus.prefs.edit().putBoolean("migrated", Boolean.TRUE.booleanValue()).apply();
								} catch (Exception ex) {
									bus.fetching = Boolean.FALSE.booleanValue();
									return;
								}
							}
							JSONArray changes = new JSONArray();
							JSONObject pending = new JSONObject();
							try {
								// Only one pending change is sent per request
								Iterator<String> iterator2 = bus.pending.keys();
								while (iterator2.hasNext()) {
									if (changes.length() >= 1) break;
									String key = iterator2.next();
									JSONObject change = bus.pending.getJSONObject(key);
									// The stored copy and the sent change are both rebuilt from
									// JSON text, so later edits to bus.pending do not alter them.
									pending.put(key, new JSONObject(change.toString()));
									changes.put(new JSONObject(change.toString()).put("key", key));
								}
								// With nothing pending, fetching ends and state is saved;
								// otherwise the single change goes out and JsonResponseHandler
								// receives the copy that was sent.
								if (changes.length() == 0) {
									bus.fetching = Boolean.FALSE.booleanValue();
									bus.saveState();
								} else {
									JSONObject payload = new JSONObject().put("owner", owner).put("mode", "edit").put("changes", changes);
									client.post("PUT", "/chat/account-state", payload, new JsonResponseHandler(bus, owner, cookie, pending, 0));
								}
							} catch (Exception ex) {
								bus.fetching = Boolean.FALSE.booleanValue();
							}
						}
					}
				}
				break;
            case 1:
                ProfilePage profileEditor = (ProfilePage) object;
                AlertDialog alertDialog0 = (AlertDialog) arrayList;
                if (profileEditor.isActive()) {
                    // Saving ends and both dialog buttons are re-enabled on either outcome; on
                    // error the page re-renders before it shows the error.
                    profileEditor.saving = Boolean.FALSE.booleanValue();
                    if (alertDialog0 != null) {
                        alertDialog0.setCancelable(Boolean.TRUE.booleanValue());
                        alertDialog0.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(Boolean.TRUE.booleanValue());
                        alertDialog0.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    }
                    if (e != null) {
                        profileEditor.render();
                        profileEditor.showError(e);
                    } else {
                        if (alertDialog0 != null) {
                            alertDialog0.dismiss();
                        }
                        Toast.makeText(profileEditor.activity, "已保存", Toast.LENGTH_SHORT).show();
                        profileEditor.reload();
                    }
                }
                break;
            case 0:
                AlertDialog dialog3 = (AlertDialog) arrayList;
                TextView text = (TextView) object;
                // The notice is optional: an error, a closed dialog, a disabled notice, blank text
                // or text over 360 characters each leave the view unchanged.
                if (e == null && jo != null && dialog3.isShowing() && jo.optBoolean("noticeEnabled")) {
                    String notice = jo.optString("notice", "").trim();
                    if (!notice.isEmpty() && notice.length() <= 360) {
                        text.setText(notice);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                ContactProfileView contactView = (ContactProfileView) arrayList;
                String mode = (String) object;
                if (contactView.isActive()) {
                    // Cleared on every outcome while the view is active.
                    contactView.busy = false;
                    if (e != null) {
                        contactView.onEvent.accept(e);
                    } else {
                        String callId = jo.optString("id");
                        // An empty id clears busy but keeps the view open and starts no call.
                        if (!callId.isEmpty()) {
                            String name = ChatUtils.getDisplayName(contactView.contact);
                            // The contact name is read before close(), and the call opens with the
                            // given mode plus the contact's image and id.
                            contactView.close();
                            CallActivity.launch(contactView.activity, "", callId, name, mode,
                                    ApiClient.optStringOrEmpty("image", contactView.contact),
                                    ApiClient.optStringOrEmpty("id", contactView.contact));
                        }
                    }
                }
                break;
		}
	}
}
