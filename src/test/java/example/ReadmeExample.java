/*
 * Walks one user through initialize, login, create, join, connect, chat, leave and release against
 * an in-process meeting server, under Robolectric. Each engine call reports through a callback,
 * and each callback raises a shared step counter. waitFor holds the test until that counter, or
 * the list of observer events, reaches the next value. This order matters because each call relies
 * on the result of the one before it, such as joining the channel that create made. Events arrive
 * through a dynamic proxy observer and are printed as they come, so the output traces the whole
 * session.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingCreateMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingEngine;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingInitParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingLoginParams;
import com.evdedex.meeting.agroameetinglibrary.InMeetingChatController;
import com.evdedex.meeting.agroameetinglibrary.InMeetingService;
import com.evdedex.meeting.agroameetinglibrary.InMeetingServiceObserver;
import com.evdedex.meeting.agroameetinglibrary.info.AMChatMessageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.MeetingServer;

/** The README's example: one user's meeting, from initialize to release, with Robolectric as host. */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() throws Exception {
        // The server supplies both the HTTP and WebSocket URLs that are passed to initialize
        // below.
        MeetingServer server = new MeetingServer();
        server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted on the Robolectric application before any engine call.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        AgoraMeetingEngine engine = AgoraMeetingEngine.getInstance();

        AgoraMeetingInitParams init = new AgoraMeetingInitParams();
        init.setContext(app);
        init.setServerUrl(server.httpUrl());
        init.setWebSocketUrl(server.wsUrl());
        engine.initialize(init, (code, msg) -> System.out.println("initialize: " + code + " " + msg));

        AgoraMeetingLoginParams login = new AgoraMeetingLoginParams();
        login.ticket = "ticket";
        login.userid = "alice";
        // A one-element array lets the callbacks increment the counter. Each step waits for the
        // value its own callback brings it to; for example, join waits for 3.
        int[] step = {0};
        engine.login(login, (code, msg) -> {
            System.out.println("login: " + code + " " + msg);
            step[0]++;
        });
        waitFor(() -> step[0] == 1);

        AgoraMeetingCreateMeetingParams create = new AgoraMeetingCreateMeetingParams();
        create.setTitle("Weekly");
        create.channelId = "weekly";
        engine.getMeetingService().create(create, (code, msg, meetingId, channelId) -> {
            System.out.println("create: " + code + " meeting " + meetingId + " channel " + channelId);
            step[0]++;
        });
        waitFor(() -> step[0] == 2);

        AgoraMeetingJoinMeetingParams join = new AgoraMeetingJoinMeetingParams();
        join.channelId = "weekly";
        join.nickname = "Alice";
        join.microphone = true;
        engine.getMeetingService().join(join, (code, msg) -> {
            System.out.println("join: " + code + " " + msg);
            step[0]++;
        });
        waitFor(() -> step[0] == 3);

        InMeetingService meeting = engine.getInMeetingService();
        List<String> events = new ArrayList<>();
        // The proxy implements every observer callback at once. equals, hashCode and toString are
        // answered directly so the proxy behaves as an ordinary object if it is stored or
        // compared, and every other call is printed and its name recorded.
        meeting.addObserver((InMeetingServiceObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{InMeetingServiceObserver.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "equals": return proxy == args[0];
                        case "hashCode": return 0;
                        case "toString": return "observer";
                    }
                    System.out.println("event: " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    events.add(method.getName());
                    return null;
                }));
        meeting.connect();
        waitFor(() -> events.contains("onLocalUserJoinRtc"));
        System.out.println("members: " + meeting.getUserList() + ", host: " + meeting.isHost());

        InMeetingChatController chat = meeting.getInMeetingChatController();
        chat.sendTextMessage("Hello");
        // Waits until at least one message's state is no longer 3 before printing the list.
        waitFor(() -> chat.getAllChatMessage().stream().anyMatch(m -> m.getState() != 3));
        for (AMChatMessageInfo message : chat.getAllChatMessage()) {
            System.out.println("message: " + message.getNickname() + ": " + message.getContent());
        }

        engine.getMeetingService().leave((code, msg) -> {
            System.out.println("leave: " + code + " " + msg);
            step[0]++;
        });
        waitFor(() -> step[0] == 4);
        // release runs only after the leave callback has raised the step to 4, and the server is
        // shut down last.
        engine.release();
        server.shutdown();
    }

    /**
     * Tries up to 1000 times. Each pass runs the tasks queued on the main looper, so callbacks
     * posted there execute, then sleeps 10 ms, giving about 10 s plus run time in all. On timeout
     * it simply returns, so a missed step shows up only in the later output or calls.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
