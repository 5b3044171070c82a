package com.calravo.mobile.activity.util;

/**
 * State of the one SIP call in progress. The session id is -1 when there is no call.
 */
public class Session {

    private boolean recvCallState;
    private boolean sessionState;
    private long sessionId = -1;
    private boolean muteState;
    private boolean speakerState;
    private boolean earlyMedia;

    public Session() {
    }

    /**
     * Back to the idle state: nothing ringing, no call, session id -1.
     */
    public void reset() {
        recvCallState = false;
        sessionState = false;
        sessionId = -1;
        muteState = false;
        speakerState = false;
        earlyMedia = false;
    }

    /** True while an incoming call rings. */
    public boolean getRecvCallState() {
        return recvCallState;
    }

    public void setRecvCallState(boolean state) {
        recvCallState = state;
    }

    /** True while a call is set up or connected. */
    public boolean getSessionState() {
        return sessionState;
    }

    public void setSessionState(boolean state) {
        sessionState = state;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long id) {
        sessionId = id;
    }

    public boolean getMuteState() {
        return muteState;
    }

    public void setMuteState(boolean state) {
        muteState = state;
    }

    public boolean getSpeakerState() {
        return speakerState;
    }

    public void setSpeakerState(boolean state) {
        speakerState = state;
    }

    public void setEarlyMedia(boolean state) {
        earlyMedia = state;
    }
}
