package writer;

import channel.ChannelSession;
import task.BackgroundTask;

/**
 * Replacement for the OkSocket library (not served by Maven Central): a session's I/O engine. Its
 * own thread reads frames; a second thread writes the queued ones.
 */
public final class WriteTask extends BackgroundTask {
    public final ChannelSession session;
    private final BackgroundTask writer = new BackgroundTask() {
        @Override
        protected void execute() {
            session.writeLoop();
        }
    };

    public WriteTask(ChannelSession session) {
        this.session = session;
    }

    @Override
    public synchronized void start() {
        super.start();
        writer.start();
    }

    @Override
    public synchronized void cancel() {
        super.cancel();
        writer.cancel();
    }

    @Override
    protected void execute() {
        session.readLoop();
    }
}
