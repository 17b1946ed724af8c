/*
 * Tests the speech recognition wrapper against a model folder on disk, using speech that flite
 * makes while the test runs. The helpers write text as a WAV file, cut off its header to get raw
 * PCM, and feed it chunk by chunk to a Recognizer in one of three sample forms until an utterance
 * ends. Every test builds its recognizers from the model that setUp loads after it has silenced
 * the engine's logging. Heap use and stderr are reached through a JNA binding to the C library,
 * and logLevel uses that binding to show the engine writing once logging is turned back on.
 */
package com.galleza.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    static final String MODEL = "/usr/share/pocketsphinx/model/en-us";
    static final String SAID = "open the door";
    static final String GRAMMAR = "#JSGF V1.0;\ngrammar door;\npublic <command> = (open | close) the (door | window);\n";

    private Model model;

    @Before
    public void setUp() {
        // This runs before every test, so logLevel starts quiet even if an earlier test raised the
        // level.
        AsrInterface.setLogLevel(LogLevel.QUIET);
        model = new Model(MODEL, false);
    }

    /** Speech by flite, with a second of silence after it so that the utterance ends. */
    private static File speak(String text) throws Exception {
        File wav = File.createTempFile("speech", ".wav");
        wav.deleteOnExit();
        // waitFor blocks until flite has finished writing, so the silence is appended to a
        // complete file.
        new ProcessBuilder("flite", "-voice", "rms", "-t", text, "-o", wav.getPath()).inheritIO().start().waitFor();
        // 32000 zero bytes make one second only for 16-bit mono at 16000 samples a second, the
        // rate every recognizer here is built with.
        Files.write(wav.toPath(), new byte[32000], StandardOpenOption.APPEND);
        return wav;
    }

    private static File file(String text) throws Exception {
        File file = File.createTempFile("grammar", ".jsgf");
        file.deleteOnExit();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private static byte[] pcm(String text) throws Exception {
        byte[] wav = Files.readAllBytes(speak(text).toPath());
        // Skips the 44 bytes of a plain WAV header; the silence was appended at the end, so it
        // stays in the PCM.
        return Arrays.copyOfRange(wav, 44, wav.length);
    }

    /** Feeds pcm in chunks as bytes (0), shorts (1) or floats (2); the result once an utterance ends. */
    private static String stream(Recognizer recognizer, byte[] pcm, int form) {
        // 3200 bytes is 1600 samples, a tenth of a second at 16000 Hz; the last chunk may be
        // shorter.
        for (int at = 0; at < pcm.length; at += 3200) {
            int length = Math.min(3200, pcm.length - at);
            // An odd trailing byte, if there is one, is left out of the shorts and floats.
            short[] shorts = new short[length / 2];
            ByteBuffer.wrap(pcm, at, length).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
            float[] floats = new float[shorts.length];
            for (int i = 0; i < shorts.length; i++) {
                // Floats keep the 16-bit range of -32768 to 32767 and are not scaled to -1 to 1.
                floats[i] = shorts[i];
            }
            // In byte form a short last chunk is zero-padded to 3200 bytes, while length still
            // gives the real count. Feeding stops at the first chunk that ends an utterance.
            if (form == 0 ? recognizer.acceptWaveForm(Arrays.copyOf(Arrays.copyOfRange(pcm, at, at + length), 3200), length, true)
                    : form == 1 ? recognizer.acceptWaveForm(shorts, shorts.length, true)
                    : recognizer.acceptWaveForm(floats, floats.length, true)) {
                return recognizer.getResult();
            }
        }
        // Null means no chunk ended an utterance, for example when the trailing silence has been
        // cut off.
        return null;
    }

    private static String text(String words) {
        // Builds the exact JSON that getResult returns, spacing included: "open the door" gives
        // {"text" : "open the door"}.
        return "{\"text\" : \"" + words + "\"}";
    }

    @Test
    public void decodeFile() throws Exception {
        String wav = speak(SAID).getPath();
        assertEquals(text(SAID), TestFileDecoding.GetInstance(MODEL, wav).DecodeFile(MODEL, wav));
        // A file that does not exist gives this fixed string rather than an exception.
        assertEquals("oops, returned default result", TestFileDecoding.GetInstance(MODEL, "none.wav").DecodeFile(MODEL, "none.wav"));
        // The baseline is taken after the decodes above, so anything allocated only once is
        // already counted in it.
        long inUse = LibC.C.mallinfo2().inUse();
        for (int i = 0; i < 3; i++) {
            new TestFileDecoding().DecodeFile(MODEL, wav);
        }
        // Three more decodes may together grow the heap by no more than 10 MB.
        assertTrue(LibC.C.mallinfo2().inUse() - inUse < 10_000_000);
    }

    @Test
    public void modelLoadStatus() throws Exception {
        // On a real model folder both load statuses are true; on an empty folder both are false,
        // and close still runs.
        Model loaded = Model.GetInstance(RuntimeEnvironment.getApplication(), MODEL, true);
        assertTrue(loaded.GetAsrLoadStatus());
        assertTrue(loaded.GetKwsLoadStatus());
        loaded.close();
        File empty = Files.createTempDirectory("empty").toFile();
        empty.deleteOnExit();
        Model none = Model.GetInstance(empty.getPath(), false);
        assertFalse(none.GetAsrLoadStatus());
        assertFalse(none.GetKwsLoadStatus());
        none.close();
    }

    @Test
    public void streamBytesShortsAndFloats() throws Exception {
        byte[] pcm = pcm(SAID);
        for (int form = 0; form < 3; form++) {
            // A fresh recognizer for each form keeps one run's state out of the next.
            try (Recognizer recognizer = new Recognizer(model, 16000)) {
                assertEquals(text(SAID), stream(recognizer, pcm, form));
            }
        }
        try (Recognizer recognizer = Recognizer.GetInstance(model, 16000)) {
            // Without its trailing second of silence the audio ends no utterance, so the partial
            // result holds the words heard so far and getFinalResult forces the end.
            assertNull(stream(recognizer, Arrays.copyOf(pcm, pcm.length - 32000), 1));
            assertTrue(recognizer.getPartialResult().startsWith("{\"partial\" : \"open"));
            assertEquals(text(SAID), recognizer.getFinalResult());
        }
    }

    @Test
    public void grammarFileAndText() throws Exception {
        byte[] pcm = pcm(SAID);
        try (Recognizer fromFile = Recognizer.GetInstance(model, 16000, file(GRAMMAR).getPath());
             Recognizer fromText = new Recognizer(model, 16000, "#JSGF V1.0;\ngrammar window;\npublic <command> = close the window;\n", false)) {
            assertEquals(text(SAID), stream(fromFile, pcm, 0));
            // stream has to end an utterance here; on null, contains would throw.
            assertFalse(stream(fromText, pcm, 0).contains("door"));
        }
    }

    @Test
    public void wakeWord() throws Exception {
        byte[] pcm = pcm(SAID);
        // Here the third argument is a phrase, not a grammar path: wake gets the spoken phrase and
        // other gets one that is never said.
        try (Recognizer wake = new Recognizer(model, 16000, SAID);
             Recognizer other = new Recognizer(model, 16000, "good morning")) {
            // CheckWakeWord is false before any audio and becomes true only once the phrase has
            // been heard.
            assertFalse(wake.CheckWakeWord(SAID));
            assertNotNull(stream(wake, pcm, 1));
            assertEquals(text(SAID), wake.getKwsResult());
            assertTrue(wake.CheckWakeWord(SAID));
            // For speech that lacks its phrase, other reports no end of an utterance.
            assertNull(stream(other, pcm, 1));
            assertFalse(other.CheckWakeWord("good morning"));
        }
    }

    @Test
    public void speakerRecognizers() throws Exception {
        byte[] pcm = pcm(SAID);
        // The speaker model comes from the same folder, and both recognizers share it together
        // with the model.
        try (SpeakerModel speaker = new SpeakerModel(MODEL);
             Recognizer plain = new Recognizer(model, speaker, 16000);
             Recognizer grammar = new Recognizer(model, speaker, 16000, file(GRAMMAR).getPath())) {
            assertEquals(text(SAID), stream(plain, pcm, 0));
            assertEquals(text(SAID), stream(grammar, pcm, 0));
        }
    }

    /**
     * Gives access to file-descriptor calls for redirecting stderr and to glibc's mallinfo2 for
     * heap figures.
     */
    interface LibC extends Library {
        LibC C = Native.load("c", LibC.class);
        int open(String path, int flags, int mode);
        int dup(int fd);
        int dup2(int fd, int to);
        int close(int fd);
        MallInfo mallinfo2();

        /**
         * The field order must follow glibc's struct mallinfo2, whose size_t fields are mapped to
         * long; ByValue is used because the function returns the struct itself.
         */
        @Structure.FieldOrder({"arena", "ordblks", "smblks", "hblks", "hblkhd", "usmblks", "fsmblks", "uordblks", "fordblks", "keepcost"})
        class MallInfo extends Structure implements Structure.ByValue {
            public long arena, ordblks, smblks, hblks, hblkhd, usmblks, fsmblks, uordblks, fordblks, keepcost;

            /** Bytes that malloc has handed out and that are not yet freed. */
            long inUse() {
                // uordblks counts bytes in arena chunks and hblkhd counts bytes in mmap'd blocks,
                // so both are needed for large allocations.
                return uordblks + hblkhd;
            }
        }
    }

    /** What the engine writes to stderr while a recognizer is made. */
    private String engineLog() throws Exception {
        File log = File.createTempFile("stderr", ".txt");
        log.deleteOnExit();
        // dup keeps a copy of the real stderr for restoring later; 0600 lets only the owner read
        // and write the file.
        int saved = LibC.C.dup(2), fd = LibC.C.open(log.getPath(), 01101, 0600);
        // Until stderr is restored, whatever is written to descriptor 2 lands in the file.
        LibC.C.dup2(fd, 2);
        new Recognizer(model, 16000).close();
        LibC.C.dup2(saved, 2);
        LibC.C.close(fd);
        LibC.C.close(saved);
        return Files.readString(log.toPath());
    }

    @Test
    public void logLevel() throws Exception {
        // Under QUIET from setUp, making a recognizer writes nothing.
        assertEquals("", engineLog());
        AsrInterface.setLogLevel(LogLevel.INFO);
        assertTrue(engineLog().contains("INFO"));
    }
}
