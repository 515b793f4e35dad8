package app.signage;

/** Runs one of two document pager actions, selected by mode. */
public final class TaskRunner implements Runnable {
    public final int mode; public final SignageTaskHost.DocumentPlayer target;
    public TaskRunner(SignageTaskHost.DocumentPlayer view, int mode) {
        this.mode = mode; this.target = view;
    }

    /**
     * Mode 0 advances the page. Any other value reports a load failure.
     */
    @Override public final void run() {
        switch (mode) {
            case 0: target.advance(); return;
            default: target.fail(); return;
        }
    }
}
