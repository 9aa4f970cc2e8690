/*
 * Builds the fund screens of a chat activity (deposit, withdrawal, transfer and fund details)
 * entirely from code-created Android views, appending them to a LinearLayout the caller supplies.
 * render stores the container, mode, account snapshot and hide flag, then dispatches on
 * ChatUtils.ordinal(viewMode) to one of four builders, with the withdraw form built inline. Every
 * builder reads the mutable form fields (channel, amounts, tabs, filter, direction), which are
 * handed to callback objects constructed with this, so a changed field only shows once the views
 * are built again. Ledger rows come from buildLedgerEntries, which merges the snapshot's terms
 * array with bonus lots and requests. Monetary snapshot values are hundredths and pass through
 * formatMoney, formatSigned or formatSignedMoney, which honor hideAmounts.
 */
package app.chat;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.capture.TaskDispatcher;
import cn.cyvenor.qingchat.NativeChatActivity;
import cn.cyvenor.qingchat.R;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds both the widget-building helpers and the form state. addHeaderCard, addBalanceRow and the
 * builders append to the stored container field, so render must run before any of them.
 */
public final class FundPanel {
    /**
     * Both formatters pin Locale.ROOT and the Asia/Shanghai zone, so a ledger time prints the same
     * on every device whatever its own zone. shortDateFormat feeds the details table and
     * dateTimeFormat the transfer records.
     */
    public static final DateTimeFormatter shortDateFormat =
            DateTimeFormatter.ofPattern("MM-dd HH:mm:ss", Locale.ROOT).withZone(ZoneId.of("Asia/Shanghai"));
    public static final DateTimeFormatter dateTimeFormat =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT).withZone(ZoneId.of("Asia/Shanghai"));
    /**
     * filterLabels and filterKeys are parallel and indexed by ledger kind 0–7. The label is the
     * chip text and the fallback row title; the key is the icon name given to IconView2 and
     * makeMethodOption. historyFilter indexes them, and index 0 with its empty key keeps every
     * kind and draws no chip icon.
     */
    public static final String[] filterLabels = {"全部", "充值", "提现", "交易结算", "手续费", "资金划转", "体验金", "资金调整"};
    public static final String[] filterKeys = {"", "tradeWallet", "tradeWithdraw", "marketRising", "layers",
            "exchange", "pointsGift", "tradeWallet"};
    /**
     * Indexed by depositChannel: entries 0–2 fill the first deposit picker row, 3–4 the second,
     * and buildDepositView also quotes the selected entry in its notice text.
     */
    public static final String[] paymentLabels = {"银行卡", "支付宝", "微信支付", "USDT", "人工登记"};
    /**
     * Whole-yuan presets for the deposit grid; the five entries fill tiles 0–4 and tile 5 is the
     * custom entry, so the grid never reads past index 4.
     */
    public static final int[] amountPresets = {1_000, 2_000, 5_000, 10_000, 20_000};

    public final NativeChatActivity activity;
    public final SelectionConsumer callbacks;
    /**
     * Run by the bonus-profit link at the top of the withdraw view; when null that link is not
     * built at all.
     */
    public final Runnable detailAction;
    public final ChatActionRunnable3 fundStore;
    public final ChatActionRunnable3 ledgerStore;

    /**
     * Replaced on every render call; addHeaderCard, addBalanceRow and each builder append their
     * top-level views here.
     */
    public LinearLayout container;
    /**
     * Read by all builders: startTime, openTime, closeTime and settleTime are used as amounts in
     * hundredths, a negative startTime marks the balances as unavailable, terms is the ledger
     * JSONArray and details holds bonus lots, requests and totals.
     */
    public TradeSnapshot accountData;
    /**
     * When true, formatMoney, formatSigned and formatSignedMoney return a mask, and the header and
     * balance-row toggles carry the show-amounts description instead of hide.
     */
    public boolean hideAmounts;
    /**
     * Raw mode as passed to render; addHeaderCard and addBalanceRow read this raw value, while
     * render dispatches on the ChatUtils.ordinal result.
     */
    public int viewMode;
    /**
     * Details tab 0–2; besides the highlight it limits which filter chips are offered and which
     * rows the table keeps.
     */
    public int ledgerTab;
    /**
     * Index into filterLabels: 0 keeps all kinds, 2 keeps withdraw and bonus-profit rows, and any
     * other value keeps rows whose kind equals it.
     */
    public int historyFilter;
    /**
     * Look-back window in days; entries whose created_at is older than now minus this are dropped
     * from the details table and from the income and expense sums.
     */
    public int historyDays = 7;
    /**
     * Index into paymentLabels. The default 4 is the only value for which buildDepositView enables
     * its button and shows the registered status.
     */
    public int depositChannel = 4;
    /**
     * Selected tile, 0 or 1, of the two-method picker in the configured withdraw form.
     */
    public int paymentMethod;
    /**
     * Whole yuan, not hundredths: balanceText formats it with BigDecimal.valueOf(presetAmount), so
     * 1_000 shows as ¥1,000.00. Outside custom mode, the tile whose preset equals it is drawn as
     * selected.
     */
    public int presetAmount = 1_000;
    /**
     * When true, the sixth deposit tile is selected, an amount field is added, and balanceText
     * validates customInput instead of using presetAmount.
     */
    public boolean customAmountMode;
    /**
     * Raw text of the amount fields, stored so a rebuild refills each EditText with what was
     * typed; customInput is also what balanceText validates.
     */
    public String transferInput = "";
    public String withdrawInput = "";
    public String customInput = "";
    /**
     * Direction state: makeDirectionTab(x) draws as selected when this equals x, so false selects
     * the first tab and true the second.
     */
    public boolean tradingSelected;
    /**
     * Picks which of the two options the unconfigured withdraw form marks, and whether its link
     * talks about an address or a bank card.
     */
    public boolean usdtMode;
    /**
     * The configured withdraw form is built only when this is true and both withdrawConfig and
     * payoutAccount are non-null; otherwise render builds the unconfigured form.
     */
    public boolean withdrawEnabled;
    public ChatResultHandler withdrawConfig;
    public ChatResultConsumer payoutAccount;
    /**
     * Banned replaces the withdrawable amount with a dash, swaps the notice text and disables the
     * submit button; pending also disables the button and changes its label.
     */
    public boolean withdrawBanned;
    public boolean withdrawPending;
    public String note;
    public String hint;
    public String label;
    /**
     * When non-null, a 112dp preview is placed in the configured withdraw form and the link text
     * switches from adding a code to replacing it.
     */
    public Bitmap qrBitmap;

    public Runnable noopAction = new ClassInitTask(7);

    /**
     * detailAction arrives as a TaskDispatcher and is kept as a Runnable; all five references stay
     * fixed for the panel's lifetime while the form fields change.
     */
    public FundPanel(NativeChatActivity activity, ChatActionRunnable3 fundStore, ChatActionRunnable3 ledgerStore, SelectionConsumer callbacks, TaskDispatcher detailAction) {
        this.activity = activity;
        this.fundStore = fundStore;
        this.ledgerStore = ledgerStore;
        this.callbacks = callbacks;
        this.detailAction = detailAction;
    }

    /**
     * Outside custom mode, presetAmount 5_000 returns ¥5,000.00. In custom mode the text must be
     * one to nine integer digits with an optional point and at most two decimals: "1234.5" gives
     * ¥1,234.50, while "", "0.123" or "1e3" give a dash. Locale.US forces comma grouping and a dot
     * decimal.
     */
    public final String balanceText() {
        if (!customAmountMode) {
            return "¥" + String.format(Locale.US, "%,.2f", BigDecimal.valueOf(presetAmount));
        }
        return customInput.matches("[0-9]{1,9}(\\.[0-9]{0,2})?")
                ? "¥" + String.format(Locale.US, "%,.2f", new BigDecimal(customInput)) : "—";
    }

    /**
     * Zero width with weight 1 makes all children added this way split the row's free width
     * equally; height -2 is WRAP_CONTENT.
     */
    public static void addWeighted(LinearLayout row, ViewGroup child) {
        row.addView(child, new LinearLayout.LayoutParams(0, -2, 1));
    }

    /**
     * All four insets are given in dp and converted through dp(), so callers never pass pixels.
     */
    public final void setPaddingDp(android.view.View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    /**
     * LinearLayout is horizontal by default; vertical centering lines up icons and text of
     * different heights.
     */
    public final LinearLayout newRow() {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    public final LinearLayout newVerticalLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Stores the arguments for the helpers, optionally remaps the details tab and filter, then
     * builds the view for the mode. Mode 1, the withdraw view, is built inline below; modes 0, 2
     * and 3 go to their builders, and any other mode adds nothing.
     */
    public final void render(LinearLayout container, int viewMode, TradeSnapshot accountData,
                             boolean hideAmounts, int fundTab) {
        this.container = container;
        this.viewMode = viewMode;
        this.accountData = accountData;
        this.hideAmounts = hideAmounts;
        if (fundTab >= 0) {
            // A negative fundTab keeps the current tab and filter. Traced: 0–2 give that ledgerTab
            // with filter 0; 3 gives tab 1 with filter 1; 4 gives tab 1 with filter 2; 5 or more
            // gives tab 1 with filter 0.
            ledgerTab = fundTab >= 3 ? 1 : fundTab;
            historyFilter = fundTab == 3 ? 1 : fundTab == 4 ? 2 : 0;
        }
        // mode is the ordinal result, not viewMode itself, so the numbers compared here need not
        // match the raw value stored above.
        int mode = ChatUtils.ordinal(viewMode);
        if (mode == 0) {
            buildDepositView();
            return;
        }
        if (mode != 1) {
            if (mode == 2) {
                buildTransferView();
            } else if (mode == 3) {
                buildFundDetailsView();
            }
            return;
        }
        // The link needs both a lots key in details and a non-null detailAction. A missing totals
        // object yields 0, so the link then shows ¥0.00 rather than a dash.
        if (accountData.details != null && accountData.details.has("lots") && detailAction != null) {
            JSONObject totals = accountData.details.optJSONObject("totals");
            long withdrawable = totals == null ? 0 : totals.optLong("withdrawable");
            addWithTopMargin(container, makeLinkText(
                    "体验金利润提现  " + formatMoney(withdrawable) + "  ›", detailAction, true), 0);
        }
        // Both withdraw forms share this header and the two-cell balance row; only their picker,
        // fields and button differ.
        addHeaderCard("申请提现", "查看提现方式与历史记录", false, false);
        // Unconfigured form: the withdrawable cell is always a dash, and the frozen cell is
        // settleTime, dashed while startTime is negative. The picker hands the tapped index to
        // IndexSetter(this, 3).
        if (!withdrawEnabled || withdrawConfig == null || payoutAccount == null) {
            addBalanceRow(new String[]{"可提现金额（CNY）", "冻结资金"}, new String[]{"tradeWallet", "lock"},
                    new String[]{"—", formatMoneyOrDash(accountData.settleTime)});
            LinearLayout configForm = newCard();
            addSectionTitle(configForm, "提现方式");
            addSegmentedPicker(configForm, new String[]{"银行卡提现", "USDT 提现"}, new String[]{"fundBank", "fundUsdt"},
                    usdtMode ? 1 : 0, new IndexSetter(this, 3));
            addSectionTitle(configForm, usdtMode ? "提现地址" : "提现银行卡");
            addWithTopMargin(configForm,
                    makeLinkText(usdtMode ? "未配置 USDT 收款地址 ›" : "未绑定提现银行卡 ›",
                            new BalanceAction(this, 10), false), 5);
            addSectionTitle(configForm, "提现金额");
            // Typed text goes to ValueConsumer(this, 3); the field is refilled from withdrawInput
            // on each rebuild.
            addAmountInput(configForm, "请输入提现金额", withdrawInput, new ValueConsumer(this, 3),
                    "全部提现", new BalanceAction(this, 11));
            // This branch adds its button disabled, so the submit path below is reached only
            // through the configured form.
            addNotice(configForm, "提现说明", "银行卡与 USDT 出款渠道尚未接入。");
            addButton(configForm, "确认提现", false, new BalanceAction(this, 12));
            addWithTopMargin(container, configForm, 9);
            return;
        }
        // Configured form: the withdrawable cell shows startTime unless withdrawals are banned.
        addBalanceRow(new String[]{"可提现金额（CNY）", "冻结资金"}, new String[]{"tradeWallet", "lock"},
                new String[]{withdrawBanned ? "—" : formatMoney(accountData.startTime),
                        formatMoneyOrDash(accountData.settleTime)});
        {
            LinearLayout card = newCard();
            addSectionTitle(card, "提现方式");
            addSegmentedPicker(card, new String[]{"微信提现", "支付宝提现"},
                    new String[]{"fundWechat", "fundAlipay"}, paymentMethod, new IndexSetter(this, 2));
            addSectionTitle(card, "收款二维码");
            if (qrBitmap != null) {
                ImageView preview = new ImageView(activity);
                preview.setImageBitmap(qrBitmap);
                preview.setContentDescription("收款二维码预览");
                card.addView(preview, new LinearLayout.LayoutParams(dp(112), dp(112)));
            }
            addWithTopMargin(card, makeLinkText(
                    qrBitmap == null ? "＋ 添加收款码" : "更换收款码", new BalanceAction(this, 6), false), 5);
            addSectionTitle(card, "提现金额");
            addAmountInput(card, "请输入提现金额", withdrawInput, new ValueConsumer(this, 1), "全部提现", new BalanceAction(this, 7));
            addNotice(card, "提现说明", withdrawBanned ? "该账号当前已禁止提现。"
                    : "请上传与所选方式一致的本人收款码。提交后冻结申请金额，审核通过后由后台人工打款。");
            // The button is enabled only when nothing is pending and the account is not banned.
            boolean pending = withdrawPending;
            addButton(card, pending ? "处理中…" : "提交提现申请",
                    !pending && !withdrawBanned, new BalanceAction(this, 8));
            addWithTopMargin(container, card, 9);
        }
    }

    private void buildDepositView() {
        // -1 marks the total unavailable when startTime is negative, so formatMoney prints a dash
        // instead of a partial sum. Example: 10000 + 2000 + 0 + 500 hundredths shows ¥125.00.
        long total = accountData.startTime < 0 ? -1
                : accountData.startTime + accountData.openTime + accountData.closeTime + accountData.settleTime;
        addHeaderCard("账户充值", "到账后可直接用于交易", false, false);
        addBalanceRow(new String[]{"账户总资产（CNY）", "可用资金"}, new String[]{"tradeWallet", "tradeEye"},
                new String[]{formatMoney(total), formatMoney(accountData.startTime)});
        {
            LinearLayout card = newCard();
            addSectionTitle(card, "充值方式");
            // Two pickers share depositChannel: the first row uses indices 0–2 directly, the
            // second subtracts 3, so channel 4 selects its second tile. An out-of-range index such
            // as -3 for channel 0 matches no tile, so for channels 0–4 exactly one tile across
            // both rows is marked.
            addSegmentedPicker(card, new String[]{paymentLabels[0], paymentLabels[1], paymentLabels[2]},
                    new String[]{"fundBank", "fundAlipay", "fundWechat"}, depositChannel,
                    new IndexSetter(this, 0));
            addSegmentedPicker(card, new String[]{paymentLabels[3], paymentLabels[4]},
                    new String[]{"fundUsdt", "fundSupport"}, depositChannel - 3,
                    new IndexSetter(this, 1));
            addSectionTitle(card, "充值金额");
            // Two rows of three tiles; the last tile switches to a custom amount.
            for (int gridRow = 0; gridRow < 2; gridRow++) {
                LinearLayout amountGrid = newRow();
                for (int column = 0; column < 3; column++) {
                    // preset runs 0–5; the ternaries keep index 5 from reading amountPresets. A
                    // preset tile is selected only outside custom mode and when its value equals
                    // presetAmount.
                    int preset = gridRow * 3 + column;
                    if (column > 0) {
                        addSpacer(amountGrid, 5);
                    }
                    addWeighted(amountGrid, makeMethodTile(preset == 5 ? "自定义 ›" : "¥" + String.format(Locale.US, "%,d", amountPresets[preset]), "",
                            preset == 5 ? customAmountMode : !customAmountMode && presetAmount == amountPresets[preset],
                            new ValueRunnable(this, preset, 0)));
                }
                addWithTopMargin(card, amountGrid, 6);
            }
            // The summary row is built now but attached at the end, so a custom amount field added
            // in between sits above it.
            LinearLayout summaryRow = newRow();
            setPaddingDp(summaryRow, 8, 10, 8, 10);
            summaryRow.setBackground(roundedBackground(-462877, 10, -462877));
            // The amount label exists before the custom field so ActionConsumer(this, amount, 5)
            // can be handed this TextView.
            TextView amount = makeText(balanceText(), 15, -16754122, true);
            if (customAmountMode) {
                String initial = customInput;
                Consumer store = new ActionConsumer(this, amount, 5);
                addAmountInput(card, "请输入登记金额", initial, store, null, null);
            }
            ViewGroup methodGroup = newVerticalLayout();
            setPaddingDp(methodGroup, 6, 0, 4, 0);
            methodGroup.addView(makeText("选择金额", 11, -15656682, false));
            methodGroup.addView(amount);
            addWeighted(summaryRow, methodGroup);
            // Only channel 4 gets the registered status; every other channel shows not opened,
            // matching the notice text and the button, which is enabled only for channel 4.
            TextView channel = makeText(depositChannel == 4 ? "后台登记" : "尚未开通", 14, -15656682, true);
            ViewGroup statusGroup = newVerticalLayout();
            setPaddingDp(statusGroup, 6, 0, 4, 0);
            statusGroup.addView(makeText("到账状态", 11, -15656682, false));
            statusGroup.addView(channel);
            addWeighted(summaryRow, statusGroup);
            addWithTopMargin(card, summaryRow, 9);
            addNotice(card, "充值说明", depositChannel == 4
                    ? "余额由后台登记，到账后可直接交易。请勿通过本页付款。"
                    : paymentLabels[depositChannel] + "充值尚未开通。");
            addButton(card, depositChannel == 4 ? "查看充值记录" : "立即充值", depositChannel == 4,
                    new BalanceAction(this, 0));
            addWithTopMargin(this.container, card, 9);
        }
    }

    /**
     * Builds the transfer mode: banner, a two-account summary, direction tabs with an amount form,
     * and at most three transfer records from buildLedgerEntries.
     */
    private void buildTransferView() {
        ImageView banner = new ImageView(activity);
        banner.setImageResource(R.drawable.fund_transfer_banner);
        banner.setAdjustViewBounds(true);
        banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        banner.setContentDescription("账户资金划转，在不同账户之间灵活调配资金");
        // The rounded background plus clipToOutline trims the banner image to 15dp corners.
        banner.setBackground(roundedBackground(-16_559_040, 15, -16_559_040));
        banner.setClipToOutline(true);
        addWithTopMargin(container, banner, 0);
        LinearLayout accounts = newRow();
        setPaddingDp(accounts, 8, 8, 8, 8);
        accounts.setBackground(roundedBackground(-1033, 15, -1449511));
        accounts.setElevation(dp(2));
        // The funds-account cell is a fixed not-opened label; only the trading account shows a
        // figure.
        addWeighted(accounts, makeActionRow("资金账户", "tradeWallet", "未开通", new BalanceAction(this, 1)));
        View accountDivider = new View(activity);
        accountDivider.setBackgroundColor(-1449511);
        accounts.addView(accountDivider, new LinearLayout.LayoutParams(dp(1), dp(32)));
        // Sum of all four balance fields; formatMoneyOrDash dashes it whenever startTime is
        // negative, even if the other fields would make the sum non-negative.
        String available = formatMoneyOrDash(accountData.startTime + accountData.openTime
                + accountData.closeTime + accountData.settleTime);
        addWeighted(accounts, makeActionRow("交易账户", "marketBars", available, new UiTask(this, available, 22)));
        addWithTopMargin(container, accounts, 0);
        LinearLayout card = newCard();
        addSectionTitle(card, "划转方向");
        LinearLayout directionRow = newRow();
        // The first tab is funds-to-trading (false) and the second trading-to-funds (true);
        // tradingSelected decides which is marked.
        addWeighted(directionRow, makeDirectionTab(false));
        addSpacer(directionRow, 8);
        addWeighted(directionRow, makeDirectionTab(true));
        addWithTopMargin(card, directionRow, 6);
        addSectionTitle(card, "划转金额");
        addAmountInput(card, "请输入划转金额", transferInput, new ValueConsumer(this, 0), "全部划转", new BalanceAction(this, 2));
        addNotice(card, "划转说明", "资金账户开通后可使用账户划转。");
        addButton(card, "确认划转", true, new BalanceAction(this, 4));
        addWithTopMargin(container, card, 9);
        LinearLayout records = newCard();
        LinearLayout recordHeader = newRow();
        recordHeader.addView(makeText("划转记录", 16, -15656682, true), new LinearLayout.LayoutParams(0, -2, 1));
        recordHeader.addView(makeLinkText("全部记录 ›", new BalanceAction(this, 5), false));
        records.addView(recordHeader);
        ArrayList<LedgerEntry> entries = buildLedgerEntries();
        int shown = 0;
        int index = 0;
        // Draws only kind 5 entries, transfer_out and transfer_in, in list order; the break after
        // the third row caps the card at three, leaving later entries to the full-records link.
        while (index < entries.size()) {
            int current = index;
            LedgerEntry item = entries.get(index);
            if (item.kind == 5) {
                JSONObject detailPayload = item.payload;
                // transfer_out is drawn as trading-to-funds with the left arrow and the warning
                // colors; any other kind 5 entry as funds-to-trading.
                boolean out = "transfer_out".equals(detailPayload.optString("kind"));
                LinearLayout transferRow = newRow();
                setPaddingDp(transferRow, 0, 7, 0, 7);
                transferRow.addView(makeIconBadge(out ? "fundArrowLeft" : "fundArrowRight",
                        out ? -3_661_522 : -16_754_122, out ? -6_688 : -1_641_495, 27),
                        new LinearLayout.LayoutParams(dp(27), dp(27)));
                LinearLayout body = newVerticalLayout();
                setPaddingDp(body, 7, 0, 2, 0);
                body.addView(makeText(out ? "交易账户 → 资金账户" : "资金账户 → 交易账户", 12, -15656682, true));
                // created_at is epoch milliseconds; zero or a missing key shows a dash instead of
                // a 1970 date.
                long time = detailPayload.optLong("created_at");
                body.addView(makeText(time > 0 ? dateTimeFormat.format(Instant.ofEpochMilli(time)) : "—", 10, -11051431, false));
                transferRow.addView(body, new LinearLayout.LayoutParams(0, -2, 1.0f));
                // Only the presence of amount is checked, so a stored zero prints 0.00;
                // formatSigned reads it as hundredths.
                TextView amount = makeText(detailPayload.has("amount") ? formatSigned(detailPayload.optLong("amount")) : "—",
                        13, -16754122, true);
                setPaddingDp(amount, 3, 0, 7, 0);
                transferRow.addView(amount);
                TextView status = makeText("已记账", 10, -16754122, true);
                setPaddingDp(status, 6, 4, 6, 4);
                status.setBackground(roundedBackground(-1641495, 12, -1641495));
                transferRow.addView(status);
                addDivider(records);
                records.addView(transferRow);
                shown++;
                if (shown == 3) {
                    break;
                }
            }
            index = current + 1;
        }
        // The empty text tells a null terms array (records unavailable) apart from an array with
        // no transfers.
        if (shown == 0) {
            TextView empty = makeText(accountData.terms != null ? "暂无划转记录" : "资金记录暂不可用", 12, -11051431, false);
            empty.setGravity(Gravity.CENTER);
            setPaddingDp(empty, 0, 15, 0, 15);
            addWithTopMargin(records, empty, 0);
        }
        addWithTopMargin(container, records, 9);
    }

    /**
     * Builds the details mode: total-asset header with hide toggle, three balance cells, income
     * and expense sums for the window, three tabs, filter chips and a five-column table.
     */
    private void buildFundDetailsView() {
        long total = accountData.startTime < 0 ? -1
                : accountData.startTime + accountData.openTime + accountData.closeTime + accountData.settleTime;
        // Margin is openTime and the frozen cell combines settleTime and closeTime; both are
        // dashed while startTime is negative.
        addHeaderCard("账户总资产（CNY）", formatMoney(total), true, true);
        addBalanceRow(new String[]{"可用资金", "持仓保证金", "冻结资金"},
                new String[]{"tradeWallet", "tradeShieldCheck", "layers"},
                new String[]{formatMoney(accountData.startTime), formatMoneyOrDash(accountData.openTime),
                        formatMoneyOrDash(accountData.settleTime + accountData.closeTime)});
        ArrayList<LedgerEntry> entries = buildLedgerEntries();
        // cutoff is epoch milliseconds; with historyDays 7, anything created more than 7 ×
        // 86,400,000 ms ago is skipped. A missing created_at reads as 0, which is below any such
        // cutoff, so those entries are skipped too.
        long cutoff = Instant.now().minus(Duration.ofDays(historyDays)).toEpochMilli();
        long income = 0;
        long expense = 0;
        // Kind 6 bonus entries and entries with no computed change are left out. item.timestamp is
        // summed as a signed change: positive adds to income, zero or negative to expense, so
        // expense stays at or below zero and prints with its minus.
        for (LedgerEntry item : entries) {
            if (item.kind == 6 || item.timestamp == null || item.payload.optLong("created_at") < cutoff) {
                continue;
            }
            if (item.timestamp > 0) {
                income += item.timestamp;
            } else {
                expense += item.timestamp;
            }
        }
        LinearLayout summaryRow = newRow();
        // Both totals fall back to a dash when terms is null, rather than showing 0.00.
        addWeighted(summaryRow, makeAccountCard(-16_754_122, -1_182_229, "所列资金收入",
                accountData.terms == null ? "—" : formatSigned(income), "tradeDeposit"));
        addSpacer(summaryRow, 7);
        addWeighted(summaryRow, makeAccountCard(-3_661_522, -4_373, "所列资金支出",
                accountData.terms == null ? "—" : formatSigned(expense), "tradeWithdraw"));
        addWithTopMargin(container, summaryRow, 10);
        String[] tabNames = {"资金明细", "出入金记录", "划转记录"};
        LinearLayout tabRow = newRow();
        // Tab indices 0–2 match ledgerTab and are passed to IndexedClickListener. The 2dp
        // indicator view is added to every tab but given a background only when selected, so all
        // tabs keep the same layout.
        for (int index = 0; index < 3; index++) {
            LinearLayout tab = newVerticalLayout();
            tab.setGravity(Gravity.CENTER);
            tab.setMinimumHeight(dp(39));
            TextView label = makeText(tabNames[index], 12, ledgerTab == index ? -16_754_122 : -15_656_682, true);
            label.setGravity(Gravity.CENTER);
            tab.addView(label, new LinearLayout.LayoutParams(-1, dp(32)));
            android.view.View indicator = new android.view.View(activity);
            if (ledgerTab == index) {
                indicator.setBackground(roundedBackground(-16_754_122, 3, -16_754_122));
            }
            tab.addView(indicator, new LinearLayout.LayoutParams(dp(20), dp(2)));
            tab.setContentDescription(tabNames[index]);
            tab.setSelected(ledgerTab == index);
            tab.setOnClickListener(new IndexedClickListener(this, index, 3));
            addWeighted(tabRow, tab);
        }
        // The label follows historyDays, so the default reads as the last 7 days.
        tabRow.addView(makeLinkText("近" + historyDays + "天 ﹀", new BalanceAction(this, 9), false),
                new LinearLayout.LayoutParams(dp(65), dp(36)));
        addWithTopMargin(container, tabRow, 11);
        HorizontalScrollView filterScroll = new HorizontalScrollView(activity);
        filterScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout filterRow = newRow();
        for (int index = 0; index < filterLabels.length; index++) {
            // Chip visibility by tab: tab 0 shows all eight, tab 1 only indices 0–2, tab 2 only 0
            // and 5, the transfer filter.
            if ((ledgerTab != 1 || index <= 2) && (ledgerTab != 2 || index == 0 || index == 5)) {
                android.view.View chip = makeMethodOption(filterLabels[index], filterKeys[index],
                        historyFilter == index, new ValueRunnable(this, index, 1));
                chip.setSelected(historyFilter == index);
                filterRow.addView(chip);
                addSpacer(filterRow, 5);
            }
        }
        filterScroll.addView(filterRow);
        addWithTopMargin(container, filterScroll, 8);
        // The list card starts with a shaded header row whose five weighted cells match the data
        // rows below.
        LinearLayout list = newCard();
        LinearLayout headerRow = newRow();
        setPaddingDp(headerRow, 7, 7, 7, 7);
        headerRow.setBackground(roundedBackground(-791_066, 8, -791_066));
        // These weights, 0.95, 1.10, 0.90, 0.86 and 0.72, must match those used in each data row,
        // or the columns will not line up.
        addStatCell(headerRow, "时间", 0.95f, -11_051_431, false, 10);
        addStatCell(headerRow, "业务类型", 1.10f, -11_051_431, true, 10);
        addStatCell(headerRow, "变动金额", 0.90f, -11_051_431, false, 10);
        addStatCell(headerRow, "可用余额", 0.86f, -11_051_431, false, 10);
        addStatCell(headerRow, "状态", 0.72f, -11_051_431, false, 10);
        list.addView(headerRow);
        int shown = 0;
        for (LedgerEntry item : entries) {
            JSONObject payload = item.payload;
            // bonus covers kind 2, the withdraw kinds, and the synthetic bonus_profit requests
            // that buildLedgerEntries files under kind 6.
            boolean bonus = item.kind == 2 || "bonus_profit".equals(payload.optString("kind"));
            // A row is skipped when it is outside the window, fails the filter or fails the tab.
            // Filter 2 keeps only bonus rows, filter 0 keeps all, any other keeps item.kind equal
            // to it. Tab 1 keeps kind 1 or bonus rows; tab 2 keeps kind 5. Example: tab 1 with
            // filter 1 leaves only credit rows.
            if (payload.optLong("created_at") < cutoff
                    || !(historyFilter == 2 ? bonus : historyFilter == 0 || historyFilter == item.kind)
                    || ledgerTab == 1 && item.kind != 1 && !bonus
                    || ledgerTab == 2 && item.kind != 5) {
                continue;
            }
            Long timestamp = item.timestamp;
            String kind = payload.optString("kind");
            // bonus_credit titles split on the lot id: a grant- prefix, the value migrated, or
            // anything else. Unlisted kinds fall back to the filter label for item.kind, which
            // stays in range because buildLedgerEntries only produces kinds 1–7.
            String title = switch (kind) {
                case "withdraw_requested" -> "提现申请";
                case "game_settlement" -> "游戏结算入账";
                case "credit" -> "充值登记";
                case "position_close" -> "平仓结算";
                case "entrust_fill" -> "委托成交";
                case "entrust_hold" -> "委托冻结";
                case "game_reserve" -> "游戏订单冻结";
                case "game_cancel" -> "游戏撤单退回";
                case "withdraw_rejected" -> "提现退回";
                case "balance_reset" -> "可用交易资金清零";
                case "entrust_cancel" -> "撤单退回";
                case "bonus_credit" ->
                        payload.optString("lot").startsWith("grant-")
                                ? "后台发放体验金" : "migrated".equals(payload.optString("lot"))
                                ? "历史余额转入" : "签到体验金";
                case "position_open" -> "开仓扣款";
                case "bonus_profit" -> "体验金利润提现";
                case "withdraw_approved" -> "paid".equals(payload.optString("payoutStatus"))
                        ? "提现已打款" : "提现审核";
                default -> filterLabels[item.kind];
            };
            // Only withdraw and bonus-profit kinds carry a progress status: withdraw_requested
            // reads payoutStatus, bonus_profit reads status, with different defaults. Every other
            // kind is shown as booked.
            String status = switch (kind) {
                case "withdraw_requested" -> switch (payload.optString("payoutStatus")) {
                    case "rejected" -> "已退回";
                    case "paid" -> "已打款";
                    case "approved" -> "待打款";
                    default -> "已提交";
                };
                case "withdraw_rejected" -> "已退回";
                case "bonus_profit" -> switch (payload.optString("status")) {
                    case "rejected" -> "已退回";
                    case "paid" -> "已打款";
                    case "approved" -> "待打款";
                    default -> "待审核";
                };
                case "withdraw_approved" -> "paid".equals(payload.optString("payoutStatus"))
                        ? "已打款" : "已审核";
                default -> "已记账";
            };
            // The single space of the MM-dd HH:mm:ss pattern is later replaced with a newline, so
            // the cell shows date over time.
            String when = payload.optLong("created_at") > 0
                    ? shortDateFormat.format(Instant.ofEpochMilli(payload.optLong("created_at"))) : "—";
            String amountText = timestamp == null ? "—" : formatSigned(timestamp);
            LinearLayout row = newRow();
            setPaddingDp(row, 6, 7, 6, 7);
            addStatCell(row, when.replace(" ", "\n"), 0.95f, -11_051_431, false, 9);
            LinearLayout typeCell = newRow();
            // The icon key comes from filterKeys by kind; a negative change takes the warning
            // color, while positive, zero or null take the normal one.
            typeCell.addView(new IconView2(activity, filterKeys[item.kind],
                    timestamp != null && timestamp < 0 ? -3_661_522 : -16_754_122),
                    new LinearLayout.LayoutParams(dp(12), dp(12)));
            TextView typeLabel = makeText(title, 11, -15656682, true);
            setPaddingDp(typeLabel, 3, 0, 0, 0);
            typeLabel.setMaxLines(2);
            typeCell.addView(typeLabel, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(typeCell, new LinearLayout.LayoutParams(0, -2, 1.1f));
            int amountColor = timestamp != null && timestamp < 0 ? -3_661_522 : -16_754_122;
            addStatCell(row, amountText, 0.90f, amountColor, true, 11);
            // Kind 6 rows show a fixed bonus label in the balance column, since their synthetic
            // payloads have no available field; others show available when present.
            addStatCell(row, item.kind == 6 ? "体验金" : payload.has("available")
                    ? formatMoney(payload.optLong("available")) : "—", 0.86f, -15_656_682, true, 10);
            TextView statusCell = makeText(status, 9, -16_754_122, true);
            statusCell.setGravity(Gravity.CENTER);
            statusCell.setMaxLines(1);
            statusCell.setBackground(roundedBackground(-1_511_199, 12, -1_511_199));
            row.addView(statusCell, new LinearLayout.LayoutParams(0, dp(23), 0.72f));
            row.setContentDescription(title + " " + when + " " + status);
            // The listener receives every value already computed for the row, so its detail shows
            // the same title, time, status and amount text as the table.
            row.setOnClickListener(new RecordClickListener(this, item, kind, title, when, payload, status, amountText));
            addDivider(list);
            list.addView(row);
            shown++;
        }
        if (shown == 0) {
            TextView empty = makeText(accountData.terms != null ? "暂无符合条件的记录" : "资金记录暂不可用", 12,
                    -11_051_431, false);
            empty.setGravity(Gravity.CENTER);
            setPaddingDp(empty, 0, 15, 0, 15);
            addWithTopMargin(list, empty, 0);
        }
        addWithTopMargin(container, list, 10);
    }

    /**
     * Shows a modal card: a gradient hero with title, subtitle, optional illustration and close
     * button, then one row per ConversationKey, then a dismiss button. Each row uses kind as the
     * icon key, id as the label and extra as the value; index is the value color, and group
     * switches the value to a small badge.
     */
    public final void showDetailDialog(String title, String subtitle, int heroImageRes, ConversationKey... rows) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setTag("fund-ledger-detail");
        panel.setBackground(gradientBackground(-918_796, -1, 21));
        panel.setClipToOutline(true);

        FrameLayout hero = new FrameLayout(activity);
        int[] heroColors = {-5_379_115, -1_968_405, -262_661};
        hero.setBackground(new GradientDrawable(GradientDrawable.Orientation.TR_BL, heroColors));
        if (heroImageRes != 0) {
            ImageView illustration = new ImageView(activity);
            illustration.setImageResource(heroImageRes);
            illustration.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams illustrationParams = new FrameLayout.LayoutParams(dp(119), dp(82),
                    Gravity.END | Gravity.BOTTOM);
            illustrationParams.rightMargin = dp(13);
            hero.addView(illustration, illustrationParams);
        }
        LinearLayout heroText = new LinearLayout(activity);
        heroText.setOrientation(LinearLayout.VERTICAL);
        // With an illustration the right padding is 120dp, so the text clears the 119dp image
        // anchored bottom-end; without one, 54dp clears the 40dp close button and its 8dp margin.
        setPaddingDp(heroText, 17, 25, heroImageRes == 0 ? 54 : 120, 16);
        heroText.setMinimumHeight(dp(103));
        heroText.addView(makeText(title, 23, -16754122, true));
        TextView subtitleView = makeText(subtitle, 12, -11051431, false);
        setPaddingDp(subtitleView, 0, 5, 0, 0);
        heroText.addView(subtitleView);
        hero.addView(heroText);
        // The close button sits over the hero's top-end corner, above the text layer added before
        // it.
        TextView closeButton = makeText("×", 25, -16754122, true);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setContentDescription("关闭");
        closeButton.setBackground(roundedBackground(663340973, 24, 0));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP | Gravity.END);
        closeParams.setMargins(0, dp(8), dp(8), 0);
        hero.addView(closeButton, closeParams);
        panel.addView(hero);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        setPaddingDp(body, 14, 10, 14, 17);
        panel.addView(body);
        LinearLayout details = new LinearLayout(activity);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setBackground(roundedBackground(-1_051_664, 13, -1_183_507));
        setPaddingDp(details, 12, 2, 12, 2);
        body.addView(details);
        // Dividers go only between rows, so n rows get n-1 dividers and an empty rows array leaves
        // the details box empty.
        for (int index = 0; index < rows.length; index++) {
            if (index > 0) {
                addDivider(details);
            }
            ConversationKey item = rows[index];
            LinearLayout row = newRow();
            row.setMinimumHeight(dp(44));
            setPaddingDp(row, 0, 5, 0, 5);
            row.addView(new IconView2(activity, item.kind, -16754122),
                    new LinearLayout.LayoutParams(dp(19), dp(19)));
            TextView label = makeText(item.id, 13, -15656682, false);
            setPaddingDp(label, 7, 0, 4, 0);
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1.0f));
            // A grouped row whose color equals -16754122 gets a check prefix and the matching
            // badge fill; any other group color uses the alternate fill.
            String displayValue = item.group && item.index == -16754122 ? "✓ " + item.extra : item.extra;
            TextView value = makeText(displayValue, item.group ? 12 : 15, item.index, true);
            if (item.group) {
                setPaddingDp(value, 8, 4, 8, 4);
                value.setBackground(roundedBackground(item.index == -16754122 ? -2_493_985 : -3_625, 14, 0));
            }
            row.addView(value);
            details.addView(row);
        }
        // Both this button and the close button only dismiss the dialog; neither runs any other
        // action.
        TextView okButton = makeText("知道了", 16, -1, true);
        okButton.setGravity(Gravity.CENTER);
        okButton.setBackground(gradientBackground(-16_156_348, -16_758_993, 26));
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(-1, dp(46));
        okParams.topMargin = dp(17);
        body.addView(okButton, okParams);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(panel);
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // Zero view spacing lets the panel's rounded background reach the dialog edges, and the
        // transparent window background set after show() keeps the default frame from drawing
        // behind those corners.
        dialog.setView(scrollView, 0, 0, 0, 0);
        closeButton.setOnClickListener(view -> dialog.dismiss());
        okButton.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
        // getWindow can return null, so sizing happens only when a window exists: width is 410dp
        // or the screen width minus 28dp, whichever is smaller; e.g. on a 360dp-wide screen it is
        // 332dp. Height wraps the content.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(
                    Math.min(dp(410), activity.getResources().getDisplayMetrics().widthPixels - dp(28)), -2);
        }
    }

    /**
     * Values are hundredths: 1250 gives +12.50 and -300 gives -3.00, with the minus coming from
     * the formatter; zero gets no sign. No currency symbol is added, unlike formatSignedMoney.
     */
    public final String formatSigned(long value) {
        if (hideAmounts) {
            return "••••";
        }
        String sign = value > 0 ? "+" : "";
        return sign + String.format(Locale.US, "%,.2f", BigDecimal.valueOf(value, 2));
    }

    /**
     * The stroke is always 1dp; passing the fill color as strokeColor makes it invisible, and 0
     * draws a transparent stroke.
     */
    public final GradientDrawable roundedBackground(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * Fixed 30dp height, up to two lines; the text shrinks uniformly in 1sp steps from textSize
     * down to 7sp to fit.
     */
    public final void addStatCell(LinearLayout row, String text, float weight, int color, boolean bold, int textSize) {
        TextView cell = makeText(text, textSize, color, bold);
        cell.setGravity(Gravity.CENTER);
        cell.setMaxLines(2);
        cell.setAutoSizeTextTypeUniformWithConfiguration(7, textSize, 1, 2);
        row.addView(cell, new LinearLayout.LayoutParams(0, dp(30), weight));
    }

    /**
     * textSize is in sp, TextView's default unit; non-bold text leaves the theme typeface
     * untouched.
     */
    public final TextView makeText(String value, int textSize, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(textSize);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    public final void addSectionTitle(LinearLayout parent, String value) {
        addWithTopMargin(parent, makeText(value, 16, -15656682, true), 10);
    }

    /**
     * The value line goes through makeBigText, so long amounts shrink within 24dp instead of
     * wrapping; tapping anywhere in the row runs action.
     */
    public final LinearLayout makeActionRow(String title, String icon, String value, Runnable action) {
        LinearLayout row = newRow();
        setPaddingDp(row, 6, 0, 6, 0);
        row.addView(makeIconBadge(icon, -16754122, -1117467, 30), new LinearLayout.LayoutParams(dp(30), dp(30)));
        LinearLayout text = newVerticalLayout();
        setPaddingDp(text, 6, 0, 2, 0);
        text.addView(makeText(title, 11, -15656682, true));
        text.addView(makeBigText(value, 16, -16754122, 24));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0f));
        row.addView(new IconView2(activity, "fundForward", -11051431), new LinearLayout.LayoutParams(dp(12), dp(12)));
        row.setOnClickListener(v -> action.run());
        return row;
    }

    /**
     * tradingOut true draws the trading-to-funds tab. The tab is selected when tradingSelected has
     * the same value, and only the selected tab gets the check badge.
     */
    public final FrameLayout makeDirectionTab(boolean tradingOut) {
        boolean selected = tradingSelected == tradingOut;
        String label = tradingOut ? "交易账户 → 资金账户" : "资金账户 → 交易账户";
        FrameLayout tab = new FrameLayout(activity);
        tab.setBackground(roundedBackground(selected ? -1_050_643 : -1033, 10,
                selected ? -15_301_798 : -1_449_511));
        tab.setElevation(dp(1));
        LinearLayout row = newRow();
        setPaddingDp(row, 6, 0, 5, 0);
        int color = selected ? -16_754_122 : -15_656_682;
        row.addView(makeIconBadge(tradingOut ? "fundArrowLeft" : "fundArrowRight", color,
                selected ? -2_888_225 : -857_117, 21),
                new LinearLayout.LayoutParams(dp(21), dp(21)));
        TextView labelView = makeBigText(label, 11, color, 22);
        setPaddingDp(labelView, 3, 0, 2, 0);
        labelView.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(labelView, new LinearLayout.LayoutParams(0, dp(22), 1));
        if (selected) {
            row.addView(makeIconBadge("requestCheck", -1, -16754122, 14), new LinearLayout.LayoutParams(dp(14), dp(14)));
        }
        tab.addView(row, new FrameLayout.LayoutParams(-1, dp(45)));
        tab.setSelected(selected);
        tab.setFocusable(true);
        tab.setContentDescription(label);
        tab.setOnClickListener(new ClickHandler2(this, tradingOut, 3));
        return tab;
    }

    /**
     * enabled chooses the gradient and adds elevation only; the click listener is attached in both
     * cases, so action runs even for a button drawn as disabled.
     */
    public final void addButton(LinearLayout parent, String label, boolean enabled, Runnable action) {
        TextView button = makeText(label, 16, -1, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(enabled
                ? gradientBackground(-16_282_796, -16_758_737, 24)
                : gradientBackground(-11_763_348, -13_277_872, 24));
        button.setOnClickListener(v -> action.run());
        if (enabled) {
            button.setElevation(dp(2));
        }
        addWithHeight(parent, button, 12, 48);
    }

    /**
     * -2 is WRAP_CONTENT, which addWithHeight passes through unscaled.
     */
    public final void addWithTopMargin(LinearLayout parent, android.view.View child, int topMarginDp) {
        addWithHeight(parent, child, topMarginDp, -2);
    }

    /**
     * Width is MATCH_PARENT. A negative heightDp is kept as a LayoutParams constant; anything else
     * is converted from dp, so 48 becomes dp(48).
     */
    public final void addWithHeight(LinearLayout parent, android.view.View child, int topMarginDp, int heightDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, heightDp < 0 ? heightDp : dp(heightDp));
        params.topMargin = dp(topMarginDp);
        parent.addView(child, params);
    }

    /**
     * The label keeps its natural width and the text takes the rest of the row, wrapping as
     * needed.
     */
    public final void addNotice(LinearLayout parent, String label, String value) {
        LinearLayout row = newRow();
        setPaddingDp(row, 9, 8, 9, 8);
        row.setBackground(roundedBackground(-462877, 9, -462877));
        TextView icon = makeText("ⓘ  " + label, 11, -6987744, true);
        setPaddingDp(icon, 0, 0, 8, 0);
        row.addView(icon);
        row.addView(makeText(value, 11, -15656682, false), new LinearLayout.LayoutParams(0, -2, 1.0f));
        addWithTopMargin(parent, row, 9);
    }

    /**
     * The stored text is set before the watcher is attached, so refilling the field on a rebuild
     * does not call callback. The keyboard is numeric with decimals and no sign. When actionLabel
     * is null, no link is added and action may be null.
     */
    public final void addAmountInput(LinearLayout parent, String hint, String currentValue,
                                     Consumer callback, String actionLabel, Runnable action) {
        LinearLayout row = newRow();
        setPaddingDp(row, 9, 0, 5, 0);
        row.setBackground(roundedBackground(-198413, 9, -1449511));
        row.addView(makeText("¥", 17, -15656682, true));
        EditText input = new EditText(activity);
        input.setTextSize(13);
        input.setTextColor(-15656682);
        input.setHintTextColor(-11051431);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint(hint);
        input.setText(currentValue);
        input.setBackgroundColor(0);
        setPaddingDp(input, 7, 0, 2, 0);
        input.addTextChangedListener(new ChangeWatcher(16, callback));
        row.addView(input, new LinearLayout.LayoutParams(0, dp(43), 1));
        if (actionLabel != null) {
            row.addView(makeLinkText(actionLabel, action, false));
        }
        addWithTopMargin(parent, row, 6);
    }

    /**
     * The corner radius equals sizeDp, at least half the side, so the badge is fully rounded; the
     * icon is centered with 4dp left on each side.
     */
    public final FrameLayout makeIconBadge(String icon, int color, int backgroundColor, int sizeDp) {
        FrameLayout badge = new FrameLayout(activity);
        badge.setBackground(roundedBackground(backgroundColor, sizeDp, backgroundColor));
        badge.addView(new IconView2(activity, icon, color),
                new FrameLayout.LayoutParams(dp(sizeDp - 8), dp(sizeDp - 8), Gravity.CENTER));
        return badge;
    }

    /**
     * A negative value means unavailable and prints a dash even while amounts are hidden;
     * otherwise 123456 hundredths prints ¥1,234.56, or the mask.
     */
    public final String formatMoney(long value) {
        if (value < 0) {
            return "—";
        }
        return hideAmounts ? "••••" : String.format(Locale.US, "¥%,.2f", BigDecimal.valueOf(value, 2));
    }

    /**
     * Dashes any value while the snapshot's startTime is negative; used for sums and secondary
     * figures drawn next to the main balance.
     */
    public final String formatMoneyOrDash(long value) {
        return formatMoney(accountData.startTime < 0 ? -1 : value);
    }

    public final LinearLayout makeAccountCard(int textColor, int backgroundColor, String label, String value, String icon) {
        LinearLayout card = newRow();
        setPaddingDp(card, 9, 9, 8, 9);
        card.setBackground(roundedBackground(backgroundColor, 11, backgroundColor));
        card.addView(makeIconBadge(icon, textColor, -1033, 23),
                new LinearLayout.LayoutParams(dp(25), dp(25)));
        LinearLayout text = newVerticalLayout();
        setPaddingDp(text, 6, 0, 0, 0);
        text.addView(makeText(label, 10, -15656682, true));
        text.addView(makeBigText(value, 16, textColor, 21));
        card.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0f));
        return card;
    }

    /**
     * 14dp corners, 1dp border and 1dp elevation; builders fill it with sections and then attach
     * it with a top margin.
     */
    public final LinearLayout newCard() {
        LinearLayout card = newVerticalLayout();
        card.setBackground(roundedBackground(-1033, 14, -1449511));
        setPaddingDp(card, 10, 7, 10, 10);
        card.setElevation(dp(1));
        return card;
    }

    /**
     * Three icon keys map to bundled brand images drawn at 20dp; any other non-empty key is drawn
     * by IconView2 at 13dp, with a separate color for fundSupport when unselected. An empty key
     * adds no icon, leaving the label as the only child.
     */
    public final LinearLayout makeMethodOption(String label, String icon, boolean selected, Runnable action) {
        LinearLayout option = newRow();
        option.setGravity(Gravity.CENTER);
        option.setMinimumHeight(dp(36));
        setPaddingDp(option, 5, 3, 5, 3);
        option.setBackground(selected ? gradientBackground(-16_283_563, -16_758_223, 12)
                : roundedBackground(-1033, 12, -1449511));
        int textColor = selected ? -1 : -15656682;
        if (!icon.isEmpty()) {
            int brandDrawable = switch (icon) {
                case "fundAlipay" -> R.drawable.payment_alipay;
                case "fundWechat" -> R.drawable.payment_wechat;
                case "fundUsdt" -> R.drawable.payment_usdt;
                default -> 0;
            };
            android.view.View iconView;
            if (brandDrawable == 0) {
                iconView = new IconView2(activity, icon,
                        selected ? -1 : icon.equals("fundSupport") ? -6987744 : -16754122);
            } else {
                ImageView brand = new ImageView(activity);
                brand.setTag(icon + "-brand");
                brand.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
                brand.setImageResource(brandDrawable);
                if (brandDrawable == R.drawable.payment_wechat) {
                    brand.setBackground(roundedBackground(-16_268_960, 20, -16_268_960));
                    setPaddingDp(brand, 4, 4, 4, 4);
                } else if (brandDrawable == R.drawable.payment_usdt) {
                    brand.setBackground(roundedBackground(-1, 20, -1));
                    brand.setClipToOutline(true);
                }
                iconView = brand;
            }
            int iconSize = brandDrawable == 0 ? 13 : 20;
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(iconSize), dp(iconSize));
            iconParams.rightMargin = dp(brandDrawable == 0 ? 3 : 4);
            option.addView(iconView, iconParams);
        }
        TextView text = makeText(label, 11, textColor, true);
        text.setGravity(Gravity.CENTER);
        option.addView(text, new LinearLayout.LayoutParams(-2, -2));
        option.setContentDescription(label);
        option.setFocusable(true);
        option.setOnClickListener(v -> action.run());
        return option;
    }

    public final TextView makeLinkText(String label, Runnable action, boolean primary) {
        TextView link = makeText(label, 11, primary ? -1 : -15656682, true);
        setPaddingDp(link, 7, 4, 7, 4);
        link.setGravity(Gravity.CENTER);
        link.setMinimumHeight(dp(34));
        link.setBackground(primary
                ? gradientBackground(-16_283_563, -16_758_223, 16)
                : roundedBackground(-1033, 16, -1449511));
        link.setOnClickListener(v -> action.run());
        return link;
    }

    /**
     * Wraps a makeMethodOption so the tile, not the inner option, owns click, focus, description
     * and selection state. The label is the option's last child in both icon and no-icon cases,
     * which the cast below relies on.
     */
    public final FrameLayout makeMethodTile(String label, String icon, boolean selected, Runnable action) {
        FrameLayout tile = new FrameLayout(activity);
        LinearLayout option = makeMethodOption(label, icon, false, action);
        option.setClickable(false);
        option.setFocusable(false);
        option.setContentDescription(null);
        option.setMinimumHeight(dp(44));
        TextView labelView = (TextView) option.getChildAt(option.getChildCount() - 1);
        labelView.setMaxLines(1);
        labelView.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, 2);
        labelView.setLayoutParams(new LinearLayout.LayoutParams(0, dp(24), 1));
        labelView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tile.setBackground(roundedBackground(selected ? -1_641_495 : -1033, 12,
                selected ? -15_301_798 : -1_449_511));
        option.setBackgroundColor(0);
        if (selected) {
            labelView.setTextColor(-16_754_122);
        }
        tile.addView(option, new FrameLayout.LayoutParams(-1, -2));
        if (selected) {
            FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams(
                    dp(16), dp(16), Gravity.END | Gravity.BOTTOM);
            checkParams.rightMargin = dp(3);
            checkParams.bottomMargin = dp(3);
            tile.addView(makeIconBadge("requestCheck", -1, -16_754_122, 16), checkParams);
        }
        tile.setSelected(selected);
        tile.setFocusable(true);
        // The description is set on the tile only, since the inner option's description was
        // cleared above.
        tile.setContentDescription(label);
        tile.setOnClickListener(v -> action.run());
        return tile;
    }

    /**
     * Each tile reports its own index through callback. A selectedIndex outside the labels range
     * selects no tile, and icons must be at least as long as labels.
     */
    public final void addSegmentedPicker(LinearLayout parent, String[] labels, String[] icons,
                                         int selectedIndex, IntConsumer callback) {
        LinearLayout row = newRow();
        for (int index = 0; index < labels.length; index++) {
            if (index > 0) {
                addSpacer(row, 5);
            }
            int selected = index;
            addWeighted(row, makeMethodTile(labels[index], icons[index], selectedIndex == index,
                    () -> callback.accept(selected)));
        }
        addWithTopMargin(parent, row, 6);
    }

    public final LinearLayout newVerticalLayoutFor() {
        return newVerticalLayout();
    }

    /**
     * Unlike formatSigned, null gives a dash and the sign precedes a currency symbol, using a
     * Unicode minus: -300 gives −¥3.00 and 1250 gives +¥12.50.
     */
    public final String formatSignedMoney(Long value) {
        if (value == null) {
            return "—";
        }
        if (hideAmounts) {
            return "••••";
        }
        BigDecimal money = BigDecimal.valueOf(value, 2);
        String sign = value > 0 ? "+" : value < 0 ? "−" : "";
        return sign + "¥" + String.format(Locale.US, "%,.2f", money.abs());
    }

    public final void addDivider(LinearLayout parent) {
        android.view.View divider = new android.view.View(activity);
        divider.setBackgroundColor(-1449511);
        parent.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    /**
     * Converts dp to pixels by the display density, rounding to nearest; e.g. 12dp at density 2.75
     * gives 33px.
     */
    public final int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Merges three sources: each terms object becomes an entry of kind 1–5 or 7 with a signed
     * change, each bonus lot except the one with id legacy becomes a synthetic bonus_credit of
     * kind 6, and each bonus request a synthetic bonus_profit of kind 6 with a negated amount. A
     * null terms or details contributes nothing.
     */
    public final ArrayList<LedgerEntry> buildLedgerEntries() {
        ArrayList<LedgerEntry> list = new ArrayList<>();
        for (int index = 0; accountData.terms != null && index < accountData.terms.length(); index++) {
            JSONObject entry = accountData.terms.optJSONObject(index);
            if (entry == null) {
                continue;
            }
            // next is the following array element, or null for the last one, which therefore
            // always uses the fallback below.
            JSONObject next = accountData.terms.optJSONObject(index + 1);
            String type = entry.optString("kind");
            // Any kind not listed, such as game or position kinds, falls into kind 3.
            int kind = switch (type) {
                case "transfer_out", "transfer_in" -> 5;
                case "withdraw_requested", "withdraw_rejected", "withdraw_approved" -> 2;
                case "credit" -> 1;
                case "fee" -> 4;
                case "balance_reset" -> 7;
                default -> 3;
            };
            // Prefer the difference in available balance to the following entry; otherwise fall back to the amount.
            Long change = next != null && entry.has("available") && next.has("available")
                    ? Long.valueOf(entry.optLong("available") - next.optLong("available"))
                    : !type.equals("credit") && !type.equals("game_settlement") && !type.equals("game_reserve")
                    && !type.equals("balance_reset")
                    ? type.equals("withdraw_requested") ? Long.valueOf(-entry.optLong("amount")) : null
                    : Long.valueOf(entry.optLong("amount"));
            list.add(new LedgerEntry(entry, kind, change));
        }
        JSONArray lots = accountData.details == null ? null : accountData.details.optJSONArray("lots");
        for (int index = 0; lots != null && index < lots.length(); index++) {
            JSONObject lot = lots.optJSONObject(index);
            // Each kept lot's principal becomes a positive change, and its id is stored as lot for
            // the title lookup in the details table.
            if (lot != null && !"legacy".equals(lot.optString("id"))) {
                list.add(new LedgerEntry(ApiClient.jsonOf("kind", "bonus_credit", "created_at",
                        Long.valueOf(lot.optLong("created_at")), "lot", lot.optString("id")), 6,
                        Long.valueOf(lot.optLong("principal"))));
            }
        }
        JSONArray requests = accountData.details == null ? null : accountData.details.optJSONArray("requests");
        for (int index = 0; requests != null && index < requests.length(); index++) {
            JSONObject request = requests.optJSONObject(index);
            if (request != null) {
                // requested_at is copied into created_at so the window filter and date column also
                // work for requests; status is carried for the status column.
                list.add(new LedgerEntry(ApiClient.jsonOf("kind", "bonus_profit", "created_at",
                        Long.valueOf(request.optLong("requested_at")), "lot", request.optString("lot"), "status",
                        request.optString("status")), 6, Long.valueOf(-request.optLong("amount"))));
            }
        }
        // Sorted in descending order of the key from SequenceKeyExtractor(2), so ledger and bonus
        // entries interleave.
        list.sort(Comparator.comparingLong(new SequenceKeyExtractor(2)).reversed());
        return list;
    }

    /**
     * Single line, fixed at heightDp; the text shrinks from textSize down to 8sp to fit.
     */
    public final TextView makeBigText(String value, int textSize, int color, int heightDp) {
        TextView view = makeText(value, textSize, color, true);
        view.setMaxLines(1);
        view.setAutoSizeTextTypeUniformWithConfiguration(8, textSize, 1, 2);
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(heightDp)));
        return view;
    }

    /**
     * Height 1px: only the width matters inside a horizontal row.
     */
    public final void addSpacer(LinearLayout row, int widthDp) {
        row.addView(new android.view.View(activity), new LinearLayout.LayoutParams(dp(widthDp), 1));
    }

    public final GradientDrawable gradientBackground(int startColor, int endColor, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{startColor, endColor});
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Adds a 99dp header straight to the stored container, with LogoView filling a 153dp strip on
     * the right. withToggle puts a show/hide icon next to the title; large renders the subtitle as
     * a 32sp bold serif figure instead of a 12sp line.
     */
    public final void addHeaderCard(String title, String subtitle, boolean large, boolean withToggle) {
        FrameLayout card = new FrameLayout(activity);
        card.setBackground(gradientBackground(-16_225_200, -16_764_632, 17));
        card.setClipToOutline(true);
        FrameLayout.LayoutParams artParams = new FrameLayout.LayoutParams(dp(153), -1, Gravity.RIGHT);
        card.addView(new LogoView(activity, viewMode), artParams);
        LinearLayout text = newVerticalLayout();
        text.setGravity(Gravity.CENTER_VERTICAL);
        setPaddingDp(text, 17, 0, 0, 0);
        if (withToggle) {
            LinearLayout titleRow = newRow();
            titleRow.addView(makeText(title, 12, -1, true));
            View toggle = new IconView2(activity, hideAmounts ? "tradeEyeClosed" : "tradeEye", -1);
            toggle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            toggle.setContentDescription(hideAmounts ? "显示金额" : "隐藏金额");
            toggle.setOnClickListener(new RunnableClickListener2(this, 1));
            toggle.setPadding(dp(8), dp(8), dp(8), dp(8));
            titleRow.addView(toggle, new LinearLayout.LayoutParams(dp(40), dp(40)));
            text.addView(titleRow);
        } else {
            text.addView(makeText(title, 22, -1, true));
        }
        TextView subtitleView = makeText(subtitle, large ? 32 : 12, -1, large);
        if (large) {
            subtitleView.setTypeface(Typeface.create("serif", Typeface.BOLD));
        }
        text.addView(subtitleView);
        card.addView(text, new FrameLayout.LayoutParams(-1, -1));
        addWithHeight(container, card, 0, 99);
    }

    /**
     * labels drives the loop, so icons and values must be at least as long. Cells are separated by
     * 1dp dividers, and the first cell becomes the amount toggle only when the raw viewMode is 1
     * or 2.
     */
    public final void addBalanceRow(String[] labels, String[] icons, String[] values) {
        LinearLayout row = newRow();
        setPaddingDp(row, 5, 11, 5, 11);
        row.setBackground(roundedBackground(-1033, 15, -1449511));
        row.setElevation(dp(2));
        for (int index = 0; index < labels.length; index++) {
            if (index > 0) {
                View divider = new View(activity);
                divider.setBackgroundColor(-1449511);
                row.addView(divider, new LinearLayout.LayoutParams(dp(1), dp(30)));
            }
            LinearLayout cell = newRow();
            setPaddingDp(cell, 4, 0, 4, 0);
            cell.addView(makeIconBadge(icons[index], -16754122, -1183259, 24), new LinearLayout.LayoutParams(dp(24), dp(24)));
            LinearLayout text = newVerticalLayout();
            setPaddingDp(text, 5, 0, 0, 0);
            text.addView(makeText(labels[index], 11, -15656682, true));
            text.addView(makeBigText(values[index], 17, -16754122, 24));
            cell.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0f));
            if (index == 0 && (viewMode == 1 || viewMode == 2)) {
                text.setContentDescription(hideAmounts ? "显示金额" : "隐藏金额");
                text.setOnClickListener(new RunnableClickListener2(this, 0));
            }
            addWeighted(row, cell);
        }
        addWithTopMargin(container, row, 0);
    }

    /**
     * Plain message dialog whose single button only closes it.
     */
    public final void showAlert(String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("知道了", null).show();
    }
}
