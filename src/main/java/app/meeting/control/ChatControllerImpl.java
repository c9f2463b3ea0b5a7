/*
 * Keeps the chat messages sent from this device and reports additions, deletions and state changes
 * to observers on the main thread. Sending stores a message in state 3 with a timestamp. A timer
 * task runs every second and moves any state-3 message older than 5000 ms to state 2.
 * resendMessage acts only on state 2 and puts the message back in state 3 with a fresh timestamp.
 * getAllChatMessage merges these local messages with those in the meeting_chat_info group of
 * MeetingClient's data channel and sorts the result by getCts.
 */
package app.meeting.control;

import android.os.Handler;
import android.os.Looper;

import com.evdedex.meeting.agroameetinglibrary.InMeetingChatController;
import com.evdedex.meeting.agroameetinglibrary.info.AMChatMessageInfo;
import com.evdedex.meeting.agroameetinglibrary.info.AMMeetingUserInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.agora.MeetingClient;
import app.config.AppConfig;
import app.util.EventObserver;
import app.util.ObserverList;

import logger.FileLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ChatControllerImpl implements InMeetingChatController {
    public Handler handler;
    public ObserverList observers;
    /**
     * Copy-on-write, because the main thread, the timer thread and the socket's confirmations all
     * change or walk it; each walk sees a snapshot.
     */
    public CopyOnWriteArrayList<AMChatMessageInfo> messages;
    /**
     * Starts at 1 and grows after each send, so local ids stay distinct even within the same
     * millisecond.
     */
    public int messageSeq;
    /**
     * A non-daemon Timer whose background thread runs the expiry task below.
     */
    public Timer timer;

    public ChatControllerImpl() {
        this.timer = new Timer();
        this.handler = new Handler(Looper.getMainLooper());
        this.messageSeq = 1;
        this.observers = new ObserverList();
        this.messages = new CopyOnWriteArrayList();
        // marks messages still sending after 5 seconds as failed
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                for (AMChatMessageInfo message : ChatControllerImpl.this.messages) {
                    // A message sent at time t flips on the first tick after t + 5000, so with a
                    // 1000 ms period it moves to state 2 within about 6 s.
                    if (message.getState() == 3 && message.getCts() < System.currentTimeMillis() - 5000L) {
                        message.setState(2);
                        // dispatchChatEvent posts to the handler, so observers see the update on
                        // the main thread rather than the timer thread.
                        ChatControllerImpl.this.dispatchChatEvent("EVENT_CHAT_UPDATE", message);
                    }
                }

            }
        }, 1000L, 1000L);
    }

    @Override
    public void addObserver(InMeetingChatObserver observer) {
        this.observers.addObserver(observer);
    }

    @Override
    public void removeObserver(InMeetingChatObserver observer) {
        this.observers.removeObserver(observer);
    }

    public void dispatchChatEvent(String event, AMChatMessageInfo message) {
        // Logged under sendMessage for every event type; the tag carries the real event name.
        FileLogger.getInstance().logEvent("IInMeetingChatController", "sendMessage", "tag=" + event);
        // The event and message are captured by the posted runnable, so delivery happens later on
        // the main looper.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                EventObserver[] observerArray = ChatControllerImpl.this.observers.getObservers();

                for(int i = 0; i < ChatControllerImpl.this.observers.getObserverCount(); ++i) {
                    InMeetingChatObserver observer = (InMeetingChatObserver)observerArray[i];
                    switch(event) {
                        case "EVENT_CHAT_ADD":
                            observer.onAddChatMessage(message);
                            break;
                        case "EVENT_CHAT_DELETE":
                            observer.onDeleteChatMessage(message);
                            break;
                        case "EVENT_CHAT_UPDATE":
                            observer.onUpdateChatMessage(message);
                            break;
                        // Unknown event names reach no callback.
                        default:
                            break;
                    }
                }

            }
        });
    }

    @Override
    public void sendTextMessage(String text) {
        FileLogger.getInstance().logEvent("IInMeetingChatController", "sendTextMessage", "text=" + text);
        // Looks up the local user by AppConfig.localUserId. If no user is found, nothing is sent,
        // stored or counted.
        AMMeetingUserInfo user = MeetingClient.getInstance().getUserById(AppConfig.getInstance().localUserId);
        if (user != null) {
            // The local id has the form userid-seq-millis. For example, user u1 sending its first
            // message at time 5000 gets u1-1-5000.
            String localid = user.getUserid() + "-" + this.messageSeq + "-" + System.currentTimeMillis();
            // The local copy starts in state 3, so the timer can expire it if it stays there.
            AMChatMessageInfo message = new AMChatMessageInfo();
            message.setLocalId(localid);
            message.setState(3);
            message.setAvatar(user.getAvatar());
            message.setType("text");
            message.setContent(text);
            message.setCts(System.currentTimeMillis());
            message.setUserid(user.getUserid());
            message.setNickname(user.getNickname());
            this.messages.add(message);
            this.dispatchChatEvent("EVENT_CHAT_ADD", message);
            // Sent once the local record exists and its add is posted, so the server's
            // confirmation finds it and reaches observers after the add.
            MeetingClient.getInstance().sendChatMessage(user.getUserid(), localid, text, user.getNickname(), user.getAvatar());
            ++this.messageSeq;
        }

    }

    @Override
    public void deleteMessage(String localId) {
        FileLogger.getInstance().logEvent("IInMeetingChatController", "deleteMessage", "localId=" + localId);
        for (AMChatMessageInfo message : this.messages) {
            // Matching ignores case, and only the first matching message is removed.
            if (message.getLocalId().equalsIgnoreCase(localId)) {
                this.messages.remove(message);
                this.dispatchChatEvent("EVENT_CHAT_DELETE", message);
                break;
            }
        }

    }

    @Override
    public void resendMessage(String localId) {
        FileLogger.getInstance().logEvent("IInMeetingChatController", "resendMessage", "localId=" + localId);
        for (AMChatMessageInfo message : this.messages) {
            if (message.getLocalId().equalsIgnoreCase(localId)) {
                // Only state-2 messages are resent. A match in any other state ends the search
                // with no effect.
                if (message.getState() == 2) {
                    message.setState(3);
                    // A fresh timestamp restarts the 5000 ms window the timer checks.
                    message.setCts(System.currentTimeMillis());
                    this.dispatchChatEvent("EVENT_CHAT_UPDATE", message);
                    MeetingClient.getInstance().sendChatMessage(message.getUserid(), localId, message.getContent(), message.getNickname(), message.getAvatar());
                }
                break;
            }
        }

    }

    @Override
    public List<AMChatMessageInfo> getAllChatMessage() {
        ArrayList<AMChatMessageInfo> array = new ArrayList<>();
        // The local messages are copied, so sorting and returning the merged list never reorders
        // the stored one.
        array.addAll(this.messages);
        MeetingClient client = MeetingClient.getInstance();
        ArrayList<AMChatMessageInfo> cachedMessages = new ArrayList<>();
        // The lock is held while the channel and its chat group are read, and released before the
        // merge and sort.
        client.lock.lock();
        if (client.webSocket != null) {
            // Each key under data maps to an entry whose v object Gson parses as one
            // AMChatMessageInfo.
            JsonObject jsonObject = client.webSocket.getGroup("meeting_chat_info");
            if (jsonObject.has("data")) {
                JsonObject jsonData = jsonObject.getAsJsonObject("data");
                for (String key : jsonData.keySet()) {
                    JsonObject value = jsonData.getAsJsonObject(key).getAsJsonObject("v");
                    cachedMessages.add(new Gson().fromJson(value, AMChatMessageInfo.class));
                }
            }
        }

        client.lock.unlock();
        array.addAll(cachedMessages);
        // Sorted by ascending getCts. Collections.sort is stable, so on equal timestamps the local
        // messages stay ahead of the cached ones.
        Collections.sort(array, new ChatTimeComparator());
        return array;
    }
}
