/*
 * Orders messages by ascending time, returning -1, 0 or 1 from the sign of their time difference.
 */
package com.dorrevik.widget;

import com.dorrevik.data.to.msgv2.MsgContentTO;

import java.util.Comparator;

final class MsgTimeComparator implements Comparator<MsgContentTO> {
    final WidgetView widgetView;

    MsgTimeComparator(WidgetView view) {
        this.widgetView = view;
    }

    @Override
    public final int compare(MsgContentTO msg1, MsgContentTO msg2) {
        return compareByTime(msg1, msg2);
    }

    private static int compareByTime(MsgContentTO msg1, MsgContentTO msg2) {
        // Example: times 5 and 9 give -4, signum -1.0, so msg1 sorts first.
        return (int) Math.signum(msg1.getTime() - msg2.getTime());
    }
}
