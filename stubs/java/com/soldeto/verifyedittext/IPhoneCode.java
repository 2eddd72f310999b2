// Stand-in for VerifyEditText (com.soldeto.verifyedittext): what a code-entry view offers and how it reports the typed code.
package com.soldeto.verifyedittext;

import android.widget.EditText;

public interface IPhoneCode {

    void setOnVCodeCompleteListener(OnVCodeInputListener listener);

    EditText getEditText();

    void showKeyboard();

    void hideKeyboard();

    void clearText();

    interface OnVCodeInputListener {
        /** Called when every box holds a character. */
        void onCodeComplete(String verificationCode);

        /** Called when a character is typed or deleted and the code is not full. */
        void onCodeIncomplete(String verificationCode);
    }
}
