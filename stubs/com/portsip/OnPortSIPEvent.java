/*
 * Declares the callbacks that a PortSipSdk listener receives. Of these, PortSipSdk itself posts
 * only three, each on the main thread: onRegisterSuccess, onRegisterFailure and onInviteTrying.
 * The session ids passed in are the ones handed out by call() and acceptIncoming(), which share
 * one counter starting at 1, so an outgoing and an incoming session get different ids.
 */
package com.portsip;

/**
 * Stand-in for the event interface of the native PortSIP VoIP SDK (not served by any registry).
 * These are the callbacks the SDK reports to its one listener (see PortSipSdk#setOnPortSIPEvent):
 * registration results, call progress and the far end's actions. Without a network, the far end's
 * and the network's events are delivered by calling these methods directly.
 */
public interface OnPortSIPEvent {

    void onACTVTransferFailure(long sessionId, String reason, int code);
    void onACTVTransferSuccess(long sessionId);
    void onAudioRawCallback(long sessionId, int enum_audioCallbackMode, byte[] data, int dataLength, int samplingFreqHz);
    void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecNames, String videoCodecNames, boolean existsAudio, boolean existsVideo);
    void onInviteBeginingForward(String forwardTo);
    void onInviteClosed(long sessionId);
    void onInviteConnected(long sessionId);
    void onInviteFailure(long sessionId, String reason, int code);
    void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecNames, String videoCodecNames, boolean existsAudio, boolean existsVideo);
    void onInviteRinging(long sessionId, String statusText, int statusCode);
    void onInviteSessionProgress(long sessionId, String audioCodecNames, String videoCodecNames, boolean existsEarlyMedia, boolean existsAudio, boolean existsVideo);
    void onInviteTrying(long sessionId);
    void onInviteUpdated(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo);
    void onPlayAudioFileFinished(long sessionId, String fileName);
    void onPlayVideoFileFinished(long sessionId);
    void onPresenceOffline(String fromDisplayName, String from);
    void onPresenceOnline(String fromDisplayName, String from, String stateText);
    void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject);
    void onReceivedRefer(long sessionId, long referId, String to, String from, String referSipMessage);
    void onReceivedRTPPacket(long sessionId, boolean isAudio, byte[] RTPPacket, int packetSize);
    void onReceivedSignaling(long sessionId, String message);
    void onRecvDtmfTone(long sessionId, int tone);
    void onRecvInfo(String infoMessage);
    void onRecvMessage(long sessionId, String mimeType, String subMimeType, byte[] messageData, int messageDataLength);
    void onRecvOptions(String optionsMessage);
    void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to, String mimeType, String subMimeType, byte[] messageData, int messageDataLength);
    void onReferAccepted(long sessionId);
    void onReferRejected(long sessionId, String reason, int code);
    void onRegisterFailure(String strResponseText, int errorCode);
    void onRegisterSuccess(String strResponseText, int statusCode);
    void onRemoteHold(long sessionId);
    void onRemoteUnHold(long sessionId, String audioCodecNames, String videoCodecNames, boolean existsAudio, boolean existsVideo);
    void onSendMessageFailure(long sessionId, long messageId, String reason, int code);
    void onSendMessageSuccess(long sessionId, long messageId);
    void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName, String from, String toDisplayName, String to, String reason, int code);
    void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String from, String toDisplayName, String to);
    void onSendingRTPPacket(long sessionId, boolean isAudio, byte[] RTPPacket, int packetSize);
    void onSendingSignaling(long sessionId, String message);
    void onTransferRinging(long sessionId);
    void onTransferTrying(long sessionId);
    void onVideoRawCallback(long sessionId, int enum_videoCallbackMode, int width, int height, byte[] data, int dataLength);
    void onWaitingFaxMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount);
    void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount);
}
