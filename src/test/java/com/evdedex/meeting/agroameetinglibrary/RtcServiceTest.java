/*
 * Tests the RTC facade inside a Robolectric application. The camera permission gates preview and
 * camera switching, view preparation needs a view and an engine, and beauty and virtual-background
 * settings are stored per logged-in user and brought back on that user's next login. It then
 * clears the client's engine to check which calls return -1 without one and that setAudioApmDump
 * creates it again.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.SurfaceView;

import org.junit.Test;

import app.agora.AgoraApiClient;
import io.agora.rtc2.Constants;
import io.agora.rtc2.video.BeautyOptions;
import io.agora.rtc2.video.VirtualBackgroundSource;

public class RtcServiceTest extends EngineTestBase {

    private void login(String userid) {
        AgoraMeetingLoginParams login = new AgoraMeetingLoginParams();
        login.ticket = "ticket-" + userid;
        login.userid = userid;
        // the server takes the user back once it has handled the logout sent over the socket
        await(() -> code(cb -> engine.login(login, cb)) == 0);
    }

    @Test
    public void previewViewsCameraAndEffectsKeptPerUser() {
        initializeAndLogin("alice");
        RTCService rtc = engine.getRTCService();
        assertNotNull(rtc.getRtcEngine());

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // With the camera permission denied, both preview and switching the camera return -7.
        assertEquals(-7, rtc.startPreview());
        assertEquals(-7, rtc.switchCamera());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(0, rtc.startPreview());
        SurfaceView view = new SurfaceView(app);
        assertTrue(rtc.prepareRtcVideo(view));
        // A null view is refused with false.
        assertFalse(rtc.prepareRtcVideo(null));
        assertEquals(0, rtc.setLocalRenderMode(Constants.RENDER_MODE_HIDDEN, Constants.VIDEO_MIRROR_MODE_AUTO));
        rtc.removeRtcVideo(view);
        rtc.stopPreview();
        // Switching the camera also works after the preview stopped, now that the permission is
        // granted.
        assertEquals(0, rtc.switchCamera());
        assertEquals(0, rtc.setAudioApmDump(true));

        VirtualBackgroundSource source = new VirtualBackgroundSource();
        source.color = 0x00ff00;
        rtc.enableVirtualBackground(true, source);
        // Turning the background off keeps its source, so the getter returns the same object.
        rtc.enableVirtualBackground(false);
        assertFalse(rtc.enableVirtualBackground());
        assertSame(source, rtc.getVirtualBackgroundSource());
        BeautyOptions options = new BeautyOptions();
        options.smoothnessLevel = 0.7f;
        // Options set while the effect is off are kept, and the same object is returned once the
        // effect is turned on.
        rtc.setBeautyEffectOptions(false, options);
        rtc.enableBeautyEffect(true);
        assertTrue(rtc.enableBeautyEffect());
        assertSame(options, rtc.getBeautyEffectOptions());

        // the effects are kept for each user across sessions
        engine.logout();
        login("carol");
        // carol has nothing stored, so she sees defaults: effect off, smoothness 0 and color 0.
        assertFalse(rtc.enableBeautyEffect());
        assertEquals(0f, rtc.getBeautyEffectOptions().smoothnessLevel, 0);
        assertEquals(0, rtc.getVirtualBackgroundSource().color);
        // carol's own change must not carry over into alice's settings below.
        rtc.enableVirtualBackground(true);
        engine.logout();
        login("alice");
        // alice gets back exactly what she left: beauty on at 0.7, background off with her green
        // source.
        assertTrue(rtc.enableBeautyEffect());
        assertEquals(0.7f, rtc.getBeautyEffectOptions().smoothnessLevel, 0);
        assertFalse(rtc.enableVirtualBackground());
        assertEquals(0x00ff00, rtc.getVirtualBackgroundSource().color);

        // without an engine (as when it could not be created) the calls give -1, but the effects
        // are still kept; the APM dump creates the engine again
        AgoraApiClient.getInstance().rtcEngine = null;
        assertEquals(-1, rtc.setLocalRenderMode(Constants.RENDER_MODE_HIDDEN, Constants.VIDEO_MIRROR_MODE_AUTO));
        assertFalse(rtc.prepareRtcVideo(view));
        // Turning the effect off with no engine still changes the stored flag.
        rtc.enableBeautyEffect(false);
        assertFalse(rtc.enableBeautyEffect());
        assertEquals(0, rtc.setAudioApmDump(false));
        assertEquals(0, rtc.setLocalRenderMode(Constants.RENDER_MODE_HIDDEN, Constants.VIDEO_MIRROR_MODE_AUTO));
    }
}
