/*
 * Starts and stops meeting recording through HTTPS POST requests, reads the current recording
 * state from the meeting data channel, and turns recording group operations into observer
 * callbacks. Start and stop send the same JSON body, built from the account and meeting ids held
 * in AppConfig, and wrap the caller's ActionCallback in a callback object for each request.
 * getRecordingInfo reads a cached group while holding the MeetingClient lock. dispatchRecordingOp
 * converts "put" and "del" operations into start and end events, and dispatchEvent delivers those
 * to every registered observer on the main thread.
 */
package app.meeting.control;

import android.os.Handler;
import android.os.Looper;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;
import com.evdedex.meeting.agroameetinglibrary.InMeetingRecordingController;
import com.evdedex.meeting.agroameetinglibrary.info.AMRecordingInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.agora.JsonBuilder;
import app.agora.MeetingApiClient;
import app.agora.MeetingClient;
import app.agora.MeetingDataChannel;
import app.config.AppConfig;
import app.net.HttpsUtil;
import app.util.EventObserver;
import app.util.ObserverList;
import logger.FileLogger;

public final class RecordingController implements InMeetingRecordingController {
    /**
     * Observer notification is posted through this handler, so it runs on the main looper whatever
     * thread calls dispatchRecordingOp.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public ObserverList observers;

    @Override
    public final void addObserver(InMeetingRecordingControllerObserver observer) {
        this.observers.addObserver(observer);
    }

    @Override
    public final void removeObserver(InMeetingRecordingControllerObserver observer) {
        this.observers.removeObserver(observer);
    }

    @Override
    public final void startMeetingRecording(AgoraMeetingDefine.ActionCallback actionCallback) {
        FileLogger.getInstance().logEvent("IInMeetingRecordingController", "startMeetingRecording", "startMeetingRecording");
        MeetingApiClient apiClient = MeetingApiClient.getInstance();
        String token = AppConfig.getInstance().token;
        String meetingId = AppConfig.getInstance().meetingId;
        // The AppConfig token is sent under the key "token" and meetingId under "meetingId";
        // both are read at call time, so they reflect whatever AppConfig holds at that moment.
        JsonObject body = JsonBuilder.buildJson("token", token, "meetingId", meetingId);
        // The reply is not handled here; RecordingStartCallback only forwards the code and message
        // to actionCallback, if one was given.
        HttpsUtil.post(apiClient.baseUrl + "/meeting/recording/start", body, new RecordingStartCallback(actionCallback));
    }

    @Override
    public final void stopMeetingRecording(AgoraMeetingDefine.ActionCallback actionCallback) {
        FileLogger.getInstance().logEvent("IInMeetingRecordingController", "stopMeetingRecording", "stopMeetingRecording");
        MeetingApiClient apiClient = MeetingApiClient.getInstance();
        String token = AppConfig.getInstance().token;
        String meetingId = AppConfig.getInstance().meetingId;
        // This is the same body as the start request; only the path and the callback wrapper
        // differ.
        JsonObject body = JsonBuilder.buildJson("token", token, "meetingId", meetingId);
        HttpsUtil.post(apiClient.baseUrl + "/meeting/recording/stop", body, new RecordingStopCallback(actionCallback));
    }

    /**
     * Returns null when there is no data channel, when the "meeting_info" group has no "data"
     * member, or when data lacks "recording"; otherwise Gson turns the recording's "v" object into
     * AMRecordingInfo.
     */
    @Override
    public final AMRecordingInfo getRecordingInfo() {
        AMRecordingInfo info = null;
        JsonObject meetingInfo;
        MeetingClient instance = MeetingClient.getInstance();
        instance.lock.lock();
        // The finally releases the lock even when the recording's v is not an object and reading
        // it throws.
        try {
            MeetingDataChannel meetingDataChannel = instance.webSocket;
            if (meetingDataChannel != null && (meetingInfo = meetingDataChannel.getGroup("meeting_info")).has("data")) {
                JsonObject data = meetingInfo.getAsJsonObject("data");
                if (data.has("recording")) {
                    // The expected shape is {"data":{"recording":{"v":{...}}}}, from which the
                    // inner {...} is taken.
                    JsonObject recording = data.getAsJsonObject("recording").get("v").getAsJsonObject();
                    info = new Gson().fromJson(recording.toString(), AMRecordingInfo.class);
                }
            }
        } finally {
            instance.lock.unlock();
        }
        return info;
    }

    public RecordingController() {
        this.observers = new ObserverList();
    }

    /**
     * An operation without "op" is ignored, and so is any op other than put or del. The comparison
     * ignores case, so "PUT" also counts as a start.
     */
    public final void dispatchRecordingOp(JsonObject jsonObject) {
        if (jsonObject.has("op")) {
            String op = jsonObject.get("op").getAsString();
            // A put whose "v" is not an object, for example JSON null, sends no start event.
            if (op.equalsIgnoreCase("put") && jsonObject.get("v").isJsonObject()) {
                JsonObject value = jsonObject.get("v").getAsJsonObject();
                dispatchEvent("EVENT_MEETING_RECORDING_START", new Gson().fromJson(value.toString(), AMRecordingInfo.class));
            }
            if (op.equalsIgnoreCase("del")) {
                dispatchEvent("EVENT_MEETING_RECORDING_END", null);
            }
        }
    }

    /**
     * Tags other than the two known ones still reach observers as a posted runnable, but no
     * callback is invoked for them.
     */
    public final void dispatchEvent(final String tag, final AMRecordingInfo info) {
        FileLogger.getInstance().logEvent("IInMeetingRecordingController", "sendMessage", "tag=" + tag);
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                // The observer list is read when the runnable runs, so observers added or removed
                // between the post and the run are taken into account.
                EventObserver[] observers = RecordingController.this.observers.getObservers();
                for (int i = 0; i < RecordingController.this.observers.getObserverCount(); i++) {
                    // The cast relies on entries being InMeetingRecordingControllerObserver, the
                    // only type that addObserver accepts.
                    InMeetingRecordingControllerObserver inMeetingRecordingControllerObserver = (InMeetingRecordingControllerObserver) observers[i];
                    if (tag.equals("EVENT_MEETING_RECORDING_START")) {
                        inMeetingRecordingControllerObserver.onRecordingStart(info);
                    } else if (tag.equals("EVENT_MEETING_RECORDING_END")) {
                        inMeetingRecordingControllerObserver.onRecordingStop();
                    }
                }
            }
        });
    }
}
