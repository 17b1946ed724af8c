/*
 * Decodes one audio file end to end: it loads a model, makes a 16 kHz recognizer, skips the WAV
 * header and streams the file in fixed-size chunks until the recognizer reports a result. The
 * returned string is that result. It is a fixed fallback text when the file cannot be opened, when
 * no chunk yields a result, or when reading fails.
 */
package com.galleza.asr;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TestFileDecoding {

    private TestFileDecoding testFileDecoding;

    private String model_path, audio_path;

    public TestFileDecoding() {
    }

    public static TestFileDecoding GetInstance(String model_path, String audio_path){
        return new TestFileDecoding(model_path, audio_path);
    }
    public TestFileDecoding(String model_path, String audio_path) {
        this.model_path = model_path;
        this.audio_path = audio_path;
    }

    /**
     * Reads its parameters, not the fields set by the constructor; the GPU-enabled model, the 16
     * kHz recognizer and the file are closed before it returns.
     */
    public String DecodeFile(String model_path, String audio_path){
        Model model = Model.GetInstance(model_path, true);

        Recognizer recognizer = Recognizer.GetInstance(model, 16000);

        File audiof = new File(audio_path);
        FileInputStream aifs = null;
        try {
            aifs = new FileInputStream(audiof);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // FileNotFoundException is an IOException, so a missing file lands here with both native
        // objects freed.
        if (aifs == null) {
            recognizer.close();
            model.close();
            return "oops, returned default result";
        }
        int nBytesRead = 0, nBytesSkipped = 0;

        try {
            // Skip the 44-byte WAV header
            nBytesSkipped = (int) aifs.skip(44);
            // A short file is only logged; decoding still proceeds with whatever bytes remain.
            if (nBytesSkipped != 44) {
                try {
                    throw new IOException("File too short");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // 16000 * 0.1 rounds to 1600, and 1600 * 2 * 2 gives a 6400-byte buffer.
            int nb=Math.round(16000*0.1F)*2*2;
            byte[] b = new byte[nb];
            String result = "oops, returned default result";
            // read returns -1 at end of file; the first chunk that makes acceptWaveForm return
            // true ends the loop, and getFinalResult is never consulted.
            while ((nBytesRead = aifs.read(b, 0, b.length)) >= 0) {
                if (recognizer.acceptWaveForm(b, nBytesRead, true)) {
                    result = recognizer.getResult();
                    Log.e("Galleza","result : " + result);

                    break;
                } else {
                    Log.e("Galleza","partialResult : " + recognizer.getPartialResult());
                }
            }
            return result;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            recognizer.close();
            model.close();
            try {
                aifs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "oops, returned default result";
    }
}
