/*
 * Captures one timestamped sample of space operation throughput: per-second rates for write, read,
 * take, execute, change, update, notify acks and sends, and tiered reads and writes, plus a notify
 * registration count. The constructor rounds every rate to at most four fraction digits through
 * parseDouble and the shared four-digit formatter. NaN rates are skipped and stay 0.0. Only the
 * timestamp has a getter, and toString lists every field.
 */
package com.mileren.newwebui.websockets.events.dashboard;

import com.mileren.newwebui.utils.WebUiUtils;

public class SpaceStatisticsThroughputOperationsMessage {
    private long timestamp;
    private double writePerSecond;
    private double readPerSecond;
    private double takePerSecond;
    private double executePerSecond;
    private double changePerSecond;
    private double updatePerSecond;
    private double notifyAckPerSecond;
    private double notifySentPerSecond;
    private long notifyRegCount;
    private double writePerSecondTiered;
    private double readPerSecondTiered;

    /**
     * The last two arguments take the tiered read rate before the tiered write rate, the reverse
     * of the field order, so callers must keep this order.
     */
    public SpaceStatisticsThroughputOperationsMessage(long time, double writePerSecond, double readPerSecond, double takePerSecond,
                                                      double executePerSecond, double changePerSecond, double updatePerSecond,
                                                      double notifyAckPerSecond, double notifySentPerSecond, long notifyRegCount,
                                                      double readPerSecondTiered, double writePerSecondTiered) {
        // Stored as given; its unit is set by the caller.
        this.timestamp = time;
        if(!Double.isNaN(writePerSecond)) {
            this.writePerSecond = parseDouble(writePerSecond);
        }
        if(!Double.isNaN(readPerSecond)) {
            this.readPerSecond = parseDouble(readPerSecond);
        }
        if(!Double.isNaN(takePerSecond)) {
            this.takePerSecond = parseDouble(takePerSecond);
        }
        if(!Double.isNaN(executePerSecond)) {
            this.executePerSecond = parseDouble(executePerSecond);
        }
        if(!Double.isNaN(changePerSecond)) {
            this.changePerSecond = parseDouble(changePerSecond);
        }
        if(!Double.isNaN(updatePerSecond)) {
            this.updatePerSecond = parseDouble(updatePerSecond);
        }
        if(!Double.isNaN(notifyAckPerSecond) ) {
            this.notifyAckPerSecond = parseDouble(notifyAckPerSecond);
        }
        if(!Double.isNaN(notifySentPerSecond)) {
            this.notifySentPerSecond = parseDouble(notifySentPerSecond);
        }
        // A count rather than a rate, so it is stored unrounded.
        this.notifyRegCount = notifyRegCount;
        if(!Double.isNaN(readPerSecondTiered)) {
            this.readPerSecondTiered = parseDouble(readPerSecondTiered);
        }
        if(!Double.isNaN(writePerSecondTiered)) {
            this.writePerSecondTiered = parseDouble(writePerSecondTiered);
        }
    }

    /**
     * Rounds through a format-and-parse round trip: 3.14159265 gives "3.1416" and so 3.1416, while
     * 0.00004 gives "0", so rates under half a ten-thousandth become 0.0.
     */
    private double parseDouble(double opPerSecond) {
        return Double.parseDouble(WebUiUtils.decimalFormatterWith4DigitsAfterFloatingPoint.format(opPerSecond));
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("SpaceStatisticsThroughputOperationsMessage{");
        sb.append("timestamp=").append(timestamp);
        sb.append(", writePerSecond=").append(writePerSecond);
        sb.append(", readPerSecond=").append(readPerSecond);
        sb.append(", takePerSecond=").append(takePerSecond);
        sb.append(", executePerSecond=").append(executePerSecond);
        sb.append(", changePerSecond=").append(changePerSecond);
        sb.append(", updatePerSecond=").append(updatePerSecond);
        sb.append(", notifyAckPerSecond=").append(notifyAckPerSecond);
        sb.append(", notifySentPerSecond=").append(notifySentPerSecond);
        sb.append(", notifyRegCount=").append(notifyRegCount);
        sb.append(", writePerSecondTiered=").append(writePerSecondTiered);
        sb.append(", readPerSecondTiered=").append(readPerSecondTiered);
        sb.append('}');
        return sb.toString();
    }

    public long getTimestamp() {
        return timestamp;
    }
}
