/*
 * Holds one native model handle allocated from a model name with GPU use on or off, lets callers
 * query whether its keyword-spotting and recognition parts loaded, and frees it on close.
 */
package com.galleza.asr;

import android.content.Context;

import com.sun.jna.PointerType;

public class Model extends PointerType implements AutoCloseable {

    private static Model _model;

    public Model() {
    }

    /**
     * Each call allocates a new native model and keeps only the latest in _model; earlier ones
     * stay allocated until their own close.
     */
    public static Model GetInstance(Context context, String modelName, boolean is_gpu_enabled){
        _model = new Model(modelName, is_gpu_enabled);
        return _model;
    }

    public static Model GetInstance(String modelName, boolean is_gpu_enabled){
        _model = new Model(modelName, is_gpu_enabled);
        return _model;
    }


    public Model(String modelName, boolean is_gpu_enabled) {
        super(AsrInterface.taltevo_speech_model_new(modelName, is_gpu_enabled));
    }

    public boolean GetKwsLoadStatus() {
        return AsrInterface.taltevo_speech_model_check_kws_load_status(getPointer());
    }

    public boolean GetAsrLoadStatus() {
        return AsrInterface.taltevo_speech_model_check_asr_load_status(getPointer());
    }

    public void close() {
        AsrInterface.taltevo_speech_model_free(getPointer());
    }
}
