package com.priterex.replaykit.interfaces;

/**
 * Events of one recording, raised by the recording service.
 */
public interface IRecordingListener {
    void onRecordingStarted();

    void onRecordingStopped();

    /**
     * The tests expect this after onRecordingStopped, with the finished file's path.
     */
    void onRecordingAvailable(String path);

    void onRecordingFailed(String reason);
}
