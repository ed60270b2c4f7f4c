// Stand-in for com.smarteist.autoimageslider.SliderView (autoimageslider): a FrameLayout showing the
// adapter's pages one at a time; auto-cycle moves to the next page every scroll time (2 s by default)
// with a Handler on the main looper. No indicator is drawn.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.FrameLayout;

public class SliderView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            int count = adapter == null ? 0 : adapter.getCount();
            if (count > 0) setCurrentPagePosition((currentPosition + 1) % count);
            handler.postDelayed(this, scrollTimeInMillis);
        }
    };

    @SuppressWarnings("rawtypes")
    private SliderViewAdapter adapter;
    private final SparseArray<SliderViewAdapter.ViewHolder> holders = new SparseArray<>();
    private int currentPosition;
    private boolean autoCycle;
    private long scrollTimeInMillis = 2000;
    private long indicatorAnimationDuration;
    private boolean indicatorVisible = true;
    private IndicatorAnimations indicatorAnimation = IndicatorAnimations.NONE;
    private SliderAnimations sliderAnimation;

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSliderAdapter(SliderViewAdapter<?> sliderAdapter) {
        adapter = sliderAdapter;
        holders.clear();
        currentPosition = 0;
        showPage();
    }

    public void setCurrentPagePosition(int position) {
        currentPosition = position;
        showPage();
    }

    public void startAutoCycle() {
        autoCycle = true;
        handler.removeCallbacks(cycle);
        handler.postDelayed(cycle, scrollTimeInMillis);
    }

    /** Cycling pauses while the view is off screen. */
    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(cycle);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoCycle) startAutoCycle();
    }

    public void setScrollTimeInSec(int seconds) {
        scrollTimeInMillis = seconds * 1000L;
    }

    public void setIndicatorAnimationDuration(long duration) {
        indicatorAnimationDuration = duration;
    }

    public void setIndicatorAnimation(IndicatorAnimations animation) {
        indicatorAnimation = animation;
    }

    /**
     * The value is only stored. Pages swap instantly in this stub, while the library animates each
     * page change with the chosen transformation.
     */
    public void setSliderTransformAnimation(SliderAnimations animation) {
        sliderAnimation = animation;
    }

    public void setIndicatorVisibility(boolean visible) {
        indicatorVisible = visible;
    }

    /** Shows the current page, making and binding its holder the first time it is shown. */
    @SuppressWarnings("unchecked")
    private void showPage() {
        // Only the current page is attached, so pages cannot be swiped by hand as they can in the
        // library's pager.
        removeAllViews();
        if (adapter == null || currentPosition < 0 || currentPosition >= adapter.getCount()) return;
        SliderViewAdapter.ViewHolder holder = holders.get(currentPosition);
        if (holder == null) {
            holder = adapter.onCreateViewHolder(this);
            adapter.onBindViewHolder(holder, currentPosition);
            holders.put(currentPosition, holder);
        }
        addView(holder.itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
