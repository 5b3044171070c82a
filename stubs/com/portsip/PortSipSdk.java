package com.portsip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native PortSIP VoIP SDK (not served by any registry). It sends no SIP, carries
 * no RTP and plays no audio; it keeps what the app hands it and answers from that:
 * - the call manager, initialize() and setUser(): 0 once a call manager exists and a user name and
 *   SIP server are given, else a negative error code; as the SDK does, initialize() fails while
 *   already initialized, until unInitialize();
 * - registerServer(): registers when initialize() and setUser() succeeded and posts
 *   onRegisterSuccess("OK", 200) to the main thread, else posts onRegisterFailure(reason, error);
 * - the audio codec list, the audio switches and the SIP port and STUN server of setUser(), readable
 *   through the getters below;
 * - the live sessions: call() opens one (when registered with at least one codec) and posts
 *   onInviteTrying(id); answerCall/rejectCall/hangUp/hold/unHold/muteSession/sendDtmf act on a
 *   live session and return 0, else a negative error code; rejectCall and hangUp end it.
 * - setLicenseKey(): the licence check stays in force; no key is accepted.
 * The far end and the network (answer, ringing, remote hang-up, failure, incoming INVITE) are
 * reported by calling the listener's OnPortSIPEvent methods directly. An incoming INVITE is
 * delivered in two steps: acceptIncoming() opens the session on the SDK side and returns its id,
 * then listener.onInviteIncoming(id, ...) reports it to the app.
 */
public class PortSipSdk {

    private static final int ERR_NO_CALL_MANAGER = -1;
    private static final int ERR_NOT_INITIALIZED = -2;
    private static final int ERR_INVALID_ARGUMENT = -3;
    private static final int ERR_NOT_REGISTERED = -4;
    private static final int ERR_NO_CODEC = -5;
    private static final int ERR_UNKNOWN_SESSION = -6;
    private static final int ERR_LICENSE = -7;
    private static final int ERR_ALREADY_INITIALIZED = -8;

    private static class Call {
        final boolean incoming;
        boolean answered;
        boolean muted;
        int lastDtmf = -1;

        Call(boolean incoming) {
            this.incoming = incoming;
        }
    }

    private OnPortSIPEvent listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context callManager;
    private boolean initialized;
    private String userName;
    private int sipServerPort;
    private String stunServer;
    private int stunServerPort;
    private boolean registered;
    private final List<Integer> audioCodecs = new ArrayList<Integer>();
    private boolean vad;
    private int aec;
    private int agc;
    private int ans;
    private boolean cng;
    private boolean loudspeaker;
    private int sessionTimer;
    private final Map<Long, Call> sessions = new HashMap<Long, Call>();
    private long lastSessionId;
    private String lastCalledUri;
    private int lastRejectCode;

    public void setOnPortSIPEvent(OnPortSIPEvent l) {
        listener = l;
    }

    public synchronized void CreateCallManager(Context c) {
        callManager = c;
    }

    public synchronized void DeleteCallManager() {
        callManager = null;
        sessions.clear();
    }

    public synchronized int initialize(int transport, int logLevel, String logPath, int maxLines, String agent,
            int audioDeviceLayer, int videoDeviceLayer) {
        if (callManager == null)
            return ERR_NO_CALL_MANAGER;
        if (initialized)
            return ERR_ALREADY_INITIALIZED;
        initialized = true;
        return 0;
    }

    public synchronized void unInitialize() {
        initialized = false;
        userName = null;
        registered = false;
    }

    public synchronized int setUser(String userName, String displayName, String authName, String password, String localIP,
            int localSipPort, String userDomain, String sipServer, int sipServerPort, String stunServer, int stunServerPort,
            String outboundServer, int outboundServerPort) {
        if (!initialized)
            return ERR_NOT_INITIALIZED;
        if (isEmpty(userName) || isEmpty(sipServer))
            return ERR_INVALID_ARGUMENT;
        this.userName = userName;
        this.sipServerPort = sipServerPort;
        this.stunServer = stunServer;
        this.stunServerPort = stunServerPort;
        return 0;
    }

    public int setLicenseKey(String key) {
        return ERR_LICENSE;
    }

    public synchronized int registerServer(int expires, int retryTimes) {
        final int result = !initialized ? ERR_NOT_INITIALIZED : userName == null ? ERR_INVALID_ARGUMENT : 0;
        final String reason = result == 0 ? "OK" : !initialized ? "Not initialized" : "No user set";
        registered = result == 0;
        final OnPortSIPEvent l = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (l == null)
                    return;
                if (result == 0)
                    l.onRegisterSuccess(reason, 200);
                else
                    l.onRegisterFailure(reason, result);
            }
        });
        return result;
    }

    public synchronized int unRegisterServer() {
        registered = false;
        return 0;
    }

    public void enableSessionTimer(int timerSeconds) {
        sessionTimer = timerSeconds;
    }

    public synchronized void clearAudioCodec() {
        audioCodecs.clear();
    }

    public synchronized int addAudioCodec(int codec) {
        audioCodecs.add(codec);
        return 0;
    }

    public synchronized boolean isAudioCodecEmpty() {
        return audioCodecs.isEmpty();
    }

    public void enableVAD(boolean enable) {
        vad = enable;
    }

    public void enableAEC(int mode) {
        aec = mode;
    }

    public void enableAGC(int mode) {
        agc = mode;
    }

    public void enableANS(int mode) {
        ans = mode;
    }

    public void enableCNG(boolean enable) {
        cng = enable;
    }

    public void setLoudspeakerStatus(boolean enable) {
        loudspeaker = enable;
    }

    public synchronized long call(String calleeUri, boolean sendSdp, boolean videoCall) {
        if (!registered)
            return ERR_NOT_REGISTERED;
        if (audioCodecs.isEmpty())
            return ERR_NO_CODEC;
        if (isEmpty(calleeUri))
            return ERR_INVALID_ARGUMENT;
        final long id = ++lastSessionId;
        sessions.put(id, new Call(false));
        lastCalledUri = calleeUri;
        final OnPortSIPEvent l = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (l != null)
                    l.onInviteTrying(id);
            }
        });
        return id;
    }

    /**
     * The network's side of an incoming INVITE: opens a session for it while registered and
     * returns its id (else a negative error code); the caller then reports it through
     * OnPortSIPEvent.onInviteIncoming(id, ...).
     */
    public synchronized long acceptIncoming() {
        if (!registered)
            return ERR_NOT_REGISTERED;
        long id = ++lastSessionId;
        sessions.put(id, new Call(true));
        return id;
    }

    public synchronized int answerCall(long sessionId, boolean videoCall) {
        Call c = sessions.get(sessionId);
        if (c == null || !c.incoming || c.answered)
            return ERR_UNKNOWN_SESSION;
        c.answered = true;
        return 0;
    }

    public synchronized int rejectCall(long sessionId, int sipCode) {
        Call c = sessions.get(sessionId);
        if (c == null || !c.incoming || c.answered)
            return ERR_UNKNOWN_SESSION;
        sessions.remove(sessionId);
        lastRejectCode = sipCode;
        return 0;
    }

    public synchronized int hangUp(long sessionId) {
        return sessions.remove(sessionId) == null ? ERR_UNKNOWN_SESSION : 0;
    }

    public synchronized int hold(long sessionId) {
        return sessions.containsKey(sessionId) ? 0 : ERR_UNKNOWN_SESSION;
    }

    public synchronized int unHold(long sessionId) {
        return sessions.containsKey(sessionId) ? 0 : ERR_UNKNOWN_SESSION;
    }

    /** A REFER arrives inside a dialog, so one can only be rejected while a session is live. */
    public synchronized int rejectRefer(long referId) {
        return referId > 0 && !sessions.isEmpty() ? 0 : ERR_UNKNOWN_SESSION;
    }

    public synchronized int muteSession(long sessionId, boolean muteIncomingAudio, boolean muteOutgoingAudio,
            boolean muteIncomingVideo, boolean muteOutgoingVideo) {
        Call c = sessions.get(sessionId);
        if (c == null)
            return ERR_UNKNOWN_SESSION;
        c.muted = muteOutgoingAudio;
        return 0;
    }

    public synchronized int sendDtmf(long sessionId, int dtmfMethod, int code, int durationMs, boolean playTone) {
        Call c = sessions.get(sessionId);
        if (c == null)
            return ERR_UNKNOWN_SESSION;
        c.lastDtmf = code;
        return 0;
    }

    // ---- state as kept, for tests ----

    public synchronized List<Integer> getAudioCodecs() {
        return Collections.unmodifiableList(new ArrayList<Integer>(audioCodecs));
    }

    public boolean isVADEnabled() {
        return vad;
    }

    public int getAEC() {
        return aec;
    }

    public int getAGC() {
        return agc;
    }

    public int getANS() {
        return ans;
    }

    public boolean isCNGEnabled() {
        return cng;
    }

    public boolean isLoudspeakerOn() {
        return loudspeaker;
    }

    /** The SIP server port, STUN server and STUN port of the last setUser(). */
    public synchronized int getSipServerPort() {
        return sipServerPort;
    }

    public synchronized String getStunServer() {
        return stunServer;
    }

    public synchronized int getStunServerPort() {
        return stunServerPort;
    }

    public int getSessionTimer() {
        return sessionTimer;
    }

    public synchronized boolean hasSession(long sessionId) {
        return sessions.containsKey(sessionId);
    }

    public synchronized String getLastCalledUri() {
        return lastCalledUri;
    }

    /** The SIP code of the last incoming call rejected, or 0. */
    public synchronized int getLastRejectCode() {
        return lastRejectCode;
    }

    /** The last DTMF event code sent in a live session (0-9, 10 = '*', 11 = '#'), or -1. */
    public synchronized int getLastDtmf(long sessionId) {
        Call c = sessions.get(sessionId);
        return c == null ? -1 : c.lastDtmf;
    }

    /** Whether a live session's outgoing audio is muted. */
    public synchronized boolean isMuted(long sessionId) {
        Call c = sessions.get(sessionId);
        return c != null && c.muted;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
