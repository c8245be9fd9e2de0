/*
 * Keeps an ordered list of chat messages as JSON objects and reconciles incoming ones against it.
 * append replaces an entry with the same id, lets a confirmed send from the current user take the
 * place of a matching pending entry, and lets an incoming reply overwrite a trailing streaming
 * entry. Otherwise the message is added at the end, or, between beginPrepend and endPrepend, at an
 * advancing position at the front. delta and complete grow and close that trailing streaming
 * entry, and timeSeparator decides which messages show a time label.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the chat messages and their transitions: message insertion,
 * optimistic-send echo matching and pagination ordering.
 */
public final class NativeChatMessageStore
{
    public final List<JSONObject> messages = new ArrayList<>();
    public boolean prepending;
    /**
     * Insert position during a prepend. It starts at 0 and grows by one per added message, so a
     * page A, B, C lands as A, B, C ahead of the existing list instead of reversed.
     */
    private int prependIndex;

    static String value(JSONObject source, String key)
    {
        return source.optString(key, "");
    }

    /**
     * JSONException is rethrown unchecked, for example for a null key or a non-finite double, so
     * callers need no handler.
     */
    static void put(JSONObject target, String key, Object value)
    {
        try {
            target.put(key, value);
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    static boolean image(JSONObject message)
    {
        return "image".equalsIgnoreCase(value(message, "messageType"));
    }

    /**
     * Empty text, or a bare image label after trimming, counts as image placeholder text.
     */
    private static boolean placeholder(String content)
    {
        String trimmed = content.trim();
        return trimmed.isEmpty() || "[图片]".equals(trimmed) || "[image]".equalsIgnoreCase(trimmed);
    }

    /**
     * When a replacement arrives without a mediaUrl, this keeps the existing image's picture. If
     * the existing entry is an image and the incoming one is an image or has placeholder text, the
     * incoming one becomes an image with the existing mediaUrl. An incoming mediaUrl always wins.
     */
    private static void preserveMedia(JSONObject existing, JSONObject incoming)
    {
        if (!image(existing) || !value(incoming, "mediaUrl").isEmpty()) {
            return;
        }

        if (image(incoming) || placeholder(value(incoming, "content"))) {
            put(incoming, "messageType", "image");
            if (value(incoming, "mediaUrl").isEmpty()) {
                put(incoming, "mediaUrl", value(existing, "mediaUrl"));
            }
        }
    }

    public void clear()
    {
        messages.clear();
        prepending = false;
        prependIndex = 0;
    }

    public void beginPrepend()
    {
        prepending = true;
        prependIndex = 0;
    }

    public void endPrepend()
    {
        prepending = false;
    }

    public void append(JSONObject message)
    {
        String id = value(message, "id");
        String content = value(message, "content");

        // A matching id replaces the entry in place, even during a prepend, so a page loaded twice
        // does not duplicate entries.
        if (!id.isEmpty()) {
            for (int index = 0; index < messages.size(); index++) {
                if (id.equals(value(messages.get(index), "id"))) {
                    preserveMedia(messages.get(index), message);
                    messages.set(index, message);
                    return;
                }
            }
        }

        if (message.optBoolean("fromCurrentUser") && !prepending && !message.optBoolean("pending")) {
            boolean image = image(message);
            if (!image && message.optBoolean("localSendEcho") && value(message, "mediaUrl").isEmpty() && placeholder(content)) {
                // A placeholder echo counts as an image unless a pending text message with the same content exists.
                boolean hasPendingText = false;
                for (JSONObject candidate : messages) {
                    if (candidate.optBoolean("pending") && !image(candidate) && content.equals(value(candidate, "content"))) {
                        hasPendingText = true;
                        break;
                    }
                }
                // For example, an echo with content "[image]" matches a pending image, unless a
                // pending text "[image]" is waiting, in which case it matches that text.
                image = !hasPendingText;
            }

            // The first pending entry of the same kind wins: any pending image for an image, or a
            // pending text with identical content for text.
            for (int index = 0; index < messages.size(); index++) {
                JSONObject pending = messages.get(index);
                if (pending.optBoolean("pending") && image == image(pending) && (image || content.equals(value(pending, "content")))) {
                    preserveMedia(pending, message);
                    messages.set(index, message);
                    return;
                }
            }
        } else if (!message.optBoolean("fromCurrentUser") && !prepending) {
            // Outside a prepend, a message not from the current user replaces a still-streaming
            // last entry, so the final reply takes over from its partial text.
            JSONObject active = streaming();
            if (active != null) {
                messages.set(messages.size() - 1, message);
                return;
            }
        }

        if (prepending) {
            messages.add(prependIndex++, message);
        } else {
            messages.add(message);
        }
    }

    private JSONObject streaming()
    {
        if (messages.isEmpty()) {
            return null;
        }

        JSONObject active = messages.get(messages.size() - 1);
        return active.optBoolean("streaming") ? active : null;
    }

    /**
     * Returns the message's time label. It returns empty when the message has no positive
     * timestamp, or when the nearest earlier timestamped message is on the same calendar day and
     * less than 300000 ms (five minutes) away. Example: 10:00 then 10:04 shows no label; 10:00
     * then 10:06, or 23:58 then 00:01 the next day, shows one.
     */
    public String timeSeparator(int index)
    {
        JSONObject message = messages.get(index);
        long timestamp = message.optLong("timestampMs");
        if (timestamp <= 0) {
            return "";
        }

        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(timestamp);
        // Earlier messages without timestamps are skipped. Only the nearest timestamped one is
        // compared; the loop breaks after it.
        for (int previous = index - 1; previous >= 0; previous--) {
            long previousTimestamp = messages.get(previous).optLong("timestampMs");
            if (previousTimestamp <= 0) {
                continue;
            }

            Calendar old = Calendar.getInstance();
            old.setTimeInMillis(previousTimestamp);
            boolean sameDay = current.get(Calendar.ERA) == old.get(Calendar.ERA)
                && current.get(Calendar.YEAR) == old.get(Calendar.YEAR)
                && current.get(Calendar.DAY_OF_YEAR) == old.get(Calendar.DAY_OF_YEAR);
            if (sameDay && Math.abs(timestamp - previousTimestamp) < 300000L) {
                return "";
            }
            break;
        }

        return value(message, "time");
    }

    /**
     * Empty chunks are ignored, so no empty streaming entry is created. If the last entry is not
     * streaming, a new one is started with sender fields from this chunk and the current time;
     * later chunks only append content.
     */
    public void delta(JSONObject message)
    {
        String chunk = value(message, "delta");
        if (chunk.isEmpty()) {
            return;
        }

        JSONObject active = streaming();
        if (active == null) {
            active = new JSONObject();
            put(active, "senderName", value(message, "senderName"));
            put(active, "showCompanionSign", message.optBoolean("showCompanionSign"));
            put(active, "avatarUrl", value(message, "avatarUrl"));
            put(active, "timestampMs", System.currentTimeMillis());
            put(active, "time", "刚刚");
            put(active, "streaming", true);
            messages.add(active);
        }

        put(active, "content", value(active, "content") + chunk);
    }

    /**
     * Does nothing if the last entry is not streaming. Non-empty final content replaces the
     * accumulated chunks, while empty content keeps them. Removing the flag stops later deltas and
     * replies from writing into this entry.
     */
    public void complete(String content)
    {
        JSONObject active = streaming();
        if (active == null) {
            return;
        }

        if (!content.isEmpty()) {
            put(active, "content", content);
        }
        active.remove("streaming");
    }
}
