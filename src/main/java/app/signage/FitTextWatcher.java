package app.signage;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/** Re-runs a region's TextAutoSizer after its text changed (auto-size fallback before API 26). */
public final class FitTextWatcher implements TextWatcher {
    public final SignageTaskHost.PlaylistRegion region;
    public final TextView view;
    public final TextAutoSizer fitter;

    public FitTextWatcher(SignageTaskHost.PlaylistRegion region, TextView view, TextAutoSizer fitter) {
        this.region = region;
        this.view = view;
        this.fitter = fitter;
    }

    @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

    @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable text) {
        view.removeCallbacks(fitter);
        view.post(fitter);
    }
}
