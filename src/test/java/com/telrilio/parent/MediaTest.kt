package com.telrilio.parent

import android.content.Intent
import android.media.AudioTrack
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.liulishuo.okdownload.OkDownloadProvider
import com.telrilio.parent.module.common.MainActivity
import com.telrilio.parent.module.common.TodayTaskViewHolder
import com.telrilio.parent.module.media.MediaStudyActivity
import com.telrilio.parent.music.PlayManager
import kotlinx.android.synthetic.main.activity_media_play.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowEnvironment
import java.nio.ByteBuffer
import java.time.Duration
import java.time.LocalDate

/**
 * The device's audio output: it takes a quarter second of sound ahead and plays it at the rate of
 * the app's clock, so playback lasts as long as the sound does.
 */
@Implements(AudioTrack::class)
class PlayingAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var written = 0L
    private var head = 0L
    private var at = 0L

    private fun advance() {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) head = minOf(written, head + (now - at) * track.sampleRate / 1000)
        at = now
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = advance().let { head.toInt() }

    @Implementation
    override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean): Int {
        advance()
        val frame = track.channelCount * 2
        val n = minOf(size.toLong(), maxOf(0L, track.sampleRate / 4 - (written - head)) * frame).toInt() / frame
        written += n
        return n * frame
    }
}

@Config(shadows = [PlayingAudioTrack::class])
class MediaTest : AppTest() {

    /** The device's part: providers created at start, external storage present, alarms delivered. */
    @Before
    fun device() {
        Robolectric.setupContentProvider(OkDownloadProvider::class.java, "com.telrilio.parent.com.liulishuo.okdownload")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowAlarmManager.setAutoSchedule(true)
    }

    /** The player outlives screens but not the process: a new test is a new process. */
    @After
    fun endProcess() {
        ShadowChoreographer.setPaused(false)
        PlayManager.getInstance(app).release()
        PlayManager::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Lets the app's clock run for the seconds given (frames come with the clock, not ahead of it). */
    private fun play(seconds: Double, until: () -> Boolean = { false }): Boolean {
        ShadowChoreographer.setPaused(true)
        repeat((seconds * 10).toInt()) {
            if (until()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        return until()
    }

    private fun classData(id: Int): JsonObject =
        server.data().getAsJsonArray("classes").map { it.asJsonObject }.first { it["id"].asInt == id }

    /** Seconds the server counts as listened today in class 1. */
    private fun listenedToday(): Int = server.student(101).getAsJsonObject("progress")
        .getAsJsonObject("listen")?.get("1|" + LocalDate.now())?.asInt ?: 0

    /** Home → today's task card → the step (0 listen, 1 watch) of the first class. */
    private fun openTodayStep(main: MainActivity, step: Int): MediaStudyActivity {
        val cards = main.findViewById<RecyclerView>(R.id.recyclerView)
        var card: TodayTaskViewHolder? = null
        waitFor("today task card") {
            card = (0 until (cards.adapter?.itemCount ?: 0)).map { cards.findViewHolderForAdapterPosition(it) }
                .filterIsInstance<TodayTaskViewHolder>().firstOrNull()
            card?.list_today_task?.findViewHolderForAdapterPosition(step) != null
        }
        card!!.list_today_task.findViewHolderForAdapterPosition(step)!!.itemView.performClick()
        return startedActivity(MediaStudyActivity::class.java)
    }

    @Test
    fun listensToTheClassAudioUploadsTheSecondsAndOpensTheWatchTabAtTheGoal() {
        classData(1).addProperty("goalListenDuration", 90)
        val study = openTodayStep(signIn(), 0)
        val player = PlayManager.getInstance(app)
        assertTrue(play(10.0) { player.isPlaying })
        assertEquals("Lesson", player.currentSong!!.songName.substring(0, 6))

        study.segment.getChildAt(1).performClick()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("听满1分钟课堂录音，才可以看原版动画哦~", shadowOf(prompt).message.toString())
        assertEquals(0, study.viewPager.currentItem)
        prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()

        val audio = study.mAudioFrag!!
        play(60.0)
        // Every minute the pending seconds (10 or more) go up; the server counts what was sent.
        waitFor("upload after a minute") { listenedToday() > 40 && !audio.mStudyTimeUploading }
        assertEquals(audio.mDurationToday - audio.mDurationPeriod, listenedToday())
        // Just past the goal the rest goes up at once, whatever it is, and the watch tab opens.
        assertTrue(play(60.0) { study.mAudioTaskFinished })
        assertEquals(92, audio.mDurationToday)
        waitFor("upload at the goal") { listenedToday() == 92 }
        study.segment.getChildAt(1).performClick()
        assertEquals(1, study.viewPager.currentItem)
    }
}
