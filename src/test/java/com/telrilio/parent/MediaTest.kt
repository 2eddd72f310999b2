package com.telrilio.parent

import android.app.Activity
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.R as ExoUiR
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import com.melmemex.widget.LoadMoreRecycler
import com.liulishuo.okdownload.OkDownloadProvider
import com.telrilio.parent.module.common.MainActivity
import com.telrilio.parent.module.common.CardAdapter
import com.telrilio.parent.module.common.TodayTaskViewHolder
import com.telrilio.parent.module.common.SystemProfileUtils
import com.telrilio.parent.module.media.AudioPlayFrag
import com.telrilio.parent.module.media.MediaReviewActivity
import com.telrilio.parent.module.media.MediaStudyActivity
import com.telrilio.parent.module.media.VideoTaskPlayActivity
import com.telrilio.parent.module.media.bean.ResourceAudioEntity
import com.telrilio.parent.module.study.TaskListActivity
import com.telrilio.parent.module.study.TodayTaskFragment
import com.telrilio.parent.module.user.ChooseChildActivity
import com.telrilio.parent.music.PlayManager
import com.telrilio.parent.music.RemoteControlReceiver
import com.telrilio.parent.player.VideoCache
import kotlinx.android.synthetic.main.activity_media_play.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowChoreographer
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
        // The head moves by elapsed milliseconds times the sample rate over 1000, but never past
        // what was written: 100 ms at 44100 Hz is 4410 frames.
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) head = minOf(written, head + (now - at) * track.sampleRate / 1000)
        // The time is taken even when not playing, so time spent paused or stopped is never
        // counted once play resumes.
        at = now
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = advance().let { head.toInt() }

    @Implementation
    override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean): Int {
        advance()
        // Frame size in bytes: two bytes per sample for each channel, so stereo is 4.
        val frame = track.channelCount * 2
        // It takes at most a quarter second of frames beyond the head, in whole frames: at 44100
        // Hz stereo with nothing pending that is 11025 frames, 44100 bytes. When full it takes 0,
        // so the writer waits on the clock.
        val n = minOf(size.toLong(), maxOf(0L, track.sampleRate / 4 - (written - head)) * frame).toInt() / frame
        written += n
        return n * frame
    }
}

@Config(shadows = [PlayingAudioTrack::class])
class MediaTest : AppTest() {

    /** The device's part: providers created at start, alarms delivered. */
    @Before
    fun device() {
        Robolectric.setupContentProvider(OkDownloadProvider::class.java, "com.telrilio.parent.com.liulishuo.okdownload")
        // Alarms fire once the looper clock passes their time, which the minute's upload alarm
        // relies on.
        ShadowAlarmManager.setAutoSchedule(true)
    }

    /** The player outlives screens but not the process: a new test is a new process. */
    @After
    fun endProcess() {
        // The pause is static and play() sets it, so it would carry into the next test.
        ShadowChoreographer.setPaused(false)
        PlayManager.getInstance(app).release()
        // Clearing the singleton makes the next getInstance build a new player for that test's
        // application, not one tied to this test's.
        PlayManager::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Lets the app's clock run for the seconds given (frames come with the clock, not ahead of it). */
    private fun play(seconds: Double, until: () -> Boolean = { false }): Boolean {
        // With frames paused, frame callbacks run only as idleFor moves the clock, so animations
        // keep pace with the played seconds.
        ShadowChoreographer.setPaused(true)
        // The time runs in 100 ms steps: 2.5 s is 25 steps. A remainder under 0.1 s is dropped.
        repeat((seconds * 10).toInt()) {
            if (until()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A short real sleep gives the background threads (server, player, network) time to
            // act between steps.
            Thread.sleep(10)
        }
        // A last check after the final step, so a condition met in that step still counts.
        return until()
    }

    private fun classData(id: Int): JsonObject =
        server.data().getAsJsonArray("classes").map { it.asJsonObject }.first { it["id"].asInt == id }

    /** Seconds the server counts as listened today in class 1. */
    private fun listenedToday(): Int = server.student(101).getAsJsonObject("progress")
        .getAsJsonObject("listen")?.get("1|" + LocalDate.now())?.asInt ?: 0

    /** Home → today's task card → the step (0 listen, 1 watch) of the first class. */
    private fun openTodayStep(main: MainActivity, step: Int): ActivityController<MediaStudyActivity> {
        val cards = main.findViewById<RecyclerView>(R.id.recyclerView)
        var card: TodayTaskViewHolder? = null
        assertTrue("today task card", play(300.0) {
            // The holder is looked up again at each step because the list may rebind its rows.
            card = (0 until (cards.adapter?.itemCount ?: 0)).map { cards.findViewHolderForAdapterPosition(it) }
                .filterIsInstance<TodayTaskViewHolder>().firstOrNull()
            // a card still loading (after a child switch) keeps the last child's steps hidden, and has no class chosen
            // until the new child's tasks come: tap once it shows them
            (cards.adapter as CardAdapter).getDataByType(3)?.todayTaskEntity?.selectClassTaskEntity != null &&
                card?.list_today_task?.takeIf { it.isShown }?.findViewHolderForAdapterPosition(step) != null
        })
        // The wait above returned only once the card and the step's holder both existed.
        card!!.list_today_task.findViewHolderForAdapterPosition(step)!!.itemView.performClick()
        return started(MediaStudyActivity::class.java)
    }

    /** The child has listened enough today; home → today's watch step, on the watch tab with its videos. */
    private fun openWatchTab(): MediaStudyActivity {
        // 300 seconds is the listen goal, so the watch step is open from the start.
        progress("listen").addProperty("1|" + LocalDate.now(), 300)
        val study = openTodayStep(signIn(), 1).get()
        assertTrue("watch tab", play(300.0) { study.viewPager.currentItem == 1 && study.mVideoFrag!!.mVideoLists.isNotEmpty() })
        return study
    }

    /** Back out of the screen; the system then stops and destroys it. */
    private fun leave(screen: ActivityController<out Activity>) {
        screen.get().onBackPressed()
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A headset button as the system sends it to the app's media-button receiver: key down, then key up. */
    private fun press(key: Int) {
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP))
            app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(ComponentName(app, RemoteControlReceiver::class.java))
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, key)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun progress(name: String): JsonObject =
        server.student(101).getAsJsonObject("progress").run { getAsJsonObject(name) ?: JsonObject().also { add(name, it) } }

    private fun uploads() = server.requests().count { it.startsWith("POST /inst/student/study/record/upload") }

    @Test
    fun listensToTheClassAudioUploadsTheSecondsAndOpensTheWatchTabAtTheGoal() {
        // A 90 s goal lets the test reach it in about a minute and a half of clock.
        classData(1).addProperty("goalListenDuration", 90)
        val study = openTodayStep(signIn(), 0).get()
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
        // The server holds today's total less the seconds still pending.
        assertEquals(audio.mDurationToday - audio.mDurationPeriod, listenedToday())
        // Just past the goal the rest goes up at once, whatever it is, and the watch tab opens.
        assertTrue(play(60.0) { study.mAudioTaskFinished })
        assertEquals(92, audio.mDurationToday)
        waitFor("upload at the goal") { listenedToday() == 92 }
        study.segment.getChildAt(1).performClick()
        assertEquals(1, study.viewPager.currentItem)
    }

    @Test
    fun watchesTheLessonVideosToTheEndReportsEachAndTheGiftShakesWhenAllAreWatched() {
        val study = openWatchTab()
        val videos = study.mVideoFrag!!.mVideoLists
        // The count gives how many reports are expected. The ids are what the server should list
        // as watched today.
        val unwatched = videos.count { it.watchedCount == 0 }
        val unwatchedIds = videos.filter { it.watchedCount == 0 }.map { it.courseMaterialId }.toSet()
        study.mVideoFrag!!.requireView().findViewById<View>(R.id.iv_play).performClick()
        val screen = started(VideoTaskPlayActivity::class.java)
        // the screen's own bars are the only controls: the player shows none of ExoPlayer's
        val player = screen.get().findViewById<View>(R.id.playerView)
        for (id in listOf(ExoUiR.id.exo_play, ExoUiR.id.exo_pause, ExoUiR.id.exo_progress)) assertNull(player.findViewById<View>(id))
        // (the clock runs ahead while the server makes the videos)
        assertTrue(play(120.0) { study.mTodayTaskFinished })
        leave(screen)
        // each video not watched before was played to its end and reported once, and the server counts it watched
        // (a request is listed when it arrives, before the server has handled it)
        waitFor("reports") { server.requests().count { it.startsWith("POST /course/lesson/video/watched") } == unwatched &&
                synchronized(server) { progress("watchedToday")["1|" + LocalDate.now()]?.asJsonArray?.size() == unwatchedIds.size } }
        for (v in videos) assertTrue(v.name, progress("videoWatch")["1|${v.courseLessonId}|${v.courseMaterialId}"].asInt > 0)
        assertEquals(unwatchedIds, progress("watchedToday")["1|" + LocalDate.now()].asJsonArray.map { it.asInt }.toSet())
        // Ten samples over a second: any turn away from 0 shows the shake animation runs.
        val turns = (1..10).map { play(0.1); study.iv_gift.rotation }
        assertTrue(turns.toString(), turns.any { it != 0f })
    }

    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    fun reviewsAPastLessonFromTheDailyTaskList() {
        val main = signIn()
        main.findViewById<View>(R.id.navigation_me).performClick()
        main.findViewById<View>(R.id.layout_my_task).performClick()
        val tasks = startedActivity(TaskListActivity::class.java)
        val list = tasks.supportFragmentManager.fragments.filterIsInstance<TodayTaskFragment>().first()
            .requireView().findViewById<RecyclerView>(R.id.recyclerView)
        var lesson: View? = null
        waitFor("Lesson 1") { lesson = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { "Lesson 1 Hello-正式课" in texts(it) }; lesson != null }
        lesson!!.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        val review = started(MediaReviewActivity::class.java)
        val player = PlayManager.getInstance(app)
        assertTrue(play(10.0) { player.isPlaying })
        assertEquals("Lesson 1 Hello-正式课", player.currentSong!!.songName)
        assertTrue(server.requests().any { it.startsWith("GET /course/lesson/getByReview") && "courseLessonId=1101" in it })
        play(6.0)
        leave(review)
        assertFalse(player.isPlaying)
        // the seconds heard go to the reviewed lesson's study time
        waitFor("study time") { progress("lessonStudy")["1|1101|formal"].asInt > 310 }
    }

    @Test
    fun mediaKeysDriveTheListenTabAndEachChildResumesWhereItLeft() {
        classData(1).addProperty("goalListenDuration", 3000)
        // The second student is given class 1 too, so switching children lands on the same class
        // audio.
        server.data().getAsJsonArray("students")[1].asJsonObject.add("classIds", com.google.gson.JsonArray().apply { add(1) })
        val main = signIn()
        var study = openTodayStep(main, 0)
        val player = PlayManager.getInstance(app)
        // Over one second in, so the later checks can tell a resume from a fresh start.
        assertTrue(play(10.0) { player.isPlaying && player.position > 1000 })
        val first = player.currentSong!!.songId
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(play(2.0) { !player.isPlaying })
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(play(2.0) { player.isPlaying })
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertTrue(play(5.0) { player.isPlaying && player.currentSong!!.songId != first })
        // the screen follows the playing song
        val listen = study.get().supportFragmentManager.fragments.filterIsInstance<AudioPlayFrag>().single()
        assertEquals((player.currentSong as ResourceAudioEntity).name, listen.requireView().findViewById<TextView>(R.id.tv_title).text.toString())
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertTrue(play(5.0) { player.isPlaying && player.currentSong!!.songId == first })
        play(8.0)
        leave(study)
        // Read after leaving, so this is where playback stopped.
        val left = player.position
        assertTrue("$left", left > 6000)
        // the headset's stop frees the player: only the saved position can bring the child back there
        press(KeyEvent.KEYCODE_MEDIA_STOP)
        study = openTodayStep(main, 0)
        // Reaching at least the old position shows it resumed from the saved spot, not from the
        // start.
        assertTrue(play(10.0) { player.isPlaying && player.position >= left })
        assertEquals(first, player.currentSong!!.songId)
        leave(study)

        // the other child starts the same class audio from its beginning, in the same process
        main.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_me
        main.findViewById<View>(R.id.layout_change_student).performClick()
        val choose = startedActivity(ChooseChildActivity::class.java)
        val children = choose.findViewById<LoadMoreRecycler>(R.id.recyclerView)
        assertTrue("children", play(300.0) { children.findViewHolderForAdapterPosition(1) != null })
        children.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Both the stored current child and the home list must show the new child before the test
        // goes on.
        val switched = play(300.0) { SystemProfileUtils.getCurrentChild(app) == 102 && "王小红宝宝" in texts(main.findViewById(R.id.recyclerView)) }
        assertTrue("home of the other child: child ${SystemProfileUtils.getCurrentChild(app)}, ${texts(main.findViewById(R.id.recyclerView))}, ${server.requests().takeLast(12)}", switched)
        study = openTodayStep(main, 0)
        assertTrue(play(10.0) { player.isPlaying && player.position > 0 })
        assertEquals(first, player.currentSong!!.songId)
        // Under two seconds: the other child starts over rather than taking the first child's
        // position.
        assertTrue("${player.position}", player.position < 2000)
    }

    @Test
    fun studyTimeBelowTenSecondsWaitsAtTheMinuteButGoesUpAtTheGoalAndOnLeaving() {
        // 295 seconds already heard: five short of the 300 s goal.
        progress("listen").addProperty("1|" + LocalDate.now(), 295)
        val study = openTodayStep(signIn(), 0)
        val audio = study.get().mAudioFrag!!
        // 300 s is the goal: past it the 7 s pending go up at once
        assertTrue(play(30.0) { study.get().mAudioTaskFinished })
        waitFor("upload at the goal") { listenedToday() == 302 }
        play(5.0)
        val button = audio.requireView().findViewById<ImageView>(R.id.iv_play)
        // The drawable is kept to compare by identity once the button is toggled.
        val playing = button.drawable.current
        button.performClick()
        assertTrue(play(2.0) { !PlayManager.getInstance(app).isPlaying })
        // the button shows whether the song plays
        assertNotSame(playing, button.drawable.current)
        val pending = audio.mDurationPeriod
        assertTrue("$pending", pending in 1..9)
        // the minute's alarm comes (and is set for the next minute): under 10 s nothing is sent
        val sent = uploads()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Taken before the wait: an alarm later than this shows the minute's alarm set the next
        // one.
        val minute = SystemClock.elapsedRealtime() + 60_000
        play(60.0)
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtMs > minute)
        assertEquals(sent, uploads())
        assertEquals(302, listenedToday())
        // leaving sends the rest, whatever it is
        leave(study)
        waitFor("upload on leaving") { listenedToday() == 302 + pending }
    }

    @Test
    fun leavingWhileTheMinuteUploadIsOnItsWaySendsTheSecondsOnlyOnce() {
        classData(1).addProperty("goalListenDuration", 3000)
        val study = openTodayStep(signIn(), 0)
        val audio = study.get().mAudioFrag!!
        // The test leaves while the minute's upload is still on its way.
        assertTrue("the minute's upload", play(70.0) { audio.mStudyTimeUploading })
        val heard = audio.mDurationToday
        leave(study)
        // Two requests, but the server total is the heard seconds once: leaving sent only what the
        // minute's upload did not.
        waitFor("both uploads") { uploads() == 2 && listenedToday() == heard }
        play(2.0)
        // Two more seconds show no late duplicate arrives.
        assertEquals(heard, listenedToday())
    }

    @Test
    fun videosThatFailToLoadAreNotCountedWatched() {
        val study = openWatchTab()
        val videos = study.mVideoFrag!!.mVideoLists
        val counts = videos.map { it.watchedCount }
        // no video can be had (as with no network and none kept from an earlier play)
        VideoCache.getInstance(app).run { keys.forEach { removeResource(it) } }
        synchronized(server) { server.data().getAsJsonArray("materials").map { it.asJsonObject }
            .filter { m -> videos.any { it.courseMaterialId == m["id"].asInt } }.forEach { it.addProperty("kind", "image") } }
        study.mVideoFrag!!.requireView().findViewById<View>(R.id.iv_play).performClick()
        val screen = started(VideoTaskPlayActivity::class.java)
        play(30.0)
        assertEquals(counts, videos.map { it.watchedCount })
        assertFalse(study.mTodayTaskFinished)
        leave(screen)
    }
}
