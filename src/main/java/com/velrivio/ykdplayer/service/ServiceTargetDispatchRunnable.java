/*
 * Runnable that turns an action number into one call on the stored target. Action 0 restores
 * expected playback on a SignageDeviceAgentService. Action 1 publishes a PlayerControlRequest.
 */
package com.velrivio.ykdplayer.service;

import com.velrivio.ykdplayer.core.control.PlayerControlRequest;

/**
 * 通用目标类型 Runnable：按动作编号在目标对象上恢复预期播放、转发播放控制请求或异步启动服务器。
 */
public final class ServiceTargetDispatchRunnable implements Runnable {

    public final Object target;
    public final int action;

    public ServiceTargetDispatchRunnable(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                SignageDeviceAgentService.runRestoreExpectedPlayback((SignageDeviceAgentService) target);
                break;
            case 1:
                TransferWebService.publishPlayerControlRequest((PlayerControlRequest) target);
                break;
            // Any action other than 0 or 1 lands here, so the target must then be a
            // TransferWebService or the cast throws ClassCastException.
            default:
                ((TransferWebService) target).runStartServerSafely();
                break;
        }
    }
}
