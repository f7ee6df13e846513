package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Media through MMAPI: players made from bytes and from a locator, and the device's audio answers. */
public class MediaTest {
    /** What the device reports (AudioControl reads it once per JVM). */
    static final String ENCODINGS =
            "encoding=pcm&rate=8000&bits=16&channels=1 encoding=pcm&rate=16000&bits=16&channels=2 encoding=pcm&rate=8000&bits=8&channels=1";

    /** One quarter-second note as a standard MIDI file, the type MicroEmulator's MMAPI plays. */
    static byte[] tune() throws Exception {
        Sequence s = new Sequence(Sequence.PPQ, 24);
        Track t = s.createTrack();
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 24));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MidiSystem.write(s, 0, out);
        return out.toByteArray();
    }

    @Test
    public void playerFromBytesStartsPausesAndStops() throws Exception {
        MediaPlayer player = MediaPlayer.create(tune(), "audio/midi");
        assertNotNull(player);
        assertEquals("audio/midi", player.getContentType());
        assertFalse(player.isVideo());
        assertEquals(1, player.realize());
        assertEquals(1, player.prefetch());
        assertEquals(100, player.getBufferLevel());
        assertEquals(1, player.start());
        assertEquals(Player.STARTED, player.getState());
        assertEquals(1, player.pause());
        assertEquals(Player.PREFETCHED, player.getState());
        assertTrue(player.getMediaTime() >= 0);
        assertTrue(player.getDuration() >= Player.TIME_UNKNOWN);
        assertEquals(1, player.stop());
        assertEquals(0, player.getMediaTime());
        assertEquals(100, player.getMaxVolume());
        int volume = player.getVolume();
        assertTrue(volume >= 0 && volume <= 100);
        assertFalse(player.isMuted());
    }

    @Test
    public void playerFromLocatorReadsTheMediaAndItsType() throws Exception {
        final byte[] tune = tune();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tune.mid", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/midi");
            exchange.sendResponseHeaders(200, tune.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(tune);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            MediaPlayer player = MediaPlayer.create(base + "/tune.mid");
            assertNotNull(player);
            assertEquals("audio/midi", player.getContentType());
            assertEquals(1, player.start());
            assertEquals(Player.STARTED, player.getState());
            assertEquals(1, player.stop());
            assertNull("nothing there", MediaPlayer.create(base + "/missing.mid"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deviceAudioAnswersFromTheEncodingsItReports() {
        System.setProperty("audio.encodings", ENCODINGS);
        AudioControl audio = AudioControl.getInstance();
        assertEquals(8000, audio.getSampleRate());
        assertArrayEquals(new int[] { 8000, 16000 }, audio.getSupportedRates());
        assertEquals(1, audio.getChannelCount());
        assertEquals(16, audio.getBitDepth());

        Equalizer equalizer = Equalizer.getInstance();
        assertFalse("JSR-135 has no equalizer", equalizer.isSupported());
        assertEquals(0, equalizer.getBandCount());
        assertEquals(0, equalizer.getProperties().size);
    }
}
