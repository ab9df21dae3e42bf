/*
 * Combines a TextView with a MyBadgeView overlay, both inflated from one layout, and forwards its
 * text, size and auto-size setters to the inner TextView. Before each draw, a listener sizes the
 * badge to the container's full width and measured height and passes those dimensions to the
 * badge, so its moving band spans the whole view.
 */
package com.brilavan.ad.nat;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;

import com.brilavan.mediation.ad.manager.R;

public class LightTextView extends FrameLayout {
    private TextView textView;
    private MyBadgeView badgeView;

    public LightTextView(Context context) {
        super(context);
        initViews();
    }

    public LightTextView(Context context, @Nullable AttributeSet attrs){
        super(context,attrs);
        initViews();
    }

    public LightTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        initViews();
    }

    /**
     * Called from every constructor. inflate attaches the layout to this FrameLayout, so the two
     * findViewById lookups must come after it.
     */
    void initViews(){
        inflate(getContext(), R.layout.light_txtview_layout,this);
        textView=findViewById(R.id.mix_tv_txt);
        badgeView=findViewById(R.id.mix_tv_badge);
        // The listener is never removed and returns true, so it runs before every frame. Each time
        // it reapplies the badge's layout params and resends the current size, and returning true
        // lets that frame draw.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int measuredWidth=getMeasuredWidth();
                int measuredHeight=getMeasuredHeight();
                FrameLayout.LayoutParams layoutParams=new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,measuredHeight);
                badgeView.setLayoutParams(layoutParams);
                badgeView.start(measuredWidth,measuredHeight);
                return true;
            }
        });

    }

    public TextView getTxt() {
        return textView;
    }

    public void setAutoSizeText(int type){
        TextViewCompat.setAutoSizeTextTypeWithDefaults(textView,type);
    }

    public void setText(String text){
        textView.setText(text);
    }

    public void setTextSize(float textSize){
        // The value is read as scaled pixels, so the rendered size also follows the user's
        // font-size setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
    }
}
