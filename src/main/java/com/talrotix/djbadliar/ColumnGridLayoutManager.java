/*
 * A GridLayoutManager that, when DisplayUtils.isAdaptiveLayout allows it, widens the column count
 * so columns in the RecyclerView's real width stay close to the width they would have across the
 * full screen. The span set by callers is kept in spanCount, while adapted values go only to the
 * superclass. The count is recalculated on attach, and if the view has no width yet, a one-shot
 * global layout listener recalculates once layout is done.
 */
package com.talrotix.djbadliar;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive; reset to empty on detach, which
     * makes calculateSpanCount return the span unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView
            = new WeakReference<RecyclerView>(null);

    protected int spanCount;

    public ColumnGridLayoutManager (Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Only counts from spanCount up to spanCount plus eight are tried, never fewer. With a screen
     * width of 1080 and spanCount 2 the target is 540; for a view width of 1600, two columns give
     * 800 (off by 260), three give 533 (off by 7), four give 400 (off by 140, worse than the
     * last), so the loop stops and returns 3.
     */
    protected final int calculateSpanCount
            (int spanCount)
    {
        RecyclerView recyclerView = this.recyclerView.get();

        if (recyclerView == null)
            return spanCount;

        // A width of 0 means the view has not been laid out; the span stays as is until the
        // listener recalculates.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();

            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));

            return spanCount;
        } else {
            Context context = recyclerView.getContext();

            if (DisplayUtils.isAdaptiveLayout(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                int displayWidth = DisplayUtils.getScreenWidth(context);
                int columnWidth = displayWidth / spanCount;
                int minWidthDiff = Integer.MAX_VALUE;
                int selectedSpanCount = spanCount;
                int prevWidthDiff = Integer.MAX_VALUE;

                // try up to nine more columns, stopping once the column width moves away from the target
                for (int i=0; i<9; i++) {
                    int trialSpanCount = spanCount + i;
                    int trialColumnWidth = recyclerViewWidth / trialSpanCount;
                    int widthDiff = Math.abs(trialColumnWidth - columnWidth);
                    if (widthDiff < minWidthDiff) {
                        minWidthDiff = widthDiff;
                        selectedSpanCount = trialSpanCount;
                    } else if (widthDiff > prevWidthDiff) {
                        break;
                    }
                    prevWidthDiff = widthDiff;
                }
                return selectedSpanCount;
            } else {
                return spanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow
            (RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);

        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);

        // Starts from the caller's span rather than the current adapted one, so repeated attaches
        // do not compound.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow
            (RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);

        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount
            (int spanCount)
    {
        super.setSpanCount(spanCount);

        // Keeps the span that callers set, so later recalculations start from it and not from an
        // adapted span, which reaches only the superclass.
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater (RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removed first so the recalculation happens once per registration; before Jelly Bean
            // only the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
