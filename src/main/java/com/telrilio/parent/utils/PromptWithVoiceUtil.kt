/*
 * Shows a non-cancelable prompt dialog and plays a voice clip alongside it, reporting progress
 * through OnPromptListener. With no positiveText the dialog has one acknowledge button and closes
 * itself when the voice finishes; with positiveText it has two buttons and stays until the user
 * taps one. Each button resets SimplePlayer before notifying the listener. Instances come only
 * from Builder, whose setters chain and whose build passes its values to the private constructor.
 */
package com.telrilio.parent.utils

import android.app.AlertDialog
import android.content.Context

import com.telrilio.parent.module.question.playWarningAudio
import com.telrilio.parent.player.Media
import com.telrilio.parent.player.PlayCallBackAdapter
import com.telrilio.parent.player.SimplePlayer

class PromptWithVoiceUtil private constructor(
    private val context: Context,
    private val prompt: String,
    private val voiceAssertName: String?,
    private val positiveText: String?,
    private val promptListener: OnPromptListener?
) {
    /**
     * Copies the builder's values at build time, so later builder changes do not affect the built
     * instance.
     */
    private constructor(builder: Builder) : this(
        builder.context,
        builder.prompt,
        builder.voiceAssertName,
        builder.positiveText,
        builder.promptListener
    )

    fun show() {
        var dialog: AlertDialog? = null
        // An empty prompt shows no dialog and leaves dialog null, so only the voice part runs;
        // with an empty voice name as well, show does nothing.
        if (prompt.isNotEmpty()) {
            dialog = if (positiveText.isNullOrEmpty()) {
                AlertDialog.Builder(context)
                    .setMessage(prompt)
                    .setCancelable(false)
                    .setMessage(prompt)
                    .setPositiveButton("知道了") { _, _ ->
                        SimplePlayer.getInstance(context).reset()
                        promptListener?.onEnd()
                    }
                    .show()
            } else {
                AlertDialog.Builder(context)
                    .setMessage(prompt)
                    .setCancelable(false)
                    .setMessage(prompt)
                    .setNegativeButton("知道了") { _, _ ->
                        SimplePlayer.getInstance(context).reset()
                        promptListener?.onEnd()
                    }
                    .setPositiveButton(positiveText) { _, _ ->
                        SimplePlayer.getInstance(context).reset()
                        promptListener?.onCliclAction()
                    }
                    .show()
            }
        }
        // onBegin fires only when voice playback starts, so a prompt without a voice never calls
        // it.
        if (!voiceAssertName.isNullOrEmpty()) {
            playWarningAudio(voiceAssertName, object : PlayCallBackAdapter() {
                override fun onPlayStart(position: Int, media: Media?) {
                    promptListener?.onBegin()
                }

                override fun onComplete() {
                    // Auto-closing applies only to the one-button form, where finishing the voice
                    // counts as acknowledgement and calls onEnd; in the two-button form the choice
                    // stays with the user.
                    if (positiveText.isNullOrEmpty()) {
                        dialog?.dismiss()
                        promptListener?.onEnd()
                    }
                }
            })
        }
    }


    class Builder(var context: Context) {
        var prompt = ""
            private set
        var voiceAssertName: String? = null
            private set
        var promptListener: OnPromptListener? = null
            private set
        var positiveText: String? = null
            private set

        fun prompt(prompt: String): Builder {
            this.prompt = prompt
            return this
        }

        fun voiceAssertName(voiceAssertName: String): Builder {
            this.voiceAssertName = voiceAssertName
            return this
        }

        fun positiveText(positiveText: String): Builder {
            this.positiveText = positiveText
            return this
        }

        fun voicePlayListener(voicePlayListener: OnPromptListener): Builder {
            this.promptListener = voicePlayListener
            return this
        }

        fun build(): PromptWithVoiceUtil {
            return PromptWithVoiceUtil(this)
        }
    }
}
