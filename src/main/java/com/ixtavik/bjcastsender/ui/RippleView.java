/*
 * Draws three white concentric rings that keep growing outward from the view's centre and fading
 * as they grow, driven by one repeating 0-to-1 animator. start() builds the animator; each tick
 * writes a radius and an alpha per ring into the shared radii and alphas arrays and calls
 * invalidate(), and onDraw() only reads those arrays. onSizeChanged() supplies the centre and
 * maxRadius; until it runs, maxRadius is 0, every radius stays 0 and nothing is drawn. stop(),
 * also called on detach, cancels the animator but keeps the last frame's values.
 */
package com.ixtavik.bjcastsender.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 3层同心圆波动动画View
 */
public class RippleView extends View {
    // 波纹配置
    private int waveCount = 3;
    private Paint ripplePaint;

    // 偏移量：每一层的当前半径 + 透明度
    private float[] radii;
    private float[] alphas;

    private int centerX, centerY;
    private float maxRadius;

    // 动画
    private ValueAnimator animator;
    /**
     * Time in milliseconds for one ring to grow from the centre to maxRadius.
     */
    private long duration = 3000;

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    // 参数转换
    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * 初始化画笔
     */
    private void initPaint() {
        ripplePaint = new Paint();
        ripplePaint.setAntiAlias(true);
        ripplePaint.setStyle(Paint.Style.STROKE);
        ripplePaint.setStrokeWidth(dpToPx(2)); // 圆环粗细

        // 初始化3层数据
        radii = new float[waveCount];
        alphas = new float[waveCount];
        for (int i = 0; i < waveCount; i++) {
            radii[i] = 0;
            alphas[i] = 0;
        }
    }

    /**
     * 开始播放动画
     */
    public void start() {
        // Returns early so repeated calls do not stack animators; after stop() a fresh animator
        // starts again from progress 0.
        if (animator != null && animator.isRunning()) {
            return;
        }

        // 无限循环动画
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator()); // 恒定速度波动
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                // 更新每层圆环的半径和透明度，3层均匀错开起始位置
                for (int i = 0; i < waveCount; i++) {
                    // 每层错开一份进度，形成连续流动的效果
                    float offsetProgress = (progress + (float) i / waveCount) % 1f;
                    radii[i] = maxRadius * offsetProgress;
                    // 透明度：从1逐渐变为0，消失感
                    alphas[i] = 1f - offsetProgress;
                }
                invalidate(); // 重绘
            }
        });
        animator.start();
    }

    /**
     * 停止动画
     */
    public void stop() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the endlessly repeating animator so it stops calling invalidate() on a view that
        // is no longer attached.
        stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 逐层绘制3个同心圆环
        for (int i = 0; i < waveCount; i++) {
            // 不绘制透明度为0的圆
            if (alphas[i] <= 0 || radii[i] <= 0) continue;

            // 圆与圆之间自带过渡：透明度渐变 + 每层独立绘制
            int alpha = (int) (255 * alphas[i] * 0.5f); // 0.5f控制整体层级厚落感
            ripplePaint.setColor(0xFFFFFFFF); // 纯白色
            ripplePaint.setAlpha(alpha);
            // Stroke narrows with alpha: a ring at alpha 0.5 is drawn at 1dp instead of 2dp.
            ripplePaint.setStrokeWidth(dpToPx(2) * alphas[i]); // 越靠外越细

            // 画圆
            canvas.drawCircle(centerX, centerY, radii[i], ripplePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 中心圆心
        centerX = w / 2;
        centerY = h / 2;
        // 最大扩散半径
        float size = Math.min(w, h);
        maxRadius = size / 2f;
    }
}
