/*
 * Runs one of two agent jobs chosen by mode: mode 0 reconciles the task queue against server clock
 * time, and any other mode sends a heartbeat.
 */
package app.signage;

import logging.Logger;

/** Runs a scheduler tick (mode 0) or a heartbeat (any other mode) for the agent. */
public final class SchedulerTask implements Runnable {
    @Override public void run() {
        final SignageAgent agent = owner;
        try {
            switch (mode) {
                case 0:
                    agent.taskQueue.reconcileSchedule(ServerClock.now());
                    break;
                default:
                    agent.sendHeartbeat();
                    break;
            }
        } catch (final Exception e) {
            switch (mode) {
                case 0:
                    Logger.d("signage scheduler tick failed: " + e.getMessage());
                    break;
                default:
                    agent.handleFailure("HEARTBEAT_FAILED", e);
                    break;
            }
        }
    }

    public final int mode;
    public final SignageAgent owner;
    public SchedulerTask(final SignageAgent owner, final int mode) {
        this.mode = mode;
        this.owner = owner;
    }
}
