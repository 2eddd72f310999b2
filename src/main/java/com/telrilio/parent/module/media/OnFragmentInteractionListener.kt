/*
 * Callbacks MediaStudyActivity implements to learn that audio or video tasks finished.
 */
package com.telrilio.parent.module.media

interface OnFragmentInteractionListener {
    fun onAudioTaskFinished()

    fun onVideoTaskFinished()
}
