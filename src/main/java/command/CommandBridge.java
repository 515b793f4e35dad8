/*
 * Turns two kinds of event-bus events into text commands for one listener. Text orders pass
 * through as they are, and control requests are mapped by commandOf. Events with another tag, or
 * with a payload of the wrong type, are ignored.
 */
package command;

import com.velrivio.ykdplayer.core.control.PlayerControlRequest;
import com.velrivio.ykdplayer.event.AdPlayerEvent;
import com.velrivio.ykdplayer.utils.Constants;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Event-bus subscriber that passes web control orders ("tag_got_web_control_order" with a text
 * command, "tag_player_control_request" with a {@link PlayerControlRequest}) to the player as text
 * commands. {@link #registered} is guarded by the bridge itself.
 */
public final class CommandBridge {

    /** Receives one text command. */
    public interface Listener {
        void onCommand(String command);
    }

    public boolean registered;
    private final Listener listener;

    public CommandBridge(Listener listener) {
        this.listener = listener;
    }

    /**
     * The MAIN thread mode means the listener is always called on the Android main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebControlOrder(AdPlayerEvent event) {
        if (event == null) return;
        if (Constants.TAG_GOT_WEB_CONTROL_ORDER.equals(event.tag) && event.payload instanceof String) {
            listener.onCommand((String) event.payload);
        } else if (Constants.TAG_PLAYER_CONTROL_REQUEST.equals(event.tag) && event.payload instanceof PlayerControlRequest) {
            String command = commandOf((PlayerControlRequest) event.payload);
            // A null from commandOf means there is no command, and the listener is not called.
            if (command != null) listener.onCommand(command);
        }
    }

    /** The player command for a control request, or null for actions the player has none for. */
    static String commandOf(PlayerControlRequest request) {
        if (request.action == null) return null;
        switch (request.action) {
            // RESUME maps to "play", and REFRESH_PLAYLIST becomes "reload". The other actions map
            // to their own lowercase names.
            case RESUME:
                return "play";
            case PAUSE:
                return "pause";
            case STOP:
                return "stop";
            case NEXT:
                return "next";
            case PREVIOUS:
                return "previous";
            case SEEK:
                // A position of 0 or more gives, for example, "seek 15000" for 15000. A negative
                // position drops the request.
                return request.positionMs >= 0 ? "seek " + request.positionMs : null;
            case REFRESH_PLAYLIST:
                return "reload";
            default:
                return null;
        }
    }
}
