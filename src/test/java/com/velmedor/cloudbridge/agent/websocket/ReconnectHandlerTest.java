/*
 * Checks the delays in milliseconds that ReconnectHandler returns: 5 s after a disconnect, then
 * 10, 20 and 60 s for failed attempts one to three, and still 60 s at attempt four. A later
 * disconnect gets 5 s again and the first failure after it gets 10 s, so the sequence starts over.
 */
package com.velmedor.cloudbridge.agent.websocket;

import static org.assertj.core.api.Assertions.assertThat;

import jakarta.websocket.CloseReason;

import org.junit.jupiter.api.Test;

class ReconnectHandlerTest {

    @Test
    void waitsFiveThenTenTwentyAndSixtySecondsAndStartsOverOnANewDisconnect() {
        ReconnectHandler handler = new ReconnectHandler();
        CloseReason reason = new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, "");
        assertThat(handler.disconnected(reason, null, null, 1)).isEqualTo(5000);
        assertThat(handler.reconnectFailed(null, null, null, 1)).isEqualTo(10000);
        assertThat(handler.reconnectFailed(null, null, null, 2)).isEqualTo(20000);
        assertThat(handler.reconnectFailed(null, null, null, 3)).isEqualTo(60000);
        assertThat(handler.reconnectFailed(null, null, null, 4)).isEqualTo(60000);
        assertThat(handler.disconnected(reason, null, null, 1)).isEqualTo(5000);
        assertThat(handler.reconnectFailed(null, null, null, 1)).isEqualTo(10000);
    }
}
