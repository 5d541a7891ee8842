/*
 * Replacement for HBRecorder's listener (the library is served by no registry here): the three
 * events that AndroidRecorderUtils handles.
 */
package com.hbisoft.hbrecorder;

public interface HBRecorderListener {
    void HBRecorderOnStart();

    void HBRecorderOnComplete();

    void HBRecorderOnError(int errorCode, String reason);
}
