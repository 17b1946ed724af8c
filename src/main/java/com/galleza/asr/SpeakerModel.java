/*
 * Owns one native speaker model loaded by name, passed to the speaker-aware Recognizer
 * constructors and freed by close.
 */
package com.galleza.asr;

import com.sun.jna.PointerType;

public class SpeakerModel extends PointerType implements AutoCloseable {

    public SpeakerModel() {
    }

    public SpeakerModel(String modelName) {
        super(AsrInterface.taltevo_speech_spk_model_new(modelName));
    }

    public void close() {
        AsrInterface.taltevo_speech_spk_model_free(getPointer());
    }
}
