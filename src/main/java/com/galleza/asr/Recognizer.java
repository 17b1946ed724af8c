/*
 * Wraps one native recognizer created from a Model in one of several setups: plain, with a speaker
 * model, with a wake word, or with a grammar. Audio is pushed in chunks through acceptWaveForm.
 * TestFileDecoding reads getResult after a true return and getPartialResult otherwise. close frees
 * the native recognizer, not the models it was built from.
 */
package com.galleza.asr;

import com.sun.jna.PointerType;

public class Recognizer extends PointerType implements AutoCloseable {

    private Recognizer _recognizer;

    /**
     * JNA's default PointerType constructor wraps a null pointer, so this instance has no native
     * recognizer.
     */
    public Recognizer() {
    }

    public static Recognizer GetInstance(Model model, float sample_rate){
        return new Recognizer(model, sample_rate);
    }

    /**
     * The grammar overload always passes true as the flag to the native grammar constructor.
     */
    public static Recognizer GetInstance(Model model, float sample_rate, String grammer_file){
        return new Recognizer(model, sample_rate, grammer_file, true);
    }

    public Recognizer(Model model, float sample_rate) {
        super(AsrInterface.taltevo_speech_recognizer_new(model, sample_rate));
    }

    public Recognizer(Model model, SpeakerModel spk_model, float sample_rate) {
        super(AsrInterface.taltevo_speech_recognizer_new_spk(model.getPointer(),spk_model.getPointer(), sample_rate));
    }

    public Recognizer(Model model, float sample_rate, String wake_word) {
        super(AsrInterface.taltevo_speech_recognizer_new_wake(model.getPointer(), sample_rate, wake_word));
    }

    public Recognizer(Model model, float sample_rate, String grammar, boolean flag) {
        super(AsrInterface.taltevo_speech_recognizer_new_gram(model.getPointer(), sample_rate, grammar, flag));
    }

    public Recognizer(Model model, SpeakerModel spk_model, float sample_rate, String grammar) {
        super(AsrInterface.taltevo_speech_recognizer_new_grm_spk(model.getPointer(), spk_model.getPointer(), sample_rate, grammar));
    }

    public boolean CheckWakeWord(String wake_word) {
        return AsrInterface.taltevo_speech_recognizer_check_wakeword_status(getPointer(), wake_word);
    }

    /**
     * length counts bytes, so a 6400-byte buffer passes 6400; the short and float overloads count
     * samples.
     */
    public boolean acceptWaveForm(byte[] data, int length, boolean after_endpointing) {
        return AsrInterface.taltevo_speech_recognizer_accept_waveform(getPointer(), data, length, after_endpointing);
    }

    public boolean acceptWaveForm(short[] data, int sample_num, boolean after_endpointing) {
        return AsrInterface.taltevo_speech_recognizer_accept_waveform_s(getPointer(), data, sample_num, after_endpointing);
    }

    public boolean acceptWaveForm(float[] data, int sample_num, boolean after_endpointing) {
        return AsrInterface.taltevo_speech_recognizer_accept_waveform_f(getPointer(), data, sample_num, after_endpointing);
    }

    public String getResult() {
        return AsrInterface.taltevo_speech_recognizer_result(getPointer());
    }

    public String getPartialResult() {
        return AsrInterface.taltevo_speech_recognizer_partial_result(getPointer());
    }

    public String getKwsResult() {
        return AsrInterface.taltevo_speech_recognizer_kws_result(getPointer());
    }

    public String getFinalResult() {
        return AsrInterface.taltevo_speech_recognizer_final_result(getPointer());
    }

    /**
     * Frees only the recognizer; the Model and SpeakerModel passed in are closed separately, as
     * DecodeFile does right after this.
     */
    public void close() {
        AsrInterface.taltevo_speech_recognizer_free(getPointer());
    }
}
