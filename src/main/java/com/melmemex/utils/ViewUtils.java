package com.melmemex.utils;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

/**
 * View的静态工具方法（Kotlin扩展见ViewUtilsKt）
 */
public class ViewUtils {

    /**
     * 显示/隐藏，隐藏时保留占位(INVISIBLE)
     */
    public static void switchVisible(View view, boolean isShow) {
        setVisibility(view, isShow ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 显示/隐藏，隐藏时不占位(GONE)
     */
    public static void switchGone(View view, boolean isShow) {
        setVisibility(view, isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * A null view is skipped, and the visibility is only set when it changes.
     */
    public static void setVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * ImageView当前的帧动画，不是帧动画时返回null
     */
    public static AnimationDrawable getAnimationDrawable(ImageView imageView) {
        if (imageView == null) {
            return null;
        }
        Drawable drawable = imageView.getDrawable();
        return drawable instanceof AnimationDrawable ? (AnimationDrawable) drawable : null;
    }

    /**
     * 设置文字并让其中《》括起的部分可点击（没有《》时整段可点击）
     */
    public static void setSpan(TextView textView, @StringRes int resId, final View.OnClickListener listener) {
        String text = textView.getContext().getString(resId);
        int start = text.indexOf('《');
        int end = text.lastIndexOf('》') + 1;
        if (start < 0 || end <= start) {
            start = 0;
            end = text.length();
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                listener.onClick(widget);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Keeps the link colour but drops the underline.
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
        // Without a movement method the span does not receive clicks.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
    }
}
