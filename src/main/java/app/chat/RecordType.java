/*
 * Three record kinds, each carrying its display label.
 */
package app.chat;

public enum RecordType {
    WITHDRAWAL("提现记录"), TRADES("交易记录"), RECHARGE("充值记录"); public final String label; RecordType(String label) { this.label = label; }
}
