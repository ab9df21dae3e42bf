/*
 * Draws a translucent slanted band that sweeps from left to right across the view. A background
 * task advances the band's position and asks for a redraw through postInvalidate. start supplies
 * the size and enables movement, and stop pauses it. Detaching ends the loop, and attaching again
 * starts a new one. The fields width, height, offsetX and running are shared between the loop
 * thread and the UI thread that draws.
 */
package com.brilavan.ad.nat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.brilavan.core.common.task.TaskManager;
import com.brilavan.core.common.utils.LogUtil;

public class MyBadgeView extends View {
    /**
     * Written by start and stop on the caller's thread and read by the loop thread; volatile makes
     * each change visible to the loop.
     */
    private volatile boolean running;
    private int width,height;
    private Paint paint;
    private Path path;
    private int offsetX;
    /**
     * Holds the identity of the current loop. Each Runnable keeps spinning only while this field
     * still points at it, so clearing or replacing the field ends the old loop.
     */
    private volatile Runnable loop;

    public MyBadgeView(Context context) {
        this(context, null);
    }

    public MyBadgeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyBadgeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        startAnimation();
    }

    /**
     * Each step moves offsetX by a tenth of width, redraws, and sleeps 130 ms. Once offsetX
     * reaches width, the loop waits one second and restarts the band just off the left edge. With
     * width 200 the offsets run 20, 40, …, 200, then -20 after the pause. Before start is called,
     * running is false, so a width of 0 is never used to step.
     */
    void startAnimation(){
        loop=new Runnable() {
            @Override
            public void run() {
                // The loop ends once the view is detached or a newer loop replaces it; until then it
                // keeps its thread busy even while stopped, and stop only pauses the movement.
                while(loop==this){
                    if(running){
                        if(offsetX>=width){
                            LogUtil.e("MyBadgeView","x:"+offsetX+",mWidth:"+width);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                            offsetX=(int)(0.1*width)*-1;
                        }else{
                            offsetX+=0.1*width;
                        }
                        try {
                            postInvalidate();
                            Thread.sleep(13*10);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        };
        TaskManager.getInstance().runProxy(loop);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor already started a loop, so a new one starts only after a detach has
        // cleared the field.
        if(loop==null){
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        loop=null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#5bffffff"));
        // The band is a parallelogram. Its top edge runs from offsetX to offsetX+0.2w and its
        // bottom edge from offsetX+0.2w to offsetX+0.4w, so it leans to the right. It is filled
        // with white at alpha 0x5b.
        path=new Path();
        path.moveTo(offsetX, 0);// 此点为多边形的起点
        path.lineTo(offsetX+(int)(0.2*width), 0);
        path.lineTo(offsetX+(int)(0.4*width), height);
        path.lineTo(offsetX+(int)(0.2*width), height);
        path.close(); // 使这些点构成封闭的多边形
        canvas.drawPath(path, paint);
    }

    public void start(int measuredWidth,int measuredHeight){
        this.width=measuredWidth;
        this.height=measuredHeight;
        running=true;
    }

    public void stop(){
        running=false;
    }
}
