/*
 * Runs on behalf of a SyncBridge: when kind is 14 and the bridge's SignageSyncController is still
 * running, it resets the master session with reason "connect_failed"; any other kind, or a stopped
 * controller, changes nothing.
 */
package app.bridge;

import app.sync.SignageSyncController;
import app.sync.SyncBridge;

/**
 * Main-thread task of the sync transport, chosen by kind: 14 the connection to the master failed.
 */
public final class BridgeTask implements Runnable {
    public final int kind;
    public final SyncBridge bridge;

    public BridgeTask(SyncBridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        SignageSyncController controller = bridge.controller;
        // The session was released, so the next announcement of the master connects again.
        if (kind == 14 && controller.running) {
            controller.resetMasterSession("connect_failed");
        }
    }
}
