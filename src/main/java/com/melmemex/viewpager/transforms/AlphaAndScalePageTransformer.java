/*
 * Scales and fades ViewPager pages by their offset from the centred page, pivoting each side page
 * on its inner edge so it shrinks toward the middle.
 */
package com.melmemex.viewpager.transforms;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

//仿Gallery美化ViewPager过渡动画。
public class AlphaAndScalePageTransformer implements ViewPager.PageTransformer {
    final float SCALE_MAX = 0.8f;//缩放比例
    final float ALPHA_MAX = 0.5f;//透明度

    @Override
    public void transformPage(View view, float position) {
        // Example: at position -0.5 or 0.5 the scale is 0.9 and the alpha 0.75; at -1 or 1 they
        // reach 0.8 and 0.5.
        float scale = 1 + (position < 0 ? 1 - SCALE_MAX : SCALE_MAX - 1) * position;
        float alpha = 1 + (position < 0 ? 1 - ALPHA_MAX : ALPHA_MAX - 1) * position;
        if (position < 0) {
            //当an在a左边，即下标比当前页面所处下标小
            view.setPivotX(view.getWidth());
            view.setPivotY(view.getHeight() / 2);
        } else {
            //当an在a右边，即下标比当前页面所处下标大
            view.setPivotX(0);
            view.setPivotY(view.getHeight() / 2);
        }
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setAlpha(Math.abs(alpha));
    }

}
