/*
 * Delivers an inbound WebSocket text message to a SignageAgent. Whatever kind holds, run always
 * takes the switch's only branch, default. There target must be a SignageAgent.SocketListener,
 * socket the agent's WebSocket and message a String, or the casts throw ClassCastException.
 */
package app.callback;

import app.signage.SignageAgent;

import okhttp3.WebSocket;

/**
 * A WebSocket callback posted to the agent's scheduler, chosen by kind; kind 8 (the one posted)
 * hands an inbound text message of the current socket to the agent's message router.
 */
public final class ErrorCallback implements Runnable {
    public final int kind;
    public final Object target;
    public final Object socket;
    public final Object message;

    public ErrorCallback(Object target, Object socket, Object message, int kind) {
        this.kind = kind;
        this.target = target;
        this.socket = socket;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            default: {
                SignageAgent agent = ((SignageAgent.SocketListener) target).agent;
                // Messages from a socket that is no longer the agent's current one are ignored.
                if (!agent.stopped && (WebSocket) socket == agent.webSocket) {
                    agent.handleInboundMessage((String) message);
                }
                return;
            }
        }
    }
}
