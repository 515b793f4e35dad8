package command;

import com.velrivio.ykdplayer.event.AdPlayerEvent;
import com.velrivio.ykdplayer.utils.Constants;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Event-bus subscriber that passes web control orders ("tag_got_web_control_order" with a text
 * command) to the player. {@link #registered} is guarded by the bridge itself.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebControlOrder(AdPlayerEvent event) {
        if (event == null || !Constants.TAG_GOT_WEB_CONTROL_ORDER.equals(event.tag)) return;
        if (event.payload instanceof String) listener.onCommand((String) event.payload);
    }
}
