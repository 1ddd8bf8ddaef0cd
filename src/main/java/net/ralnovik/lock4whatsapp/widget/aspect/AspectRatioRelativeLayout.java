/*
 * Derives its measured height from its width and a ratio read from the AspectRatioViewGroup layout
 * attribute, so its children are laid out in a box of fixed proportions.
 */
package net.ralnovik.lock4whatsapp.widget.aspect;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import net.ralnovik.lock4whatsapp.R;

/**
 * A relative layout whose height follows its width by an aspect ratio.
 *
 */
public class AspectRatioRelativeLayout extends RelativeLayout {

    private float mAspectRatio = 1;

    /**
     * @param context
     */
    public AspectRatioRelativeLayout(Context context) {
        super(context);
    }

    /**
     * @param context
     * @param attrs
     */
    public AspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioViewGroup);
        // Index 0 of the styleable holds the ratio, defaulting to 1 for a square, and recycle
        // returns the TypedArray for reuse.
        mAspectRatio = a.getFloat(0, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Height follows the width by the aspect ratio
        int height = (int)(width / mAspectRatio);

        // The division truncates, so width 300 with ratio 1.5 gives height 200; EXACTLY replaces
        // the parent's height constraint, while the width spec passes through unchanged.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
