/*
 * Shows a modal dialog with a progress layout and a message, built directly or through Builder.
 * The text and cancelable values given at construction are only stored, then applied in onCreate
 * when the dialog is created, so the one flag controls both back-key and outside-touch
 * cancellation.
 */
package com.melmemex.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.melmemex.library.R;

public class ProgressDialog extends AppCompatDialog{
    private String text;
    private boolean cancelable = true;
    public ProgressDialog(Context context) {
        this(context, null, true);
    }

    public ProgressDialog(Context context, String text, boolean cancelable) {
        // Uses the dialog_progress style; the themeResId and listener constructors skip this and
        // leave text null and the cancelable field true.
        this(context, R.style.dialog_progress);
        this.text = text;
        this.cancelable = cancelable;
    }

    public ProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        TextView tv_message = findViewById(R.id.tv_message);
        if (tv_message != null) {
            // A null or empty message falls back to the default waiting text.
            if(TextUtils.isEmpty(text)){
                tv_message.setText("请稍候...");
            }else{
                tv_message.setText(text);
            }
        }
    }

    public static class Builder{
        private String message;
        private Context context;
        /**
         * Defaults match the one-argument constructor: no message, cancelable.
         */
        private boolean cancelable = true;

        public Builder(Context context){
            this.context = context;
        }

        public Builder message(String message){
            this.message = message;
            return this;
        }

        public Builder cancelable(boolean cancelable){
            this.cancelable = cancelable;
            return this;
        }


        public ProgressDialog build(){
            return new ProgressDialog(context, message, cancelable);
        }
    }

}
