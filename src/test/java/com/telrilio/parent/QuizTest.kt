/*
 * Drives the app's lesson quiz end to end, from the home screen or the task list through answer
 * pages, the gopher game and voice recording to the report, under Robolectric. Each test signs in,
 * reaches a NormalLessonActivity, and then advances the main looper in 50 ms steps through play()
 * until the expected page, tone or server state appears. A player listener records which audio
 * files become ready, and a fake microphone returns a generated tone while `speaking` is true.
 * Answers are checked against the fake server's stored lesson tasks, with repeats collapsed by
 * flags(). Screens and the player singleton are destroyed after each test.
 */
package com.telrilio.parent

import android.animation.ValueAnimator
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.liulishuo.okdownload.OkDownloadProvider
import com.melmemex.widget.LoadMoreRecycler
import com.telrilio.parent.common.WebViewActivity
import com.telrilio.parent.module.common.CardAdapter
import com.telrilio.parent.module.common.MainActivity
import com.telrilio.parent.module.game.BaseQuestionFragment
import com.telrilio.parent.module.question.GopherGameFragment
import com.telrilio.parent.module.question.JudgeQuestionFragment
import com.telrilio.parent.module.question.NormalLessonActivity
import com.telrilio.parent.module.question.VoiceQuestionFragment
import com.telrilio.parent.module.question.bean.CourseLessonTopicPackage
import com.telrilio.parent.module.question.bean.CourseMaterial
import com.telrilio.parent.module.question.bean.QuestionEntity
import com.telrilio.parent.module.question.model.QuestionCacheManager
import com.telrilio.parent.module.question.model.getFragment
import com.telrilio.parent.module.question.sound.config.WordConfig
import com.telrilio.parent.module.study.ChoiceAudioFragment
import com.telrilio.parent.module.study.ChoicePictureFragment
import com.telrilio.parent.module.study.CourseCheckInFragment
import com.telrilio.parent.module.study.TaskListActivity
import com.telrilio.parent.player.PlayCallBackAdapter
import com.telrilio.parent.player.SimplePlayer
import com.telrilio.parent.player.SimplePlayerEventListener
import com.telrilio.parent.utils.playLocal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowValueAnimator
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

/**
 * The lesson quiz (打卡闯关) from the app's start. The host's part: okdownload's content provider (Robolectric creates
 * none of the manifest's), mounted external storage with free space (okdownload checks it), the Laya page (its calls through `ishowParent`), and the
 * microphone, which reads a WAV of speech-like tone bursts while the child speaks and silence otherwise.
 * The tones in assets are MP3s: ExoPlayer reads them but has no decoder here, so they end without sound.
 * Robolectric plays an endless animation only twice; the answer pages' Lottie loops run 30 times here, as long as a
 * page lasts, so their ends come as on a device (an endless one would keep the looper from ever idling).
 */
@Config(shadows = [QuizTest.DeviceValueAnimator::class])
class QuizTest : AppTest() {

    /**
     * Shadow of ValueAnimator that changes only Lottie's infinite repeat count, so a looping
     * answer animation ends after a fixed number of runs and the looper can become idle.
     */
    @Implements(ValueAnimator::class)
    class DeviceValueAnimator : ShadowValueAnimator() {
        /**
         * The real animator behind this shadow, used to route the call to the framework method and
         * to check the animator's class.
         */
        @RealObject private lateinit var animator: ValueAnimator

        /**
         * An INFINITE count on a class under the Lottie package goes straight to the real setter
         * with 30, bypassing ShadowValueAnimator. Any other count, or any non-Lottie animator,
         * keeps the default shadow behaviour.
         */
        @Implementation
        override fun setRepeatCount(count: Int) =
            if (count == ValueAnimator.INFINITE && animator.javaClass.name.startsWith("com.airbnb.lottie")) reflector(Direct::class.java, animator).setRepeatCount(30)
            else super.setRepeatCount(count)

        @ForType(ValueAnimator::class)
        interface Direct {
            // Marks the call as direct, skipping every installed shadow.
            @org.robolectric.util.reflector.Direct
            fun setRepeatCount(count: Int)
        }
    }

    /**
     * Read by the fake microphone on each read call, so changing it takes effect on the next
     * buffer. Only record() sets it.
     */
    private var speaking = false
    /**
     * Audio file names in the order they became ready, with back-to-back repeats dropped. tones()
     * drains it.
     */
    private val tones = ArrayList<String>()
    /**
     * Every quiz screen started in this test, so that finished ones can be destroyed as they end
     * and all of them in leaveTheApp.
     */
    private val quizzes = ArrayList<ActivityController<NormalLessonActivity>>()

    /** The quiz screen the app started, created and resumed as the system does; kept to be destroyed once finished. */
    private fun startedQuiz(): NormalLessonActivity = started(NormalLessonActivity::class.java).also { quizzes.add(it) }.get()

    /** What the system does with finished quiz screens (a live one would still take the lesson's events). */
    private fun destroyFinished() = quizzes.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }

    /** The app's process ends with the test: its screens and player go with it. */
    @After
    fun leaveTheApp() {
        // Runs the full pause, stop and destroy sequence on each screen that is still alive,
        // whether or not it is finishing.
        quizzes.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        // Clears the player singleton so the next test's host() starts without it.
        dropPlayer()
    }

    /** A new process has no player: an earlier test's one (bound to its app) is dropped, as the process would drop it. */
    private fun dropPlayer() = SimplePlayer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)

    /**
     * Runs before each test. It registers the download provider, sets storage figures, builds one
     * second of tone and installs a microphone source that plays it. The stats give 1 shl 20 =
     * 1,048,576 blocks in total, with 524,288 of them free and available.
     */
    @Before
    fun host() {
        // okdownload gets its context from this provider, and Robolectric does not create the
        // manifest's providers.
        Robolectric.setupContentProvider(OkDownloadProvider::class.java)
        // Registers the block counts for the root path, from which okdownload's free space check
        // is worked out.
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 19, 1 shl 19)
        // The temp file is removed when the JVM exits.
        val wav = File.createTempFile("speech", ".wav").apply { deleteOnExit() }
        // 16,000 samples of 16-bit PCM, 32,000 bytes in all.
        val pcm = ByteArray(16000 * 2).also { b ->
            for (i in 0 until 16000) {
                // A 220-cycle tone in 4000-sample bursts, each shaped by a half-sine envelope that
                // peaks at 9000. For example, at i = 1000 the envelope is sin(π/4) ≈ 0.707 and the
                // carrier is sin(27.5π) = −1, which gives v ≈ −6363.
                val v = (9000 * sin(PI * (i % 4000) / 4000) * sin(2 * PI * 220 * i / 16000)).toInt()
                // Stores each sample little-endian: the low byte first, then the high byte from
                // the shift by 8.
                b[2 * i] = v.toByte(); b[2 * i + 1] = (v shr 8).toByte()
            }
        }
        // Writes 44 bytes ahead of the samples, the size of a canonical WAV header.
        wav.writeBytes(ByteArray(44) + pcm)
        // Reads the samples back from past those 44 bytes, so `speech` holds exactly the PCM
        // bytes.
        val speech = wav.readBytes().copyOfRange(44, 44 + pcm.size)
        // Drops any player left over so the app creates a new one in this test.
        dropPlayer()
        // AudioRecord reads now come from this object instead of a device.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Position in the speech bytes. It advances on silent reads too, so speech resumes
            // mid-cycle rather than from the start.
            var at = 0
            override fun readInByteArray(b: ByteArray, off: Int, len: Int, blocking: Boolean): Int {
                // When speaking, copies the speech bytes cyclically using a modulo on the size;
                // otherwise fills the buffer with zero samples.
                for (k in 0 until len) { b[off + k] = if (speaking) speech[at % speech.size] else 0; at++ }
                // Always reports the whole requested length as read, whether or not the call is
                // blocking.
                return len
            }
        })
    }

    /** Notes each file the app's player gets ready to play (set again after each page resets the player). */
    private val toneListener = object : SimplePlayerEventListener() {
        // Runs when the app's player has a file ready, and stores the part of its path after the
        // last slash.
        override fun onResourceReady() {
            // The check against the last stored name stops one file that becomes ready twice in a
            // row from being counted twice.
            SimplePlayer.getInstance(app).currentMedia?.path?.substringAfterLast('/')?.let { if (tones.lastOrNull() != it) tones.add(it) }
        }
    }

    /** Runs the app's clock forward. */
    private fun play(what: String, maxMs: Long = 30000, until: () -> Boolean = { false }) {
        // Simulated milliseconds elapsed. It grows by 50 per step, so the default 30,000 ms allows
        // 600 steps.
        var t = 0L
        // The condition is checked before each step, so an already true `until` returns without
        // advancing the clock.
        while (!until()) {
            // The listener is set again on every step because each page resets the player, which
            // would otherwise stop tone reporting.
            SimplePlayer.getInstance(app).setPlayerEventListener(toneListener)
            // With an empty name the call is a plain wait that returns at maxMs; with a name,
            // reaching maxMs fails the test. For example, play("", 8000) always advances 160
            // steps.
            if (t >= maxMs) if (what.isEmpty()) return else throw AssertionError("timed out: $what")
            // Advances the main looper's clock by 50 ms, running everything that falls due in that
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // A short real pause between steps, so that work on other threads can progress
            // alongside the simulated clock.
            Thread.sleep(5)
            t += 50
        }
    }

    /**
     * Returns a copy of the tones heard since the last call and clears the list, so each check
     * sees only new tones.
     */
    private fun tones(): List<String> = ArrayList(tones).also { tones.clear() }

    /** Home → the course check-in card's "more" → My tasks (课程打卡 tab) → the lesson's start button. */
    private fun openFromMyTasks(main: MainActivity, lesson: String): NormalLessonActivity {
        // The "more" button is on the check-in card found by homeCard().
        homeCard(main).findViewById<View>(R.id.btn_show_more_task).performClick()
        // The click starts TaskListActivity, and startedActivity (from the base class) supplies
        // that screen.
        val tasks = startedActivity(TaskListActivity::class.java)
        // The list is taken from the first CourseCheckInFragment, the tab that shows lessons to
        // start.
        val list = tasks.supportFragmentManager.fragments.filterIsInstance<CourseCheckInFragment>().first()
            .requireView().findViewById<LoadMoreRecycler>(R.id.recyclerView)
        // Set inside the wait block and read after the wait ends.
        var item: View? = null
        // Retries until a bound row containing the lesson title exists. Rows the RecyclerView has
        // not laid out yet have no holder and are skipped.
        waitFor(lesson) {
            item = (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
                .firstOrNull { lesson in texts(it) }
            item != null
        }
        // Pressing the row's start button launches the quiz, which startedQuiz() then builds.
        item!!.findViewById<View>(R.id.btn_start).performClick()
        return startedQuiz()
    }

    /**
     * Waits for the home list's final state, scrolls to the check-in card and returns its bound
     * row view.
     */
    private fun homeCard(main: MainActivity): View {
        val cards = main.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = cards.adapter as CardAdapter
        // Waits for six cards in total, and for every card whose type is between 2 and 5 to have
        // this view type.
        waitFor("home cards") { adapter.data.size == 6 && adapter.data.filter { it.type in 2..5 }.all { it.viewType == 2147483641 } }
        // The card of type 4 is the one holding the check-in button. If no card has that type,
        // indexOfFirst returns −1.
        val pos = adapter.data.indexOfFirst { it.type == 4 }
        // Scrolling is needed because an off-screen position has no view holder.
        cards.scrollToPosition(pos)
        // Scrolling binds the row only on a later layout pass, so this waits for its holder to
        // appear.
        waitFor("check-in card") { cards.findViewHolderForAdapterPosition(pos) != null }
        return cards.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** Waits for the materials, then plays the Laya page's part: it has loaded. */
    private fun start(quiz: NormalLessonActivity, download: Boolean = true): ShadowWebView {
        // The percent label reaching "100%" shows that the lesson's materials have downloaded. On
        // a resumed lesson, callers pass false because no download runs.
        if (download) play("download") { quiz.findViewById<TextView>(R.id.tv_percent)?.text == "100%" }
        // The game fragment hosts a tbs WebView. Its inner view is the system WebView, which
        // Robolectric shadows.
        val web = shadowOf(gopher(quiz).requireView().findViewById<com.tencent.smtt.sdk.WebView>(R.id.webView).view as android.webkit.WebView)
        // Calls the same bridge method the page's script would call once it has loaded, which lets
        // the quiz continue.
        laya(web).onLayaLoaded(true)
        return web
    }

    /**
     * The first GopherGameFragment the quiz holds. first() fails if there is none.
     */
    private fun gopher(quiz: NormalLessonActivity) = quiz.supportFragmentManager.fragments.filterIsInstance<GopherGameFragment>().first()
    /**
     * The bridge object the app registered under "ishowParent", cast to the fragment's interface
     * type.
     */
    private fun laya(web: ShadowWebView) = web.getJavascriptInterface("ishowParent") as GopherGameFragment.JsInterface

    /**
     * Advances the clock until a visible fragment of type T exists, and returns the last one, so
     * the newest page wins over an older one still attached. Fails after 30 s.
     */
    private inline fun <reified T : BaseQuestionFragment> page(quiz: NormalLessonActivity): T {
        var f: T? = null
        play("page ${T::class.simpleName}") {
            f = quiz.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull { it.isVisible }
            f != null
        }
        return f!!
    }

    /** What the child sees or hears on a choice page: the material ids of the options in their shuffled order. */
    private fun choose(page: BaseQuestionFragment, right: Boolean) {
        // `answerList` is private to the page, so it is read by reflection. Its order is the order
        // of the option views in the group.
        @Suppress("UNCHECKED_CAST")
        val ids = page.javaClass.getDeclaredField("answerList").apply { isAccessible = true }.get(page) as List<Int>
        // Audio choice pages keep their answer in correctAudioId; picture pages keep theirs in
        // correctImageId.
        val correct = if (page is ChoiceAudioFragment) page.mPagePacket.correctAudioId else page.mPagePacket.correctImageId
        // The two page types put their options in different containers.
        val group = page.requireView().findViewById<ViewGroup>(if (page is ChoiceAudioFragment) R.id.layout_choice else R.id.imageGroup)
        // Lets the page finish its opening audio before any choice is made.
        play("", 8000)
        // A right answer clicks the option at the correct id's index. A wrong answer clicks the
        // first option whose id differs from it.
        group.getChildAt(if (right) ids.indexOf(correct) else ids.indexOfFirst { it != correct }).performClick()
        // Gives the feedback tones and any page change time to run.
        play("", 6000)
    }

    /**
     * Records one attempt on the voice page, with or without tone, and returns once a new scored
     * result has been added.
     */
    private fun record(voice: VoiceQuestionFragment, speak: Boolean) {
        // The result count before this attempt; a larger count marks its end.
        val results = voice.mPagePacket.resultList.size
        val button = voice.requireView().findViewById<View>(R.id.iv_player)
        val recorder = voice.requireView().findViewById<com.telrilio.parent.widget.RecordRippleView>(R.id.record_view)
        // The recorder refuses clicks until its mCanClick flag is set.
        play("recorder ready", 15000) { recorder.mCanClick }
        // Set before the click, so the engine's first reads already get tone or silence.
        speaking = speak
        button.performClick()
        // the engine records at the pace of the app's clock; a silent start ends by itself (voice activity timeout)
        play("recording") { recorder.isRecording() || voice.mPagePacket.resultList.size != results }
        // A recording that is still running is stopped by pressing the button again. One that
        // ended by timeout is not clicked again.
        if (recorder.isRecording()) button.performClick()
        // Scoring happens after recording stops and adds one entry to resultList.
        play("score") { voice.mPagePacket.resultList.size != results }
    }

    /**
     * Locks the server object while reading, so the read does not overlap the fake server changing
     * the same data.
     */
    private fun lessonTask(key: String): JsonObject = synchronized(server) {
        // Copies the task so that later server changes do not alter what the test compares.
        server.student(101).getAsJsonObject("progress").getAsJsonObject("lessonTasks").getAsJsonObject(key).deepCopy()
    }

    /**
     * The answers' correct flags, topic by topic in order, repeats in a row counted once: the judge page's answer
     * animation ends again after each repeat here, and each end records the answer once more.
     */
    private fun JsonArray.flags() = map { it.asJsonObject }.groupBy { it.get("courseLessonTopicId").asInt }.values.flatMap { a ->
        a.map { it.get("correctFlag")?.takeIf { f -> !f.isJsonNull }?.asBoolean }.fold(listOf<Boolean?>()) { l, f -> if (l.lastOrNull() == f && l.isNotEmpty()) l else l + f }
    }

    /**
     * Lesson 1202 has an audio choice page and a picture choice page, each answered wrong and then
     * right. The last answer submits the lesson, adds coins and opens the report.
     */
    @Test
    fun choicePagesAreAnsweredThenTheLastSubmitsTheLessonAndOpensTheReportWithTheCoins() {
        val quiz = openFromMyTasks(signIn(), "Unit 2 My Toys")
        start(quiz)
        // The first page's material audio is fetched from the server during the download.
        assertTrue(server.requests().contains("GET /files/material/4104.wav"))
        val audio = page<ChoiceAudioFragment>(quiz)
        choose(audio, right = false)
        // After a wrong choice, the last three tones are the wrong-answer sound, the page's own
        // audio again, and the try-again prompt.
        assertEquals(listOf("wrong.mp3", "4105.wav", "try_again.mp3"), tones().takeLast(3))
        choose(audio, right = true)
        assertTrue(tones().contains("right.mp3"))
        val picture = page<ChoicePictureFragment>(quiz)
        choose(picture, right = false)
        choose(picture, right = true)
        // The report is the next activity the app started after the final answer.
        val report = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, report.component!!.className)
        assertEquals(10, report.getIntExtra("coin_num", 0))
        assertEquals(1202, report.getIntExtra("lessonId", 0))
        val task = lessonTask("2|1202")
        assertTrue(task.get("completed").asBoolean)
        // Two topics, each with a wrong answer followed by a right one.
        assertEquals(listOf(false, true, false, true), task.getAsJsonArray("answers").flags())
        assertEquals(130, synchronized(server) { server.student(101).get("coinQuantity").asInt })
        // The quiz screen ends itself once the report opens.
        assertTrue(quiz.isFinishing)
    }

    /**
     * Lesson 1201 has a judge page and a voice page. A silent recording scores 0 and uploads
     * nothing; a spoken one scores above 60, is uploaded, and its key is stored with its answer.
     */
    @Test
    fun judgeThenVoiceWhereOnlyARecordingScoredOver60IsUploaded() {
        val quiz = openFromMyTasks(signIn(), "Unit 1 My Family")
        start(quiz)
        val judge = page<JudgeQuestionFragment>(quiz)
        // Waits for the judge page's intro to end before the false option is pressed.
        play("", 8000)
        judge.requireView().findViewById<View>(R.id.anim_option_false).performClick()
        play("", 8000)
        // containsAll is used because the order and any extra tones depend on timing.
        assertTrue(tones().containsAll(listOf("wrong.mp3", "try_again.mp3")))
        judge.requireView().findViewById<View>(R.id.anim_option_true).performClick()
        val voice = page<VoiceQuestionFragment>(quiz)
        // A silent attempt ends by itself, so no second click is needed.
        record(voice, speak = false)
        assertEquals(0, voice.mPagePacket.resultList.last().score)
        assertTrue(server.uploads().isEmpty())
        record(voice, speak = true)
        // The lesson ends once the scored recording is accepted, so the report opening marks the
        // end of uploads.
        play("report") { shadowOf(app).peekNextStartedActivity()?.component?.className == WebViewActivity::class.java.name }
        // single() fails unless exactly one upload was made.
        val key = server.uploads().keys.single()
        assertEquals("inst_student_topic", server.upload(key)!!.get("category").asString)
        val answers = lessonTask("2|1201").getAsJsonArray("answers").map { it.asJsonObject }
        val voices = answers.filter { it.get("answerType").asString == "voice" }
        // The judge answers give false and then true. Both voice answers have a null flag, and
        // since they are repeats in a row they fold into one null.
        assertEquals(listOf(false, true, null), lessonTask("2|1201").getAsJsonArray("answers").flags())
        assertEquals(0, voices[0].get("score").asInt)
        assertTrue(voices[1].get("score").asInt > 60)
        assertEquals(key, voices[1].get("answeredAudioKey").asString)
    }

    /**
     * With lessons 1201 and 1202 already marked completed, the home card opens lesson 1102. The
     * quiz goes through the judge and picture pages into the gopher game and then the voice page,
     * where the pause menu is used to resume and then to exit.
     */
    @Test
    fun theHomeCardOpensTheGopherGameThenPauseOffersResumeAndExitSubmitsQuit() {
        // The completed flags are set directly in the server's student data before sign-in, so the
        // home card already reflects them.
        synchronized(server) {
            val tasks = server.student(101).getAsJsonObject("progress").getAsJsonObject("lessonTasks")
            for (l in listOf(1201, 1202)) tasks.add("2|$l", JsonObject().apply { addProperty("completed", true) })
        }
        val main = signIn()
        homeCard(main).performClick()
        val quiz = startedQuiz()
        assertEquals(1102, quiz.mCourseLessonId)
        val web = start(quiz)
        val judge = page<JudgeQuestionFragment>(quiz)
        play("", 8000)
        judge.requireView().findViewById<View>(R.id.anim_option_false).performClick()
        choose(page<ChoicePictureFragment>(quiz), right = true)
        // The game page is opened by a JavaScript call made through the WebView.
        play("game opened") { web.lastEvaluatedJavascript?.startsWith("javascript:openPage(\"hit_gopher\"") == true }
        assertTrue(web.lastEvaluatedJavascript.contains("material/4001.png"))
        // The game reports one failed result and then a successful one, the same way the page's
        // script would.
        laya(web).onGameResult(false, false)
        laya(web).onGameResult(true, true)
        val voice = page<VoiceQuestionFragment>(quiz)
        // Leaving the game closes the page in the WebView.
        assertEquals("javascript:closePage()", web.lastEvaluatedJavascript)
        quiz.findViewById<View>(R.id.iv_pause).performClick()
        assertEquals(listOf("继续", "重新开始", "退出"), texts(quiz.findViewById(R.id.layout_interrupt)))
        // Opening the pause menu suspends the current page's process.
        assertTrue(voice.mProcessSuspend)
        quiz.findViewById<View>(R.id.tv_resume).performClick()
        assertEquals(View.GONE, quiz.findViewById<View>(R.id.layout_interrupt).visibility)
        assertFalse(voice.mProcessSuspend)
        quiz.findViewById<View>(R.id.iv_pause).performClick()
        // Exiting finishes the quiz and sends its answers so far as a quit.
        quiz.findViewById<View>(R.id.tv_exit).performClick()
        assertTrue(quiz.isFinishing)
        // the request is counted when it comes; its answers are kept once the server has handled it
        play("quit") { server.requests().contains("POST /lesson/task/quit") && runCatching { lessonTask("1|1102").has("quitAnswers") }.getOrDefault(false) }
        // Closing the quiz also destroys its WebView.
        assertTrue(web.wasDestroyCalled())
        val quit = lessonTask("1|1102")
        assertFalse(quit.get("completed").asBoolean)
        assertEquals(listOf(true, true, false, true), quit.getAsJsonArray("quitAnswers").flags())
    }

    /**
     * A lesson closed partway through is cached at its page and reopens there without fetching its
     * topics again. A restart, or opening a different lesson, sends the earlier answers to the
     * server as a quit.
     */
    @Test
    fun aLessonLeftMidwayResumesFromItsCacheAndAnotherLessonSendsItsAnswersAsQuitFirst() {
        val main = signIn()
        var quiz = openFromMyTasks(main, "Unit 1 My Family")
        start(quiz)
        val judge = page<JudgeQuestionFragment>(quiz)
        play("", 8000)
        judge.requireView().findViewById<View>(R.id.anim_option_true).performClick()
        page<VoiceQuestionFragment>(quiz)
        quiz.finish() // the app is closed on the voice page: the answer so far stays in data.json
        // Gives the closing screen time to save its cache.
        play("", 1000)
        destroyFinished()
        val cached = QuestionCacheManager.getLastLearnQuestion()!!
        assertEquals(1201, cached.courseLessonId)
        // Index 1 is the voice page, the one the lesson was closed on.
        assertEquals(1, cached.curIndex)
        // The number of topic fetches so far, compared after reopening the lesson.
        val fetches = server.requests().count { it.contains("getByCourseLessonId") }
        quiz = openFromMyTasks(main, "Unit 1 My Family")
        // download = false because the materials are already local, so no progress reaches 100%.
        start(quiz, download = false)
        page<VoiceQuestionFragment>(quiz)
        // An unchanged count shows that the lesson's topics came from the cache.
        assertEquals(fetches, server.requests().count { it.contains("getByCourseLessonId") })
        quiz.findViewById<View>(R.id.iv_pause).performClick()
        // Restart sends the cached answers as a quit and starts again at the judge page.
        quiz.findViewById<View>(R.id.tv_restart).performClick()
        page<JudgeQuestionFragment>(quiz)
        play("quit") { server.requests().contains("POST /lesson/task/quit") }
        // Only the single judge answer from before the restart was sent.
        assertEquals(listOf(true), lessonTask("2|1201").getAsJsonArray("quitAnswers").flags())
        val again = page<JudgeQuestionFragment>(quiz)
        play("", 8000)
        again.requireView().findViewById<View>(R.id.anim_option_false).performClick()
        play("", 8000)
        again.requireView().findViewById<View>(R.id.anim_option_true).performClick()
        page<VoiceQuestionFragment>(quiz)
        quiz.finish()
        play("", 1000)
        destroyFinished()
        quiz = openFromMyTasks(main, "Unit 2 My Toys")
        // Opening Unit 2 first sends Unit 1's new answers, false and then true from the judge
        // page, as Unit 1's quit.
        play("quit of the other lesson") { lessonTask("2|1201").getAsJsonArray("quitAnswers").flags() == listOf(false, true) }
        start(quiz)
        page<ChoiceAudioFragment>(quiz)
        // The cache now holds the newly opened lesson.
        assertEquals(1202, QuestionCacheManager.getLastLearnQuestion()!!.courseLessonId)
    }

    @Test
    fun aPageAudioThatCannotBeReadTellsItsListener() {
        var error: Exception? = null
        // A path under filesDir that is never written.
        playLocal(File(app.filesDir, "missing.mp3").path, object : PlayCallBackAdapter() {
            override fun onError(index: Int, exception: Exception?) { error = exception }
        })
        // Fails after 30 s if onError is never called.
        play("error") { error != null }
    }

    @Test
    fun theParserMapsTopicTypesToPagesAndTheCacheKeepsAnswersAndPlace() {
        fun pkg(type: String) = CourseLessonTopicPackage(courseLessonTopicId = 7, type = type)
        // The second argument is passed as the page index, which the voice case below reads back
        // as question_index.
        assertTrue(getFragment(pkg("image_select_audio"), 0) is ChoiceAudioFragment)
        assertTrue(getFragment(pkg("audio_select_image"), 0) is ChoicePictureFragment)
        assertTrue(getFragment(pkg("true_or_false"), 0) is JudgeQuestionFragment)
        val voice = getFragment(pkg("voice"), 3, true)!!
        assertTrue(voice is VoiceQuestionFragment)
        // The arguments carry the index, the last-page flag and the topic package with its id.
        assertEquals(listOf(3, true, 7), voice.requireArguments().let { listOf(it.getInt("question_index"), it.getBoolean("last_page"), (it.getParcelable<CourseLessonTopicPackage>("entity_bundle"))!!.courseLessonTopicId) })
        assertNull(getFragment(pkg("hit_gopher"), 0)) // the activity shows its own game page
        // The type match is case-sensitive, so "Voice" maps to no page.
        assertNull(getFragment(pkg("Voice"), 0))
        // Two stress entries, one with ref 1 and score 1 and one with both 0, are turned into
        // display pieces.
        val stress = WordConfig.getWordsStressList(JSONObject("""{"result":{"details":[{"stress":[{"ref":1,"score":1,"char":"h_ɪə"},{"ref":0,"score":0,"char":"r_o"}]}]}}"""))
        // The pieces include an opening and a closing mark around the word and a separator between
        // the two entries.
        assertEquals(listOf("/ ", "'", "hh", "ɪə", " · ", "r", "ow", " /"), stress.map { it.charText })

        // Lesson 1201 with two topics, one material with a file path, and current index 1.
        val entity = QuestionEntity(1201, mutableListOf(pkg("true_or_false"), pkg("voice")), mutableListOf(CourseMaterial(4001, "u", null, "/p")), 1)
        // Stores a wrong choice answer on the first topic.
        entity.courseLessonTopicList[0].chooseWrong()
        // Stores a voice result with score 72 and a recording path on the second topic.
        entity.courseLessonTopicList[1].uploadVoiceResult(72, "/r.wav")
        // nothing is cached yet; this read also makes the cache file, so that the write below doesn't race it to make it
        assertNull(QuestionCacheManager.getLastLearnQuestion())
        // The write does not finish at once, so the following wait polls for it.
        QuestionCacheManager.saveLastQuestion(entity)
        var back: QuestionEntity? = null
        // Polls for up to 120 s until a read returns an entity, and keeps that entity.
        waitFor("cache written", 120000) { QuestionCacheManager.getLastLearnQuestion()?.also { back = it } != null }
        assertEquals(listOf(1201, 1, 2), listOf(back!!.courseLessonId, back!!.curIndex, back!!.courseLessonTopicList.size))
        val answers = back!!.courseLessonTopicList.flatMap { it.resultList }
        // The choice answer keeps its false flag; the voice answer has none.
        assertEquals(listOf("choice" to false, "voice" to null), answers.map { it.answerType to it.correctFlag })
        assertEquals(72, answers[1].score)
        assertEquals("/p", back!!.courseMaterialList[0].filePath)
        // Clearing the cache makes the next read return null again.
        QuestionCacheManager.clear()
        assertNull(QuestionCacheManager.getLastLearnQuestion())
    }
}
