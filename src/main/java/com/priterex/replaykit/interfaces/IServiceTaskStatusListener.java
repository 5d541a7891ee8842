package com.priterex.replaykit.interfaces;

/**
 * Told by the recording service when its task starts and ends.
 */
public interface IServiceTaskStatusListener {
    /**
     * These are raised by the recording service, not by the handler.
     */
    void onServiceTaskStarted();

    void onServiceTaskEnded();
}
