/*
 * Binds a native speech library through JNA and exposes its C functions as static methods that
 * Model, Recognizer and SpeakerModel wrap. Each *_new function returns a native handle that goes
 * back to the matching *_free call. A recognizer is built from a model handle, and optionally a
 * speaker model, then fed audio before its result strings are read.
 */
package com.galleza.asr;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * JNA direct-mapped bindings: each native method is linked to the C function of the same name in
 * the taltevo-speech library, so names and parameter types must match the C signatures exactly.
 */
public class AsrInterface {

    static {
        // Runs once when the class is first loaded, so the first call into any wrapper links the
        // library; if the library cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        Native.register(AsrInterface.class, "taltevo-speech");
    }

    /**
     * Passes the enum's integer value straight to the native log-level setter.
     */
    public static void setLogLevel(LogLevel loglevel) {
        AsrInterface.taltevo_speech_set_log_level(loglevel.getValue());
    }

    public static native Pointer taltevo_speech_model_new(String model_name, boolean is_gpu_enable);
    public static native void taltevo_speech_model_free(Pointer model);
    public static native boolean taltevo_speech_model_check_kws_load_status(Pointer model);
    public static native boolean taltevo_speech_model_check_asr_load_status(Pointer model);
    public static native Pointer taltevo_speech_spk_model_new(String model_name);
    public static native void taltevo_speech_spk_model_free(Pointer spk_model);
    /**
     * Unlike the other constructors this takes a Model, which JNA passes as the native pointer it
     * wraps.
     */
    public static native Pointer taltevo_speech_recognizer_new(Model model, float sample_rate);
    public static native Pointer taltevo_speech_recognizer_new_spk(Pointer model, Pointer spk_model, float sample_rate);
    public static native Pointer taltevo_speech_recognizer_new_wake(Pointer model, float sample_rate, String wake_word);
    public static native Pointer taltevo_speech_recognizer_new_gram(Pointer model, float sample_rate, String grammar, boolean flag);
    public static native Pointer taltevo_speech_recognizer_new_grm_spk(Pointer model, Pointer spk_model, float sample_rate, String grammar);
    public static native boolean taltevo_speech_recognizer_check_wakeword_status(Pointer recognizer, String wake_word);
    public static native void taltevo_speech_recognizer_free(Pointer recognizer);
    /**
     * length is a byte count here, while the short and float variants take a sample count.
     */
    public static native boolean taltevo_speech_recognizer_accept_waveform(Pointer recognizer, byte[] data, int length, boolean after_endpointing);
    public static native boolean taltevo_speech_recognizer_accept_waveform_s(Pointer recognizer, short[] data, int sample_num, boolean after_endpointing);
    public static native boolean taltevo_speech_recognizer_accept_waveform_f(Pointer recognizer, float[] data, int sample_num, boolean after_endpointing);
    public static native String taltevo_speech_recognizer_result(Pointer recognizer);
    public static native String taltevo_speech_recognizer_partial_result(Pointer recognizer);
    public static native String taltevo_speech_recognizer_kws_result(Pointer recognizer);
    public static native String taltevo_speech_recognizer_final_result(Pointer recognizer);
    public static native void taltevo_speech_set_log_level(int log_level);
}
