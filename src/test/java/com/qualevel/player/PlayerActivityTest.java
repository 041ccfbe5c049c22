/*
 * Robolectric tests for the full-screen media player activity, fed JSON playlists through its
 * intent extra and served from a local HTTP server. The server replies only to known paths that
 * arrive with the expected user agent, and it logs every path it is asked for, so tests can check
 * both what was fetched and in what order. Small media files are built in memory: short A-law
 * WAVs, a Matroska file with one audio and one subtitle track, and an HLS playlist. start()
 * rebuilds the activity for each case. await() advances the Robolectric main looper while
 * background loading runs in real time. Tests cover intake, live and film playback, errors, the
 * info bar, zapping, seeking, series autoplay, language preferences, the returned result and the
 * player lifecycle.
 */
package com.qualevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private HttpServer server;
    private String base;
    /**
     * Concurrent collections because the server thread writes requests while the test thread reads
     * them.
     */
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().getPath());
            byte[] body = media.get(ex.getRequestURI().getPath());
            // Any other user agent gets a 404, so every successful playback also proves the player
            // sends this header.
            if (!"AtlasPlayer/2.0.0 (Android)".equals(ex.getRequestHeaders().getFirst("User-Agent"))) body = null;
            // A length of -1 sends a response with no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        media.put("/a.wav", wav(3));
        media.put("/long.wav", wav(30));
    }

    @After
    public void stop() {
        // Tests that destroy the controller themselves set it to null, so it is not torn down
        // twice.
        if (controller != null) controller.pause().stop().destroy();
        server.stop(0);
    }

    /** 8-bit mono A-law WAV at 8000 Hz: no decoder here takes it, so the player runs on its own clock. */
    private static byte[] wav(int seconds) {
        // One byte per sample at 8000 Hz, so wav(3) has 24000 data bytes (24044 in total) and
        // lasts 3000 ms.
        int n = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte RIFF header: the RIFF size is 36 plus the data length, followed by a
        // 16-byte fmt chunk and the data chunk length.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 6).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        return b.array();
    }

    private static byte[] cat(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Strings are encoded with the platform default charset; any part that is neither a String
        // nor a byte array throws ClassCastException.
        for (Object p : parts) out.writeBytes(p instanceof String ? ((String) p).getBytes() : (byte[]) p);
        return out.toByteArray();
    }

    /** A Matroska element: its id, an 8-byte size, then its parts. */
    private static byte[] el(int id, Object... parts) {
        byte[] data = cat(parts);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes only the id's significant bytes, so 0xAE takes one byte and 0x4282 takes two.
        for (int s = 24; s >= 0; s -= 8) if ((id >>> s) != 0) out.write(id >>> s);
        // A first size byte of 1 marks the eight-byte length form, and seven big-endian length
        // bytes follow it; a 300-byte body gives 01 00 00 00 00 00 01 2C.
        out.write(1);
        for (int s = 48; s >= 0; s -= 8) out.write((int) ((long) data.length >>> s));
        out.writeBytes(data);
        return out.toByteArray();
    }

    /** One second of PCM audio in French and a German subtitle track, not flagged default. */
    private static byte[] mkv() {
        byte[] one = {1}, pcm = new byte[8004];
        pcm[0] = (byte) 0x81;
        pcm[3] = (byte) 0x80;
        return cat(el(0x1A45DFA3, el(0x4282, "matroska")),
                el(0x18538067,
                        el(0x1549A966, el(0x2AD7B1, new byte[] {0x0F, 0x42, 0x40}),
                                el(0x4489, ByteBuffer.allocate(4).putFloat(1000f).array())),
                        el(0x1654AE6B,
                                el(0xAE, el(0xD7, one), el(0x73C5, one), el(0x83, new byte[] {2}),
                                        el(0x86, "A_PCM/INT/LIT"), el(0x22B59C, "fre"),
                                        el(0xE1, el(0xB5, ByteBuffer.allocate(4).putFloat(8000f).array()),
                                                el(0x9F, one), el(0x6264, new byte[] {8}))),
                                el(0xAE, el(0xD7, new byte[] {2}), el(0x73C5, new byte[] {2}),
                                        el(0x83, new byte[] {0x11}), el(0x86, "S_TEXT/UTF8"),
                                        el(0x22B59C, "ger"), el(0x88, new byte[] {0}))),
                        el(0x1F43B675, el(0xE7, new byte[] {0}), el(0xA3, pcm))));
    }

    /** A one-segment HLS media playlist whose segment is 20 silent MP3 frames. */
    private void hls(String path) {
        // The segment URI is relative, so the player resolves it against the playlist's directory.
        media.put(path, "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:0.5,\nseg.mp3\n#EXT-X-ENDLIST\n".getBytes());
        ByteBuffer seg = ByteBuffer.allocate(417 * 20);
        for (int i = 0; i < 20; i++) seg.put(i * 417, new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC0});
        // Places the segment beside the playlist: "/live/u/p/1.m3u8" gives "/live/u/p/seg.mp3".
        media.put(path.substring(0, path.lastIndexOf('/')) + "/seg.mp3", seg.array());
    }

    private String item(String path, String name, int num, int kind) {
        // Name and path are pasted in verbatim and must contain no quotes; the group is always "G"
        // followed by the number.
        return "{\"u\":\"" + base + path + "\",\"n\":\"" + name + "\",\"g\":\"G" + num + "\",\"num\":" + num + ",\"k\":" + kind + "}";
    }

    private PlayerActivity start(String json) {
        // Destroys the previous activity first, so only one player is running and using the server
        // at a time.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra(PlayerActivity.EXTRA_JSON, json)).setup();
        return activity = controller.get();
    }

    private PlayerActivity start(int index, long startMs, String... items) {
        return start("{\"items\":[" + String.join(",", items) + "],\"index\":" + index + ",\"startMs\":" + startMs + "}");
    }

    private PlayerView view() {
        return activity.findViewById(R.id.player);
    }

    private ExoPlayer player() {
        return (ExoPlayer) view().getPlayer();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Runs the main looper on Robolectric's clock until the condition holds, for at most 30 s of real time. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time, because loading runs on real threads that the simulated
        // clock does not drive.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Yields real time so the server and the loading threads can progress between looper
            // steps.
            Thread.sleep(2);
        }
    }

    private void hideControls() throws InterruptedException {
        view().hideController();
        // Waits for the top bar too, since it hides together with the controller.
        await(() -> !view().isControllerFullyVisible() && !shown(R.id.topBar));
    }

    @Test
    public void intakeClosesOnBadInputAndClampsTheIndex() {
        assertTrue(start("not json").isFinishing());
        assertTrue(start("{\"items\":[]}").isFinishing());
        // Index 5 is past the end of a two-item list, so it is clamped to the last item.
        start(5, 0, item("/a.wav", "One", 1, 1), item("/a.wav", "Two", 2, 1));
        assertFalse(activity.isFinishing());
        assertEquals("Two", text(R.id.title));
    }

    @Test
    public void filmPlaysOverHttpFromStartMs() throws Exception {
        start(0, 1500, item("/a.wav", "Film", 0, 1));
        // Checked right after setup, before any looper time passes, so the start offset is applied
        // before playback.
        assertTrue(player().getCurrentPosition() >= 1500);
        await(() -> player().isPlaying());
        assertTrue(requests.contains("/a.wav"));
        assertFalse(shown(R.id.error));
    }

    @Test
    public void liveTriesTheTsStreamThenTheOriginalHls() throws Exception {
        hls("/live/u/p/1.m3u8");
        start(0, 1500, item("/live/u/p/1.m3u8", "One", 1, 0));
        await(() -> player().isPlaying());
        // Live items ignore startMs; honouring 1500 would make this quotient 1.
        assertEquals(0, player().getCurrentPosition() / 1000);
        // The first request goes to the ".ts" variant of the same path. It gets a 404, and only
        // then are the playlist and its segment fetched.
        assertTrue(requests.get(0).endsWith("/1.ts"));
        assertEquals(List.of("/live/u/p/1.m3u8", "/live/u/p/seg.mp3"),
                requests.subList(requests.size() - 2, requests.size()));
        assertFalse(shown(R.id.error));
    }

    @Test
    public void failedStreamsShowTheirErrorText() throws Exception {
        start(0, 0, item("/live/u/p/2.m3u8", "Two", 2, 0));
        await(() -> shown(R.id.error));
        assertTrue(text(R.id.error).startsWith("This channel is not available right now."));
        // Both variants are tried before the live error is shown.
        assertTrue(requests.contains("/live/u/p/2.ts") && requests.contains("/live/u/p/2.m3u8"));

        start(0, 0, item("/missing.mp4", "Film", 0, 1));
        await(() -> shown(R.id.error));
        // A film error names the player's error code.
        assertEquals("This video could not be played (ERROR_CODE_IO_BAD_HTTP_STATUS).", text(R.id.error));
    }

    @Test
    public void infoBarShowsTheItemAndFollowsTheControls() throws Exception {
        start(0, 0, item("/long.wav", "News", 7, 0));
        assertEquals("7", text(R.id.num));
        assertEquals("News", text(R.id.title));
        assertEquals("G7", text(R.id.group));
        assertEquals("▲ ▼  change channel", text(R.id.hint));
        // The controller starts visible, and the top bar follows it in both directions.
        await(() -> view().isControllerFullyVisible() && shown(R.id.topBar));
        hideControls();
        view().showController();
        await(() -> shown(R.id.topBar));
    }

    @Test
    public void channelKeysZapAndWrapRound() throws Exception {
        start(0, 0, item("/long.wav", "One", 1, 0), item("/long.wav", "Two", 2, 0), item("/long.wav", "Three", 3, 0));
        await(() -> view().isControllerFullyVisible());
        // With the controls visible, channel up still zaps, moving to the previous index and
        // wrapping: from One (index 0) to Three.
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("Three", text(R.id.title));
        assertFalse(shown(R.id.zap));
        // A D-pad key while the controls are up goes to the controller and does not zap.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Three", text(R.id.title));

        hideControls();
        // With the controls hidden, D-pad down moves forward and wraps from Three (index 2) to
        // One.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("One", text(R.id.title));
        assertEquals("1  One", text(R.id.zap));
        assertTrue(shown(R.id.zap));
        key(KeyEvent.KEYCODE_PAGE_UP);
        assertEquals("Three", text(R.id.title));
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("2  Two", text(R.id.zap));
        // The zap label stays up for at least 2900 ms after the last key and is gone by 3100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(shown(R.id.zap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(shown(R.id.zap));
    }

    @Test
    public void dpadSeeksTenSecondsOnAFilmWhileTheControlsAreHidden() throws Exception {
        // Starting at 12 s keeps the backward seek well above zero, so it is a full 10 s.
        start(0, 12_000, item("/long.wav", "Film", 0, 1));
        await(() -> player().isPlaying());
        hideControls();
        long pos = player().getCurrentPosition();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // No looper time passes between the read and the key, so the position moves by exactly the
        // seek step.
        assertEquals(pos + 10_000, player().getCurrentPosition());
        // Hidden again so the left key is also handled with the controls down.
        hideControls();
        pos = player().getCurrentPosition();
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(pos - 10_000, player().getCurrentPosition());
    }

    @Test
    public void seriesEpisodeThatEndsPlaysTheNext() throws Exception {
        start(0, 0, item("/a.wav", "E1", 1, 2), item("/a.wav", "E2", 2, 2));
        await(() -> "E2".equals(text(R.id.title)));
        // After the last episode ends, the title stays on E2; playback does not wrap back to E1.
        await(() -> player().getPlaybackState() == ExoPlayer.STATE_ENDED);
        assertEquals("E2", text(R.id.title));
    }

    @Test
    public void languagesAreAppliedAndTheSelectedOnesSaved() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("atlas_player", Context.MODE_PRIVATE);
        prefs.edit().putString("audio_lang", "it").putString("text_lang", "es").commit();
        start(0, 0, item("/a.wav", "Film", 0, 1));
        TrackSelectionParameters p = player().getTrackSelectionParameters();
        // Saved preferences are applied to track selection when the player starts.
        assertEquals(List.of("it"), p.preferredAudioLanguages);
        assertEquals(List.of("es"), p.preferredTextLanguages);

        prefs.edit().clear().commit();
        media.put("/fr.mkv", mkv());
        start(0, 0, item("/fr.mkv", "Film", 0, 1));
        // With nothing saved, English is the preferred audio language.
        assertEquals(List.of("en"), player().getTrackSelectionParameters().preferredAudioLanguages);
        // The French track is still picked as the only audio, and its language is saved in
        // two-letter form.
        await(() -> "fr".equals(prefs.getString("audio_lang", null)));
        // The subtitle track is not flagged default, so none is selected and an empty text
        // language is stored.
        assertEquals("", prefs.getString("text_lang", null));
        assertEquals("1 audio · 1 subtitles — ⚙ / CC to choose", text(R.id.hint));
        player().setTrackSelectionParameters(player().getTrackSelectionParameters().buildUpon()
                .setPreferredTextLanguage("de").build());
        // Choosing German subtitles by hand must also be saved.
        await(() -> "de".equals(prefs.getString("text_lang", null)));
    }

    @Test
    public void closingHandsBackTheItemAndPosition() throws Exception {
        start(1, 0, item("/a.wav", "One", 1, 0), item("/a.wav", "Two", 2, 1));
        await(() -> player().isPlaying());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject r = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra(PlayerActivity.EXTRA_RESULT));
        assertEquals(base + "/a.wav", r.getString("u"));
        assertEquals(1, r.getInt("k"));
        assertEquals(1, r.getInt("index"));
        // 3000 ms is the length of wav(3).
        assertEquals(3000, r.getLong("dur"));
        // Position is only known to be positive, because playback advanced for some real time
        // before the back key.
        assertTrue(r.getLong("pos") > 0);

        start(0, 0, item("/a.wav", "One", 1, 0));
        // The on-screen back button must produce the same result as the back key.
        activity.findViewById(R.id.backBtn).performClick();
        assertTrue(shadowOf(activity).getResultIntent().hasExtra(PlayerActivity.EXTRA_RESULT));
    }

    @Test
    public void playerFollowsTheActivity() {
        start(0, 0, item("/a.wav", "One", 1, 1));
        ExoPlayer p = player();
        controller.pause().stop();
        assertFalse(p.getPlayWhenReady());
        controller.restart().resume();
        assertTrue(p.getPlayWhenReady());
        controller.pause().stop().destroy();
        // Cleared so the @After teardown does not destroy the activity a second time.
        controller = null;
        assertTrue(p.isReleased());
    }
}
