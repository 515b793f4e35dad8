package app.signage;

import android.view.View;

/** Re-runs a TextAutoSizer after the view's bounds changed (auto-size fallback before API 26). */
public final class FitOnLayoutListener implements View.OnLayoutChangeListener {
    public final TextAutoSizer fitter;

    public FitOnLayoutListener(TextAutoSizer fitter) {
        this.fitter = fitter;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            view.removeCallbacks(fitter);
            view.post(fitter);
        }
    }
}
