/*
 * Drives the task list screen, a pager of daily tasks, course check-ins and phase tests, against
 * the test server, along with the list widgets and lazy fragment it builds on. The screen is
 * opened either from the Me tab or from a home card's more button, and the card type decides the
 * starting page (0, 1 or 2). The list helper finds a tab's RecyclerView and waits for a given row
 * to appear, after which rows, row and step read the laid-out children by their texts. The last
 * three tests use the adapter, the paging recycler and the lazy fragment on their own.
 */
package com.telrilio.parent

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.melmemex.app.BaseLazyFragment
import com.melmemex.widget.LoadMoreRecycler
import com.telrilio.parent.common.SimpleTextAdapter
import com.telrilio.parent.module.checkin.CheckInActivity
import com.telrilio.parent.module.common.CheckInViewHolder
import com.telrilio.parent.module.common.IndexFragment
import com.telrilio.parent.module.common.MainActivity
import com.telrilio.parent.module.common.MonthTestCardViewHolder
import com.telrilio.parent.module.media.MediaReviewActivity
import com.telrilio.parent.module.media.MediaStudyActivity
import com.telrilio.parent.module.question.NormalLessonActivity
import com.telrilio.parent.module.study.ChooseClassDialog
import com.telrilio.parent.module.study.CourseCheckInAdapter
import com.telrilio.parent.module.study.CourseCheckInFragment
import com.telrilio.parent.module.study.MonthTestFragment
import com.telrilio.parent.module.study.TaskListActivity
import com.telrilio.parent.module.study.TodayTaskFragment
import com.telrilio.parent.module.study.bean.InstClass
import com.telrilio.parent.module.study.bean.MonthTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.Instant

/** 我的任务: daily tasks, course check-ins, phase tests and the class switch, reached from the Me tab or a home card. */
@Config(qualifiers = "w400dp-h1600dp")
class TaskListTest : AppTest() {


    private fun openFromMe(main: MainActivity): TaskListActivity {
        main.findViewById<View>(R.id.navigation_me).performClick()
        main.findViewById<View>(R.id.layout_my_task).performClick()
        return startedActivity(TaskListActivity::class.java)
    }

    /** Taps the "more" button of the home card its holder type names. */
    private fun moreOfHomeCard(main: MainActivity, holder: Class<*>): TaskListActivity {
        // Waits for the first laid-out home card of the given holder type that has more than two
        // texts, a sign its data has filled in, then taps its more button.
        val cards = main.supportFragmentManager.fragments.filterIsInstance<IndexFragment>().first()
                .requireView().findViewById<RecyclerView>(R.id.recyclerView)
        var card: View? = null
        waitFor("home card ${holder.simpleName}") {
            card = rows(cards).firstOrNull { holder.isInstance(cards.getChildViewHolder(it)) && texts(it).size > 2 }
            card != null
        }
        card!!.findViewById<View>(R.id.btn_show_more_task).performClick()
        return startedActivity(TaskListActivity::class.java)
    }

    /**
     * Waits until a row starting with firstRow appears in the first attached fragment of type F,
     * so callers read a loaded list. The call throws if no such fragment is attached.
     */
    private inline fun <reified F : Fragment> list(tasks: TaskListActivity, firstRow: String): RecyclerView {
        val list = tasks.supportFragmentManager.fragments.filterIsInstance<F>().first()
                .requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("$firstRow in ${F::class.java.simpleName}") { texts(list).any { it.startsWith(firstRow) } }
        return list
    }

    /**
     * Only children currently laid out are seen, not rows scrolled off screen. The tall screen
     * qualifier on the class gives the lists room to lay out more rows.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    /**
     * Returns the first laid-out row with a text starting with the given text, and throws
     * NoSuchElementException when there is none.
     */
    private fun row(list: RecyclerView, text: String) = rows(list).first { r -> texts(r).any { it.startsWith(text) } }

    /** The listen (0) or watch (1) step of a lesson row in the daily-task list. */
    private fun step(lesson: View, index: Int): View = lesson.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(index)

    @Test
    fun dailyTasksListLessonsWithListenAndWatchStepsAndOpenThem() {
        val tasks = openFromMe(signIn())
        assertEquals(0, tasks.findViewById<ViewPager>(R.id.viewpager).currentItem)
        val list = list<TodayTaskFragment>(tasks, "Lesson 1 Hello")
        val shown = texts(list)
        assertTrue(shown.toString(), shown.containsAll(listOf("Phonics A1 Saturday", "Phonics Starter",
                "Lesson 1 Hello-正式课", "听课堂录音5分钟", "看原版动画1个", "Lesson 4 Animals-正式课", "未开始")))

        // The listen step of a lesson showing 未开始 only toasts and starts nothing. The watch step
        // of Lesson 1 opens the review screen with type 看 and lesson id 1101.
        step(row(list, "Lesson 4 Animals"), 0).performClick()
        assertEquals("任务还未开始，先去复习吧", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        step(row(list, "Lesson 1 Hello"), 1).performClick()
        val review = shadowOf(app).nextStartedActivity
        assertEquals(MediaReviewActivity::class.java.name, review.component!!.className)
        assertEquals("看", review.getStringExtra("taskType"))
        assertEquals(1101, review.getIntExtra("lessonId", 0))

        // the lesson to study now (the one whose steps say 学习) opens the listening screen
        val current = rows(list).first { texts(it).contains("学习") }
        step(current, 0).performClick()
        val study = shadowOf(app).nextStartedActivity
        assertEquals(MediaStudyActivity::class.java.name, study.component!!.className)
        assertEquals("听", study.getStringExtra("taskType"))
        assertEquals(1, study.getIntExtra("classId", 0))
        assertTrue(study.getIntExtra("classLessonId", 0) in 5102..5103)
    }

    @Test
    fun checkInTabFromTheHomeCardShowsStarsAndButtonsAndOpensTheQuiz() {
        // the child finished Unit 1's quiz with two stars; the home card offers Unit 2 of the same class
        server.student(101).add("progress", JsonObject().apply {
            add("lessonTasks", JsonObject().apply {
                add("2|1201", JsonObject().apply { addProperty("completed", true); addProperty("star", 2) })
            })
        })
        val tasks = moreOfHomeCard(signIn(), CheckInViewHolder::class.java)
        assertEquals(1, tasks.findViewById<ViewPager>(R.id.viewpager).currentItem)
        val list = list<CourseCheckInFragment>(tasks, "Unit 1 My Family")
        assertTrue(texts(list).contains("Kids Talk K2 Sunday"))
        assertTrue(texts(row(list, "Unit 1 My Family")).contains("去复习"))
        assertTrue(texts(row(list, "Unit 2 My Toys")).contains("去打卡"))
        assertFalse(texts(list).any { it.startsWith("Unit 3") })   // a lesson without topics has no check-in
        // Stars are read from the adapter's data, keyed by lesson name, since they do not appear
        // among the rows' texts.
        val stars = (list.adapter as CourseCheckInAdapter).data.associate { it.courseLessonName to it.star }
        assertEquals(mapOf("Unit 1 My Family" to 2f, "Unit 2 My Toys" to 0f), stars)

        row(list, "Unit 2 My Toys").findViewById<View>(R.id.btn_start).performClick()
        val quiz = shadowOf(app).nextStartedActivity
        assertEquals(NormalLessonActivity::class.java.name, quiz.component!!.className)
        assertEquals(1202, quiz.getIntExtra("courselesson_id", 0))
        assertEquals(2, quiz.getIntExtra("instClassId ", 0))
    }

    @Test
    fun phaseTestTabFromTheHomeCardListsTestsAndOpensTheCheckIn() {
        // class 1's test closes later, so the home card shows class 2's current test
        val phase1 = server.data().getAsJsonArray("classes")[0].asJsonObject.getAsJsonArray("phases")[0].asJsonObject
        // The deadline is in seconds: 40 * 86400 = 3,456,000 s after now.
        phase1.addProperty("gmtDeadlineSec", Instant.now().epochSecond + 40 * 86400)
        val tasks = moreOfHomeCard(signIn(), MonthTestCardViewHolder::class.java)
        assertEquals(2, tasks.findViewById<ViewPager>(R.id.viewpager).currentItem)
        val list = list<MonthTestFragment>(tasks, "第2阶段测试")
        assertTrue(texts(list).contains("Kids Talk K2 Sunday"))
        assertTrue(texts(row(list, "第2阶段测试")).contains("去打卡"))
        assertTrue(texts(row(list, "第1阶段测试")).contains("已过期"))

        // the current test offers every class with a test running (inst/class/listByPhaseTask) ...
        row(list, "第2阶段测试").findViewById<View>(R.id.btn_start).performClick()
        // Starting the current test's check-in waits on the server, so the test waits for the
        // intent before taking it.
        waitFor("check-in") { shadowOf(app).peekNextStartedActivity() != null }
        val current = shadowOf(app).nextStartedActivity
        assertEquals(CheckInActivity::class.java.name, current.component!!.className)
        assertEquals(2, current.getIntExtra("classId", 0))
        assertEquals(listOf(1, 2), current.getParcelableArrayListExtra<InstClass>("class_list")!!.map { it.id })
        // ... a past one only the class shown, without asking the server
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        val asked = server.requests().size
        row(list, "第1阶段测试").performClick()
        val past = shadowOf(app).nextStartedActivity
        assertEquals(1, past.getParcelableExtra<MonthTest>("monthTest")!!.phase)
        assertEquals(listOf(2), past.getParcelableArrayListExtra<InstClass>("class_list")!!.map { it.id })
        assertEquals(asked, server.requests().size)
    }

    @Test
    fun switchClassReloadsEveryTabForThePickedClass() {
        val tasks = openFromMe(signIn())
        list<TodayTaskFragment>(tasks, "Lesson 1 Hello")
        tasks.findViewById<View>(R.id.switch_class).performClick()
        var dialog: ChooseClassDialog? = null
        // The dialog is found by its fragment tag once it has been added. Its list holds the
        // child's two classes in this order.
        waitFor("class dialog") { (tasks.supportFragmentManager.findFragmentByTag(ChooseClassDialog.TAG) as ChooseClassDialog?)?.also { dialog = it } != null }
        val classes = dialog!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("Phonics A1 Saturday", "Kids Talk K2 Sunday"), texts(classes))
        row(classes, "Kids Talk K2 Sunday").performClick()

        // Picking class 2 must reload all three tabs: each tab is waited on for class 2's first
        // row, and the server log must show each tab's request carrying instClassId=2.
        assertTrue(texts(list<TodayTaskFragment>(tasks, "Unit 1 My Family")).contains("Kids Talk K2 Sunday"))
        list<CourseCheckInFragment>(tasks, "Unit 1 My Family")
        list<MonthTestFragment>(tasks, "第2阶段测试")
        for (path in listOf("inst/class/lesson/listByInstClass", "lesson/task/list", "phase/task/list"))
            assertTrue(path, server.requests().any { it.startsWith("GET /$path") && it.contains("instClassId=2") })
    }

    @Test
    fun aChildWithoutClassesGetsNoTaskList() {
        val main = signIn()
        // The class list is emptied after sign-in, so the check happens when the task list is
        // asked for. The app shows the toast 班级列表为空 and starts no activity.
        server.student(101).add("classIds", JsonArray())
        main.findViewById<View>(R.id.navigation_me).performClick()
        main.findViewById<View>(R.id.layout_my_task).performClick()
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "班级列表为空" }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aListShowsTheRowOfItsStateAndKeepsItsData() {
        // A bare activity hosts the adapter, so the adapter's rows are tested without any server
        // data.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = SimpleTextAdapter()
        val list = RecyclerView(screen).apply { layoutManager = LinearLayoutManager(screen); this.adapter = adapter }
        screen.setContentView(list)
        // Idles the main looper for a second before reading the rows, so posted adapter updates
        // are laid out first.
        fun shown(): List<String> = texts(list.also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) })
        // handed its own data again, the list keeps its rows
        adapter.setData(listOf("Lesson 1"))
        adapter.setData(adapter.data)
        adapter.setFootView(TextView(screen).apply { text = "end" })
        adapter.notifyDataChanged()
        assertEquals(listOf("Lesson 1", "end"), shown())
        // the loading footer takes the custom footer's place
        adapter.showLoading()
        assertEquals(listOf("Lesson 1", "加载中..."), shown())
        // a list with a header that comes back empty shows its error row below the header
        adapter.setHeadView(TextView(screen).apply { text = "Phonics A1 Saturday" })
        adapter.clear()
        adapter.showContentError()
        assertEquals(listOf("Phonics A1 Saturday", "加载失败", "重试"), shown())
    }

    @Test
    fun pagingTurnedOffLoadsNoMorePages() {
        // Thirty rows in a 200 px tall list overflow the screen, so scrolling 100000 px down
        // reaches the end and asks for page 2 once. Enabling paging twice must not add a second
        // request.
        val list = LoadMoreRecycler(app).apply { layoutManager = LinearLayoutManager(app); adapter = SimpleTextAdapter() }
        val pages = ArrayList<Int>()
        list.setLoadMoreListener { pages.add(it) }
        list.handleSuccess((1..30).map { "Lesson $it" })
        // laid out on a 400 x 200 px screen
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 400, 200)
        list.setCanLoadMore(true)
        list.setCanLoadMore(true)
        list.scrollBy(0, 100000)
        assertEquals(listOf(2), pages)
        // With paging turned off after the next page's rows arrive, scrolling up and down again
        // triggers no further request, leaving the list at [2].
        list.handleSuccess(listOf("Lesson 31"))
        list.setCanLoadMore(false)
        list.scrollBy(0, -100000)
        list.scrollBy(0, 100000)
        assertEquals(listOf(2), pages)
    }

    @Test
    fun aPageShownBeforeItsViewExistsLoadsOnceTheViewIsMade() {
        var loads = 0
        // The anonymous fragment counts calls to lazyLoad after running the base version. Because
        // the visible hint is set before markViewCreated, the load can only come when the view is
        // marked made, and it must come exactly once.
        val page = object : BaseLazyFragment() {
            override fun lazyLoad() { super.lazyLoad(); loads++ }
        }
        page.userVisibleHint = true
        page.markViewCreated()
        assertEquals(1, loads)
    }
}
