/*
 * Implements the meeting audio controller on top of AppConfig, MeetingClient and the shared
 * RtcEngine. Every microphone change goes through one openMicrophone overload. It checks the
 * host's allowance and the record permission, mutes or unmutes local audio, and only on success
 * stores the new state locally and in the meeting. Speaker, profile, scenario and
 * volume-indication calls are passed to the engine when it exists. Observers live in an
 * ObserverList that the audio notifier runnables read, and a main-looper handler is created
 * alongside it.
 */
package app.meeting.control;

import android.Manifest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingEngine;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.InMeetingAudioController;

import app.agora.AgoraApiClient;
import app.agora.MeetingClient;
import app.config.AppConfig;
import app.util.ObserverList;
import app.util.PermissionChecker;

import io.agora.rtc2.RtcEngine;

import logger.FileLogger;

public final class AudioControllerImpl implements InMeetingAudioController {
    public ObserverList observers;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    public Handler handler;

    @Override
    public boolean isOpenMicrophone() {
        return AppConfig.getInstance().audioEnabled;
    }

    public AudioControllerImpl() {
        this.handler = new Handler(Looper.getMainLooper());
        AppConfig config = AppConfig.getInstance();
        AudioManager audioManager = (AudioManager)config.getContext().getSystemService("audio");
        this.observers = new ObserverList();
    }

    @Override
    public void addObserver(InMeetingAudioControllerObserver observer) {
        this.observers.addObserver(observer);
    }

    @Override
    public void removeObserver(InMeetingAudioControllerObserver observer) {
        this.observers.removeObserver(observer);
    }

    @Override
    public int openMicrophone(boolean open) {
        return this.openMicrophone(open, false, "myself");
    }

    @Override
    public int openMicrophone(boolean open, boolean fromHost) {
        if (fromHost) {
            return this.openMicrophone(open, true, "host_to_me");
        }
        return this.openMicrophone(open, false, "myself");
    }

    /**
     * Closing the microphone skips both checks and goes straight to muting. For example, a
     * non-host opening on its own while the host disallows it gets -3, and audioEnabled is left
     * unchanged.
     */
    @Override
    public int openMicrophone(boolean open, boolean fromHost, String controlBy) {
        FileLogger.getInstance().logEvent("IInMeetingAudioController", "openMicrophone", "open=" + open + " fromHost=" + fromHost + " reason=" + controlBy);
        int errorCode = 0;
        if (open) {
            boolean isLocalHost = MeetingClient.getInstance().isHost(AppConfig.getInstance().localUserId);
            if (!isLocalHost && !fromHost) {
                // a participant opening the microphone on their own needs the host's permission
                boolean isMicrophoneAllow = AgoraMeetingEngine.getInstance().getInMeetingService().allowMicrophone();
                if (!isMicrophoneAllow) {
                    errorCode = AgoraMeetingError.AGORA_MEETING_ERROR_USER_PERMISSION;
                }
            }
            // Skipped after -3, so a host denial is not overwritten by the permission result of 0
            // or -7.
            if (errorCode != AgoraMeetingError.AGORA_MEETING_ERROR_USER_PERMISSION) {
                errorCode = PermissionChecker.checkPermission(AppConfig.getInstance().context, Manifest.permission.RECORD_AUDIO);
            }
        }
        if (errorCode == 0) {
            // Reached only with errorCode 0. Any nonzero result from the mute call also stops the
            // state update below.
            errorCode = AgoraApiClient.getInstance().muteLocalAudio(open);
        }

        if (errorCode == 0) {
            // State is recorded only after the engine call succeeds, so a failed open leaves both
            // the local flag and the meeting state as they were.
            AppConfig.getInstance().audioEnabled = open;
            MeetingClient.getInstance().setMicrophoneState(open, controlBy);
        }
        return errorCode;
    }

    @Override
    public int switchOpenMicrophone() {
        FileLogger.getInstance().logEvent("IInMeetingAudioController", "switchOpenMicrophone", "");
        // Toggles the stored flag through the self-initiated path, so a non-host switching the
        // microphone on still needs allowMicrophone.
        boolean open = !AppConfig.getInstance().audioEnabled;
        return this.openMicrophone(open);
    }

    @Override
    public int getAudioOutputRouting() {
        // maps the current audio route mode to the reported routing value
        int routing = 4;

        // Mode 3 gives 2, mode 1 gives 1, mode 5 gives 3, and any other mode keeps 4. The tests
        // are exclusive, so their order does not matter.
        if (AppConfig.getInstance().audioRoute == 3) {
            routing = 2;
        }
        if (AppConfig.getInstance().audioRoute == 1) {
            routing = 1;
        }
        if (AppConfig.getInstance().audioRoute == 5) {
            routing = 3;
        }

        return routing;
    }

    @Override
    public void changeToSpeaker() {
        FileLogger.getInstance().logEvent("IInMeetingAudioController", "changeToSpeaker", "");
        AgoraApiClient client = AgoraApiClient.getInstance();
        RtcEngine engine;
        // Without an engine nothing changes and nothing is logged beyond the call itself.
        if ((engine = client.rtcEngine) != null) {
            AgoraApiClient.toErrorCode(0, engine.setEnableSpeakerphone(true));
        }
    }

    @Override
    public void changeToReceiver() {
        FileLogger.getInstance().logEvent("IInMeetingAudioController", "changeToReceiver", "");
        AgoraApiClient client = AgoraApiClient.getInstance();
        RtcEngine engine;
        if ((engine = client.rtcEngine) != null) {
            AgoraApiClient.toErrorCode(0, engine.setEnableSpeakerphone(false));
        }
    }

    @Override
    public int getAiNsLevel() {
        // Returns the value setAiNsLevel stored in AppConfig.aiNsLevel, not a value read from the
        // engine.
        return AppConfig.getInstance().aiNsLevel;
    }

    @Override
    public void setAiNsLevel(int level) {
        FileLogger.getInstance().logEvent("IInMeetingAudioController", "setAiNsLevel", "level=" + level);
        // Stored before it is applied, so getAiNsLevel reports the requested level.
        AppConfig.getInstance().aiNsLevel = level;
        AgoraApiClient.getInstance().applyNoiseSuppression(level);
    }

    @Override
    public int setAudioProfile(int profile) {
        AgoraApiClient client = AgoraApiClient.getInstance();
        // Saved on the client even when no engine exists yet; in that case -1 is returned.
        client.audioProfile = profile;
        int result = -1;
        RtcEngine engine;
        if ((engine = client.rtcEngine) != null) {
            result = AgoraApiClient.toErrorCode(0, engine.setAudioProfile(profile));
        }
        return result;
    }

    @Override
    public int setAudioScenario(int scenario) {
        AgoraApiClient client = AgoraApiClient.getInstance();
        // Like the profile, the scenario is kept on the client whether or not the engine call
        // happens.
        client.audioScenario = scenario;
        int result = -1;
        RtcEngine engine;
        if ((engine = client.rtcEngine) != null) {
            result = AgoraApiClient.toErrorCode(0, engine.setAudioScenario(scenario));
        }
        return result;
    }

    @Override
    public int enableAudioVolumeIndication(int interval, int smooth, boolean report_vad) {
        AgoraApiClient client = AgoraApiClient.getInstance();
        int result = -1;
        RtcEngine engine;
        if ((engine = client.rtcEngine) != null) {
            result = AgoraApiClient.toErrorCode(0, engine.enableAudioVolumeIndication(interval, smooth, report_vad));
        }
        return result;
    }
}
