/*
 * Passes shared data-group operations to MeetingClient. put and del log the request and ask the
 * client to update or delete one key in a named group. getGroup reads the group directly from the
 * client's data channel. The observers registered here are the ones OtDataReceiveNotifier walks,
 * and a main-looper handler is created alongside them.
 */
package app.meeting.control;

import android.os.Handler;
import android.os.Looper;

import com.evdedex.meeting.agroameetinglibrary.InMeetingOTDataController;
import com.google.gson.JsonObject;

import app.agora.MeetingClient;
import app.agora.MeetingDataChannel;
import app.util.ObserverList;

import logger.FileLogger;

public final class OtDataControllerImpl implements InMeetingOTDataController {
    public ObserverList observers;
    public Handler handler;

    public OtDataControllerImpl() {
        this.handler = new Handler(Looper.getMainLooper());
        this.observers = new ObserverList();
    }

    @Override
    public void addObserver(InMeetingOTDataControllerObserver observer) {
        this.observers.addObserver(observer);
    }

    @Override
    public void removeObserver(InMeetingOTDataControllerObserver observer) {
        this.observers.removeObserver(observer);
    }

    @Override
    public void put(String groupName, String key, String value) {
        FileLogger.getInstance().logEvent("IInMeetingOTDataController", "put", "put groupName=" + groupName + " key="+ key+" value=" +value );
        // Concatenating with an empty string turns a null group name into the text null instead of
        // passing null on.
        MeetingClient.getInstance().updateData("" + groupName, key, value);
    }

    @Override
    public void del(String groupName, String key) {
        FileLogger.getInstance().logEvent("IInMeetingOTDataController", "del", "del groupName=" + groupName + " key="+ key  );
        MeetingClient.getInstance().removeData("" + groupName, key);
    }

    @Override
    public JsonObject getGroup(String groupName) {
        MeetingClient client = MeetingClient.getInstance();
        // The same null-to-text conversion that put and del use.
        String name = "" + groupName;
        MeetingDataChannel channel;
        JsonObject group;
        // Returns null when no channel exists, so callers must check the result before reading
        // from it.
        if ((channel = client.webSocket) == null) {
            group = null;
        } else {
            group = channel.getGroup(name);
        }
        return group;
    }
}
