/*
 * Orders chat messages by ascending getCts: 100 comes before 200, and equal values compare as 0.
 * Explicit comparisons avoid the overflow that subtracting longs into an int could cause.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.info.AMChatMessageInfo;

import java.util.Comparator;

public final class ChatTimeComparator implements Comparator<AMChatMessageInfo> {
    @Override
    public int compare(AMChatMessageInfo a, AMChatMessageInfo b) {
        long cts_a = a.getCts();
        long cts_b = b.getCts();

        if (cts_a > cts_b) {
            return 1;
        }
        if (cts_a < cts_b) {
            return -1;
        }
        return 0;
    }
}
