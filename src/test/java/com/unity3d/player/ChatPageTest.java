/*
 * End-to-end tests of the native chat page. Each test installs FakeMediaStore, launches the game
 * activity and shows the group page described by PAGE. It then drives the page with game commands
 * and simulated touches, and checks both the views and the JSON events sent back to the game. The
 * @Before and @After pair ensures every test ends with the page hidden and the activity destroyed.
 * Worker-thread results, such as photo thumbnails, WAV files and settings frames, are awaited with
 * ChatHarness.waitFor; purely UI steps use idle or settle.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatPageTest {
    /**
     * Absolute, because the path is handed to the page as voiceCacheDirectory and is also listed
     * directly by recordings().
     */
    static final File VOICE = new File("target/voice").getAbsoluteFile();
    /**
     * A group page with an auth token, settings, suggestions, mentions and the gift source
     * enabled, the voice cache directory, and a single mention member: Ann, user id 7.
     */
    static final String PAGE = "{\"sessionId\":\"s1\",\"title\":\"Room\",\"placeholder\":\"Say\",\"mode\":\"Group\","
            + "\"authToken\":\"t1\",\"settingsEnabled\":true,\"suggestionsEnabled\":true,\"mentionsEnabled\":true,"
            + "\"attachmentGiftVisible\":true,\"voiceCacheDirectory\":\"" + VOICE + "\","
            + "\"mentionMembers\":[{\"key\":\"u7\",\"displayName\":\"Ann\",\"userId\":7,\"memberType\":\"user\"}]}";

    private ActivityController<BelriNiaUnityPlayerActivity> controller;

    @Before
    public void start() {
        FakeMediaStore.install();
        controller = ChatHarness.launch();
        ChatHarness.show(PAGE);
    }

    @After
    public void stop() {
        ChatHarness.finish(controller);
    }

    private static void message(String id, String content) {
        // Appends a message from Bo with no avatar, so no network fetch is involved.
        ChatHarness.dispatch("AppendMessage", "{\"id\":\"" + id + "\",\"content\":\"" + content + "\",\"senderName\":\"Bo\"}");
    }

    @Test
    public void showsMessagesStreamingAndOlderPagesAndClosesOnBack() throws Exception {
        message("m1", "one");
        message("m2", "two");
        // The two deltas build one streaming message; "Hel" plus "lo" is shown as Hello once
        // streaming completes.
        ChatHarness.dispatch("AppendDelta", "{\"delta\":\"Hel\"}");
        ChatHarness.dispatch("AppendDelta", "{\"delta\":\"lo\"}");
        ChatHarness.dispatch("CompleteStreaming", "");
        // Messages sent between BeginPrepend and EndPrepend go above the existing ones and keep
        // their own order, so o1 and o2 come before m1.
        ChatHarness.dispatch("BeginPrepend", "");
        message("o1", "older one");
        message("o2", "older two");
        ChatHarness.dispatch("EndPrepend", "");
        ChatHarness.settle();
        assertEquals(Arrays.asList("older one", "older two", "one", "two", "Hello"), ChatHarness.shownTexts());
        assertEquals(5, ChatHarness.list().getCount());

        // During a batch, appended messages are held back: the count stays at 5 until EndBatch,
        // then becomes 6.
        ChatHarness.dispatch("BeginBatch", "");
        message("m3", "three");
        ChatHarness.settle();
        assertEquals(5, ChatHarness.list().getCount());
        ChatHarness.dispatch("EndBatch", "");
        ChatHarness.settle();
        assertEquals(6, ChatHarness.list().getCount());

        ChatHarness.dispatch("SetStatus", "Saved");
        assertEquals("Saved", ChatHarness.toast());

        ListView list = ChatHarness.list();
        long now = SystemClock.uptimeMillis();
        // A 200-pixel downward drag over the list is expected to send load-older to the game.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 250, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 250, 0));
        assertTrue(ChatHarness.chatEvents().contains("load-older"));

        // A loopback server on a free port that records the Authorization header of each request
        // and answers 404.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        BlockingQueue<String> authorization = new LinkedBlockingQueue<>();
        server.createContext("/", exchange -> {
            authorization.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String avatar = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/a.png";
            ChatHarness.dispatch("AppendMessage", "{\"id\":\"m4\",\"content\":\"four\",\"avatarUrl\":\"" + avatar + "\"}");
            // Building the rows is what starts the avatar fetch.
            ChatHarness.shownTexts();
            // String.valueOf turns a missing header into "null", so no Authorization header is
            // sent for avatars, even though PAGE carries an auth token.
            assertEquals("null", authorization.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }

        ChatHarness.dispatch("ClearMessages", "");
        ChatHarness.settle();
        assertEquals(0, ChatHarness.list().getCount());

        // Back at the activity level closes the whole page and reports close to the game.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ChatHarness.settle();
        assertFalse(NativeAndroidChatPlugin.IsVisible());
        assertTrue(ChatHarness.chatEvents().contains("close"));
    }

    @Test
    public void sendsTypedTextSuggestionsAndMentions() throws Exception {
        // Input made only of spaces sends nothing.
        ChatHarness.input().setText("   ");
        ChatHarness.send().performClick();
        assertNull(ChatHarness.event("send-json"));

        ChatHarness.input().setText("  hi  ");
        // Typing reports an input-state event that marks a draft.
        assertTrue(ChatHarness.event("input-state").getBoolean("hasDraft"));
        // The text is trimmed from "  hi  " to hi, the input is cleared, and the message is echoed
        // into the list.
        ChatHarness.send().performClick();
        JSONObject sent = ChatHarness.event("send-json");
        assertEquals("s1", sent.getString("sessionId"));
        assertEquals("hi", sent.getString("text"));
        assertEquals("", ChatHarness.input().getText().toString());
        ChatHarness.settle();
        assertEquals(Arrays.asList("hi"), ChatHarness.shownTexts());

        ChatHarness.input().setText("by keyboard");
        // The keyboard's send action goes the same way as the send button.
        ChatHarness.input().onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("by keyboard", ChatHarness.event("send-json").getString("text"));

        // Suggestions carry the inputRevision the page last reported, so they match the current
        // input.
        long revision = ChatHarness.event("input-state").getLong("inputRevision");
        ChatHarness.dispatch("SetSuggestions", "{\"sessionId\":\"s1\",\"inputRevision\":" + revision + ",\"suggestions\":[\"Good night\"]}");
        // The suggestion row is the page's fifth child; tapping a suggestion sends it at once as
        // text.
        ViewGroup suggestions = (ViewGroup) ChatHarness.page().getChildAt(4);
        suggestions.getChildAt(0).performClick();
        assertEquals("Good night", ChatHarness.event("send-json").getString("text"));

        ChatHarness.input().requestFocus();
        // Typing @A in the focused input opens the mention list, the page's sixth child. Picking
        // Ann replaces the typed text with "@Ann " and records user id 7, which is later sent as
        // mentionUserIds.
        ChatHarness.input().getText().insert(0, "@A");
        View mentions = ChatHarness.page().getChildAt(5);
        assertEquals(View.VISIBLE, mentions.getVisibility());
        ((ViewGroup) ((ViewGroup) mentions).getChildAt(0)).getChildAt(0).performClick();
        assertEquals("@Ann ", ChatHarness.input().getText().toString());
        ChatHarness.input().append("hello");
        ChatHarness.send().performClick();
        sent = ChatHarness.event("send-json");
        assertEquals("@Ann hello", sent.getString("text"));
        assertEquals(7, sent.getJSONArray("mentionUserIds").getLong(0));
    }

    private BelriNiaUnityPlayerActivity activity() {
        return controller.get();
    }

    private static int selectedPhotos() {
        View strip = ChatHarness.page().getChildAt(6);
        // The selected-photo strip is the page's seventh child; its inner row holds one child
        // besides the photos, hence the minus one.
        return strip.getVisibility() == View.VISIBLE ? ((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildCount() - 1 : 0;
    }

    @Test
    public void picksRecentAndAlbumPhotosAndSendsThem() throws Exception {
        // The image permission is granted so the recent-photo row can load.
        shadowOf(activity().getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Adds two JPEGs, 64x48 and 48x64; the second one's Uri is what the album picker returns
        // later.
        FakeMediaStore.add(2, FakeMediaStore.jpeg(64, 48));
        Uri albumImage = FakeMediaStore.add(1, FakeMediaStore.jpeg(48, 64));

        ChatHarness.attachment().performClick();
        ViewGroup recent = (ViewGroup) ((ViewGroup) ChatHarness.attachments().getChildAt(1)).getChildAt(0);
        // Thumbnails load off the main thread, so the test waits until both exist as ImageViews.
        ChatHarness.waitFor(() -> recent.getChildCount() == 2 && recent.getChildAt(0) instanceof ImageView);
        recent.getChildAt(0).performClick();
        ChatHarness.waitFor(() -> selectedPhotos() == 1);
        // Picking a photo closes the attachment panel.
        assertEquals(View.GONE, ChatHarness.attachments().getVisibility());

        // Sending with a photo selected emits send-media, with a decodable file path and a
        // requestId.
        ChatHarness.send().performClick();
        JSONObject media = ChatHarness.event("send-media");
        String path = media.getJSONArray("imagePaths").getString(0);
        assertTrue(BitmapFactory.decodeFile(path) != null);
        // The game accepts the matching requestId, so the page shows an image message whose
        // mediaUrl is that file, and the selection is cleared.
        ChatHarness.dispatch("CompleteMediaSend", "{\"sessionId\":\"s1\",\"accepted\":true,\"requestId\":\"" + media.getString("requestId") + "\"}");
        JSONObject shown = (JSONObject) ChatHarness.list().getAdapter().getItem(0);
        assertEquals("image", shown.getString("messageType"));
        assertEquals(path, shown.getString("mediaUrl"));
        assertEquals(0, selectedPhotos());

        // The album source, index 1, opens GalleryPhotoPickerActivity, which starts its own
        // picker; feeding back a result with the image's Uri adds one selected photo.
        ChatHarness.source(1).performClick();
        GalleryPhotoPickerActivity picker = Robolectric.buildActivity(GalleryPhotoPickerActivity.class,
                shadowOf(activity()).getNextStartedActivity()).create().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(albumImage));
        ChatHarness.idle();
        assertEquals(1, selectedPhotos());
        ChatHarness.send().performClick();
        media = ChatHarness.event("send-media");
        // A rejection shows the game's error text as the toast and adds nothing, so the list keeps
        // its single message.
        ChatHarness.dispatch("CompleteMediaSend", "{\"sessionId\":\"s1\",\"accepted\":false,\"error\":\"Too large\",\"requestId\":\"" + media.getString("requestId") + "\"}");
        assertEquals("Too large", ChatHarness.toast());
        assertEquals(1, ChatHarness.list().getAdapter().getCount());
    }

    private static void press(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Touches at x 5; callers pick y far inside or far above the view to mean holding or
        // sliding away.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, y, 0));
    }

    private static File[] recordings() {
        File[] files = VOICE.listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void holdToTalkRecordsAWavAndSlidingUpCancels() throws Exception {
        shadowOf(activity().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every read fills the buffer with a repeating byte pattern and reports it full, so the
        // recording keeps growing.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = (byte) (i * 37);
                }
                return size;
            }
        });
        ChatHarness.voice().performClick();
        View hold = ChatHarness.hold();
        assertEquals(View.VISIBLE, hold.getVisibility());

        // Pressing starts a recording file in VOICE; the test waits until it passes 10000 bytes.
        press(hold, MotionEvent.ACTION_DOWN, 5000);
        ChatHarness.waitFor(() -> recordings().length == 1 && recordings()[0].length() > 10000);
        // Releasing in place reports a recorded event with the file path and a requestId.
        press(hold, MotionEvent.ACTION_UP, 5000);
        ChatHarness.waitFor(() -> ChatHarness.voiceTypes().contains("recorded"));
        JSONObject recorded = ChatHarness.events("voice").get(ChatHarness.voiceTypes().indexOf("recorded"));
        byte[] wav = Files.readAllBytes(new File(recorded.getString("path")).toPath());
        // Checks a canonical 44-byte WAV header, read little-endian. The RIFF size at offset 4 is
        // the length minus 8, the sample rate at 24 is 16000, and the data size at 40 is the
        // length minus 44.
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        assertEquals(16000, header.getInt(24));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(wav.length - 44, header.getInt(40));

        // The recognised text is trimmed and sent as a message. A send voice event follows, and
        // the recording file is deleted.
        ChatHarness.dispatch("CompleteVoiceRecognition", "{\"sessionId\":\"s1\",\"text\":\" spoken words \",\"requestId\":\"" + recorded.getString("requestId") + "\"}");
        ChatHarness.settle();
        assertEquals(Arrays.asList("spoken words"), ChatHarness.shownTexts());
        assertTrue(ChatHarness.voiceTypes().contains("send"));
        assertEquals(0, recordings().length);

        press(hold, MotionEvent.ACTION_DOWN, 5000);
        ChatHarness.waitFor(() -> recordings().length == 1);
        // Sliding far upward and releasing cancels the recording and then removes its file.
        press(hold, MotionEvent.ACTION_MOVE, -5000);
        press(hold, MotionEvent.ACTION_UP, -5000);
        assertTrue(ChatHarness.voiceTypes().contains("cancel"));
        ChatHarness.waitFor(() -> recordings().length == 0);
    }

    private static String overlayRequest(String phase) {
        // Reads the phase and requestId of the newest settings event.
        JSONObject event = ChatHarness.event("settings");
        assertEquals(phase, event.optString("phase"));
        return event.optString("requestId");
    }

    private static String command(String request, String phase) {
        return "{\"sessionId\":\"s1\",\"requestId\":\"" + request + "\",\"phase\":\"" + phase + "\"}";
    }

    private static void settingsCommand(String request, String phase) {
        ChatHarness.dispatch("SettingsCommand", command(request, phase));
    }

    @Test
    public void overlaysHandTheGameTheirPhasesBackdropAndTransitionFrame() throws Exception {
        // The overlay handshake runs: open, then the game's ready, then the page reports detached.
        // The game's visible hides the chat, and its resume brings it back, reported as restored.
        ChatHarness.settings().performClick();
        String request = overlayRequest("open");
        settingsCommand(request, "ready");
        overlayRequest("detached");
        settingsCommand(request, "visible");
        assertFalse(NativeAndroidChatPlugin.IsVisible());
        settingsCommand(request, "resume");
        overlayRequest("restored");
        assertTrue(NativeAndroidChatPlugin.IsVisible());

        // The gift source, index 2, also opens an overlay. A backdrop image is given only for that
        // request's id; bytes 1 to 3 of a PNG spell PNG.
        ChatHarness.source(2).performClick();
        request = overlayRequest("open");
        byte[] png = NativeAndroidChatPlugin.CopyOverlayBackdrop("s1", request);
        assertEquals("PNG", new String(png, 1, 3));
        assertNull(NativeAndroidChatPlugin.CopyOverlayBackdrop("s1", "another"));
        settingsCommand(request, "resume");

        ChatHarness.settings().performClick();
        request = overlayRequest("open");
        // A 2x2 frame with four bytes per pixel, 16 bytes in all, makes the transition view
        // visible; that view is the second child of the page's parent.
        NativeAndroidChatPlugin.SettingsFrame(command(request, "ready"), new byte[2 * 2 * 4], 2, 2);
        View frame = ((ViewGroup) ChatHarness.page().getParent()).getChildAt(1);
        ChatHarness.waitFor(() -> frame.getVisibility() == View.VISIBLE);
        ChatHarness.settle();
        overlayRequest("detached");
        settingsCommand(request, "resume");

        ChatHarness.settings().performClick();
        request = overlayRequest("open");
        // Three bytes are too few for 2x2, so detached is still reported but the frame stays
        // hidden.
        NativeAndroidChatPlugin.SettingsFrame(command(request, "ready"), new byte[3], 2, 2);
        ChatHarness.idle();
        overlayRequest("detached");
        assertEquals(View.GONE, frame.getVisibility());
    }

    @Test
    public void backClosesVoiceThenExpandedInputThenAttachmentsThenThePage() {
        shadowOf(activity().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES);
        ChatHarness.voice().performClick();
        press(ChatHarness.hold(), MotionEvent.ACTION_DOWN, 5000);
        // While a recording is in progress, back cancels the recording first.
        assertTrue(NativeAndroidChatPlugin.HandleBack());
        assertTrue(ChatHarness.voiceTypes().contains("cancel"));

        ChatHarness.voice().performClick();
        ChatHarness.attachment().performClick();
        ((ViewGroup) ChatHarness.input().getParent()).getChildAt(3).performClick();
        assertEquals(View.GONE, ChatHarness.list().getVisibility());
        // Back then collapses the input and shows the list again, with the attachment panel still
        // open; the next back closes that panel.
        assertTrue(NativeAndroidChatPlugin.HandleBack());
        assertEquals(View.VISIBLE, ChatHarness.list().getVisibility());
        assertEquals(View.VISIBLE, ChatHarness.attachments().getVisibility());
        assertTrue(NativeAndroidChatPlugin.HandleBack());
        assertEquals(View.GONE, ChatHarness.attachments().getVisibility());
        assertTrue(NativeAndroidChatPlugin.HandleBack());
        ChatHarness.settle();
        assertTrue(ChatHarness.chatEvents().contains("close"));
        // Once the page is closed, HandleBack returns false and the host handles back itself.
        assertFalse(NativeAndroidChatPlugin.HandleBack());
    }
}
