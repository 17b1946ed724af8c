/*
 * Gives each level the integer the engine is handed, which getValue returns.
 */
package com.galleza.asr;

/**
 * The engine's log levels: below zero it is quiet, from zero up it logs.
 */
public enum LogLevel {
    QUIET(-1),
    INFO(0);

    private final int value;

    LogLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
