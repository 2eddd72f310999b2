/*
 * Signs in, opens the parent-class card from the home list, and checks the first two video titles
 * in the parent-class list. It then plays the first video and waits for two things: the server to
 * be asked for that video's path, and the shared ExoPlayer to report it is ready.
 */
package com.telrilio.parent

import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.telrilio.parent.module.common.CardAdapter
import com.telrilio.parent.module.common.VideoPlayActivity
import com.telrilio.parent.module.media.exovideoplayer.ExoPlayerHelper
import com.telrilio.parent.module.parentclass.ParentClassActivity
import com.telrilio.parent.module.parentclass.ParentClassAdapter
import org.junit.Assert.assertEquals
import org.junit.Test

class ParentClassTest : AppTest() {

    @Test
    fun listsTheParentClassVideosAndPlaysOne() {
        val main = signIn()
        val cards = main.findViewById<RecyclerView>(R.id.recyclerView)
        // The card is found by its type in the adapter's data rather than among the views, because
        // it may lie below the screen and have no bound holder yet. Scrolling to it lets the
        // RecyclerView bind one.
        val pos = (cards.adapter as CardAdapter).data.indexOfFirst { it.type == 6 }
        cards.scrollToPosition(pos)
        waitFor("parent class card") { cards.findViewHolderForAdapterPosition(pos) != null }
        cards.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()

        val list = startedActivity(ParentClassActivity::class.java)
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        // Waiting for position 1 means both rows are bound, so both titles can be read.
        waitFor("videos") { rows.findViewHolderForAdapterPosition(1) != null }
        assertEquals(listOf("How to listen to English at home", "Praise that works"), (0..1).map {
            rows.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_class_name).text.toString()
        })
        // The URL is read from the adapter's data before the tap, so the streaming request below
        // can be matched against it.
        val videoUrl = (rows.adapter as ParentClassAdapter).data[0].videoUrl!!
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.btn_play).performClick()

        val video = startedActivity(VideoPlayActivity::class.java)
        assertEquals("How to listen to English at home", video.findViewById<TextView>(R.id.tv_title).text.toString())
        // Only the URL's path is compared, since the server records each request as its method
        // followed by a path; the scheme and host are not part of that line.
        waitFor("video streamed") { server.requests().any { it.startsWith("GET " + Uri.parse(videoUrl).path) } }
        // The player is held statically by ExoPlayerHelper, so it is read from there rather than
        // from the video screen.
        waitFor("playing") { ExoPlayerHelper.player!!.playbackState == Player.STATE_READY }
    }
}
