package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.internal.ViewUtils;
import com.google.android.material.slider.BaseSlider;
import com.google.android.material.tooltip.TooltipDrawable;

public class TooltipRemovalListener extends AnimatorListenerAdapter {
    public final BaseSlider slider;

    public TooltipRemovalListener(BaseSlider slider) {
        this.slider = slider;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Once the hide animation ends, every label tooltip is detached from the content view
        // overlay. The labels list itself is left unchanged.
        for (Object label : slider.labels) {
            TooltipDrawable tooltip = (TooltipDrawable) label;
            ViewUtils.getContentViewOverlay(slider).remove(tooltip);
        }
    }
}
