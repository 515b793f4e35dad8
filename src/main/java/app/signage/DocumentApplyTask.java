/*
 * Commits a document page that was prepared elsewhere, but only while it is still the region's
 * current candidate. The constructor captures the region's swap generation, the page player and
 * the layer. When run, the task checks them against the region's live state. If they still match,
 * it clears the pending slots, records the element switch and installs the new player and view. It
 * then fades from the outgoing view and starts preloading the next element.
 */
package app.signage;

import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;

/** Shows a prepared document page if it is still the pending one of the region. */
public final class DocumentApplyTask implements Runnable {
    @Override public void run() {
        // Any mismatch means the layout is detached or a newer swap or document has replaced this
        // one, so nothing happens.
        if (target.layout.getParent() != null
                && revision == target.swapGeneration
                && target.pendingDocument == pageKind
                && target.pendingDocumentLayer == container) {
            // The outgoing player and view are read before they are overwritten, so fadeInView
            // still receives them.
            final SignageTaskHost.DocumentPlayer previousPager =
                    target.documentPlayer;
            final View previous = target.currentView;
            target.pendingDocument = null;
            target.pendingDocumentLayer = null;
            target.switchElement(sequence, data, "DOCUMENT");
            target.documentPlayer = pageKind;
            target.currentView = container;
            target.fadeInView(
                    container, previous, previousPager);
            target.preloadNextElement();
        }
    }

    public DocumentApplyTask(final SignageTaskHost.PlaylistRegion target, final int revision,
                             final int sequence, final JSONObject data,
                             final SignageTaskHost.DocumentPlayer pageKind,
                             final FrameLayout container) {
        this.target = target;
        this.revision = revision;
        this.sequence = sequence;
        this.data = data;
        this.pageKind = pageKind;
        this.container = container;
    }
    public final SignageTaskHost.PlaylistRegion target;
    public final int revision;
    public final int sequence;
    public final JSONObject data;
    public final SignageTaskHost.DocumentPlayer pageKind;
    public final FrameLayout container;
}
