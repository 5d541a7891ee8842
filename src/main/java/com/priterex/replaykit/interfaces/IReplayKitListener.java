package com.priterex.replaykit.interfaces;

/**
 * Every event the handler reports to the game: the recording events plus initialise and save.
 */
public interface IReplayKitListener extends IRecordingListener {
    void onInitialiseSuccess();

    void onInitialiseFailed(String reason);

    void onPreviewSaveSuccess();

    /**
     * When there is no recording to save, the reason is PREVIEW_UNAVAILABLE.
     */
    void onPreviewSaveFailed(String reason);
}
