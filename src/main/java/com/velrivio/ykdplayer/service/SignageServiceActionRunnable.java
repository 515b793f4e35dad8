/*
 * Runnable that runs one of two static SignageDeviceAgentService routines on the stored service:
 * action 0 refreshes the agent, and every other value clears its start guard.
 */
package com.velrivio.ykdplayer.service;

/**
 * 服务任务分发，按动作编号在对应服务实例中执行内部方法。
 */
public final class SignageServiceActionRunnable implements Runnable {

    public final SignageDeviceAgentService service;
    public final int action;

    public SignageServiceActionRunnable(SignageDeviceAgentService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                SignageDeviceAgentService.runRefreshAgent(service);
                break;
            default:
                SignageDeviceAgentService.runClearStartGuard(service);
                break;
        }
    }
}
