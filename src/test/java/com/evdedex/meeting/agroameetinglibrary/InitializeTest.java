/*
 * Checks that engine.initialize validates its parameters: a blank serverUrl, webSocketUrl or null
 * context, or a private setup missing its parameters or its verifyDomainName, each fails with a
 * message naming the value and leaves the engine uninitialized. A complete set succeeds, and a
 * second call reports ALREADY_INIT.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InitializeTest extends EngineTestBase {

    @Test
    public void initializeChecksItsParametersThenSucceeds() {
        AgoraMeetingInitParams params = initParams();
        // An empty string counts as not set, not only a null.
        params.setServerUrl("");
        assertArrayEquals(new Object[]{AgoraMeetingError.AGORA_MEETING_ERROR_PARAM_EMPTY, "serverUrl is not set"},
                result(cb -> engine.initialize(params, cb)));
        assertFalse(engine.isInitialized());

        assertEquals(0, code(cb -> engine.initialize(initParams(), cb)));
        assertTrue(engine.isInitialized());
        // The second initialize is rejected even though its parameters are valid.
        assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_ALREADY_INIT, code(cb -> engine.initialize(initParams(), cb)));
    }

    @Test
    public void initializeRefusesMissingValues() {
        AgoraMeetingInitParams noSocket = initParams();
        noSocket.setWebSocketUrl("");
        assertArrayEquals(new Object[]{4, "webSocketUrl is not set"}, result(cb -> engine.initialize(noSocket, cb)));
        AgoraMeetingInitParams noContext = initParams();
        noContext.setContext(null);
        assertArrayEquals(new Object[]{4, "context is not set"}, result(cb -> engine.initialize(noContext, cb)));
        AgoraMeetingInitParams privateAgora = initParams();
        privateAgora.setPrivateAgora(true);
        // The private flag makes the agora parameters required; once they are given, the empty
        // verifyDomainName is reported next.
        assertArrayEquals(new Object[]{4, "Agora Param is not set"}, result(cb -> engine.initialize(privateAgora, cb)));
        privateAgora.setAgoraParams(new AgoraMeetingInitAgoraParams());
        privateAgora.getAgoraParams().setVerifyDomainName("");
        assertArrayEquals(new Object[]{4, "Agora Param verifyDomainName is not set"}, result(cb -> engine.initialize(privateAgora, cb)));
        assertFalse(engine.isInitialized());
    }
}
