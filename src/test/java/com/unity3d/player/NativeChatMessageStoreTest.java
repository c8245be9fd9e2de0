/*
 * Exercises NativeChatMessageStore's merging rules directly on its messages list, without Android
 * runtime support. Messages are built as JSONObjects through the store's own put, and contents
 * reduces the list to "id=content" strings so each test can compare the whole order at once. The
 * tests cover how echoes replace pending local sends, how a repeated id replaces in place, how
 * streamed deltas become one entry until a reply or complete, how beginPrepend and endPrepend
 * place older pages, and when timeSeparator returns a label.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class NativeChatMessageStoreTest {
    private final NativeChatMessageStore store = new NativeChatMessageStore();

    /**
     * Arguments alternate key and value: ("id", "a", "content", "x") sets two fields.
     */
    private static JSONObject message(Object... pairs) {
        JSONObject message = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            NativeChatMessageStore.put(message, (String) pairs[i], pairs[i + 1]);
        }
        return message;
    }

    private List<String> contents() {
        List<String> contents = new ArrayList<>();
        for (JSONObject message : store.messages) {
            // A message without an id shows as "=content", as streaming entries do.
            contents.add(message.optString("id") + "=" + message.optString("content"));
        }
        return contents;
    }

    @Test
    public void echoesReplaceTheirPendingTextOrImage() {
        // Two pending local sends, one text and one image, are followed by their server echoes.
        // The text echo matches by content "hi"; the image echo, marked localSendEcho, takes over
        // the pending image and keeps its mediaUrl and messageType.
        store.append(message("content", "hi", "fromCurrentUser", true, "pending", true));
        store.append(message("messageType", "image", "mediaUrl", "/a.jpg", "fromCurrentUser", true, "pending", true));
        store.append(message("id", "t", "content", "hi", "fromCurrentUser", true));
        store.append(message("id", "i", "content", "[图片]", "fromCurrentUser", true, "localSendEcho", true));
        assertEquals(List.of("t=hi", "i=[图片]"), contents());
        assertEquals("/a.jpg", store.messages.get(1).optString("mediaUrl"));
        assertEquals("image", store.messages.get(1).optString("messageType"));

        // Text that matches no pending message is added as a new entry.
        store.append(message("id", "x", "content", "other", "fromCurrentUser", true));
        assertEquals(3, store.messages.size());
    }

    @Test
    public void sameIdReplacesInPlaceAndKeepsTheImage() {
        store.append(message("id", "a", "messageType", "image", "mediaUrl", "https://img/1.png"));
        store.append(message("id", "b", "content", "next"));
        // Reusing id "a" replaces the entry at index 0; empty content keeps the stored mediaUrl,
        // while non-empty text clears it.
        store.append(message("id", "a", "content", ""));
        assertEquals(List.of("a=", "b=next"), contents());
        assertEquals("https://img/1.png", store.messages.get(0).optString("mediaUrl"));

        store.append(message("id", "a", "content", "now text"));
        assertEquals("", store.messages.get(0).optString("mediaUrl"));
    }

    @Test
    public void aReplyReplacesTheStreamingEntry() {
        // Deltas concatenate into one id-less streaming entry ("Hel" + "" + "lo" gives "Hello"),
        // and the next appended reply replaces that entry.
        store.delta(message("delta", "Hel"));
        store.delta(message("delta", ""));
        store.delta(message("delta", "lo"));
        assertEquals(List.of("=Hello"), contents());
        store.append(message("id", "r", "content", "Hello there"));
        assertEquals(List.of("r=Hello there"), contents());

        store.delta(message("delta", "part"));
        // After complete the entry stops streaming, so a later append is added after it instead of
        // replacing it.
        store.complete("");
        assertFalse(store.messages.get(1).optBoolean("streaming"));
        store.append(message("id", "s", "content", "after"));
        assertEquals(List.of("r=Hello there", "=part", "s=after"), contents());
    }

    @Test
    public void olderPagesAreInsertedFirstInTheirOwnOrder() {
        store.append(message("id", "new"));
        // Appends between beginPrepend and endPrepend go before the existing messages in their own
        // order; appends after endPrepend go to the end again.
        store.beginPrepend();
        store.append(message("id", "old1", "fromCurrentUser", true));
        store.append(message("id", "old2"));
        store.endPrepend();
        store.append(message("id", "newer"));
        assertEquals(List.of("old1=", "old2=", "new=", "newer="), contents());
    }

    private long at(int day, int hour, int minute) {
        // Local time with seconds zeroed; the separator rules compare minutes and calendar days.
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, day, hour, minute, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void timeSeparatorsShowAfterFiveMinutesOrACrossedMidnight() {
        // The expected labels come from each message's "time" field. 10:00 gets one as the first
        // message, timestamp 0 gets none, and 10:04 gets none at four minutes. 10:09 is five
        // minutes after 10:04 and gets one. 23:58 gets one, and 00:01 the next day gets one after
        // only three minutes because midnight lies between.
        long[] times = {at(1, 10, 0), 0, at(1, 10, 4), at(1, 10, 9), at(1, 23, 58), at(2, 0, 1)};
        for (int i = 0; i < times.length; i++) {
            store.append(message("id", "m" + i, "timestampMs", times[i], "time", "t" + i));
        }
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < times.length; i++) {
            labels.add(store.timeSeparator(i));
        }
        assertEquals(List.of("t0", "", "", "t3", "t4", "t5"), labels);
    }
}
