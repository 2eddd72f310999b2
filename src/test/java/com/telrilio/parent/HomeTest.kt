/*
 * Checks the home screen after sign-in: card order and hiding, the today-task coin claim from the
 * card and from the listen screen, a card's retry, the me tab's entries and double back to exit,
 * plus two view helpers tested on their own. Server data is changed under its lock, then a pull to
 * refresh or a retry makes the app load it again. Cards are found by type in the CardAdapter's
 * data and scrolled into view before their holders are read, because the list binds only rows near
 * the screen.
 */
package com.telrilio.parent

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.melmemex.utils.changeBackgroundColor
import com.melmemex.widget.EmptyView
import com.melmemex.widget.LoadMoreRecycler
import com.telrilio.parent.module.common.CardAdapter
import com.telrilio.parent.module.common.MainActivity
import com.telrilio.parent.module.common.TodayTaskViewHolder
import com.telrilio.parent.module.common.wrapLayoutWithTitle
import com.telrilio.parent.module.media.MediaStudyActivity
import com.telrilio.parent.module.study.ClassScheduleActivity
import com.telrilio.parent.module.study.StudyReportActivity
import com.telrilio.parent.module.study.TaskListActivity
import com.telrilio.parent.module.user.ChooseChildActivity
import com.telrilio.parent.module.user.SettingActivity
import com.telrilio.parent.module.user.UserProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate

class HomeTest : AppTest() {

    /**
     * View types the cards are compared with once loaded and when there is no data; the retry test
     * compares a failed card with 2147483639.
     */
    private val loaded = 2147483641
    private val noData = 2147483638

    private fun MainActivity.cards() = findViewById<RecyclerView>(R.id.recyclerView)
    private fun MainActivity.adapter() = cards().adapter as CardAdapter
    /**
     * Card types in list order, as homeLoaded and the refresh test compare them.
     */
    private fun MainActivity.types() = adapter().data.map { it.type }

    /** The card's view, scrolled into the list. */
    private fun MainActivity.card(type: Int): View {
        val pos = types().indexOf(type)
        cards().scrollToPosition(pos)
        waitFor("card $type shown") { cards().findViewHolderForAdapterPosition(pos) != null }
        return cards().findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** The user's pull on the home list. */
    private fun MainActivity.pullToRefresh() {
        // SwipeRefreshLayout calls its listener only after a drag; the private mListener is read
        // by reflection and its onRefresh called, which runs the same reload without one.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(findViewById(R.id.swipeLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun MainActivity.tapTodayTaskStep(step: Int) {
        // Card type 3 holds the today-task steps in a nested list; step is an adapter position
        // there, 2 for the coin step and 0 for the listen screen in these tests.
        val holder = cards().getChildViewHolder(card(3)) as TodayTaskViewHolder
        waitFor("step $step") { holder.list_today_task.findViewHolderForAdapterPosition(step) != null }
        holder.list_today_task.findViewHolderForAdapterPosition(step)!!.itemView.performClick()
    }

    private fun homeLoaded(main: MainActivity) = waitFor("home cards") {
        // Loaded means the cards of types 2 to 5 all show the loaded view type and all six types
        // are present in order 1 to 6.
        main.adapter().data.filter { it.type in 2..5 }.all { it.viewType == loaded } && main.types() == listOf(1, 2, 3, 4, 5, 6)
    }

    /** What the server keeps once the child has listened and watched enough today in class 1 (101 is the child chosen). */
    private fun listenedAndWatchedToday() = synchronized(server) {
        // Records 300 for listening and video 3001 as watched, both under a key joining class 1
        // and today's ISO date with |.
        val progress = server.student(101).getAsJsonObject("progress")
        val key = "1|" + LocalDate.now()
        progress.add("listen", JsonObject().apply { addProperty(key, 300) })
        progress.add("watchedToday", JsonObject().apply { add(key, JsonArray().apply { add(3001) }) })
    }

    /** Watches the screen for the coin animation (it leaves again when it has played). */
    private fun coinAnimation(screen: android.app.Activity): () -> String? {
        // Kept after the view is removed again, so its text can still be read once the animation
        // has played.
        var shown: View? = null
        (screen.window.decorView as ViewGroup).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                if (child.id == R.id.layout_coin_anim) shown = child
            }

            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        return { shown?.findViewById<TextView>(R.id.tv_coin_num)?.text?.toString() }
    }

    /**
     * Read under the server's lock, since server code may be writing the count.
     */
    private fun coins() = synchronized(server) { server.student(101).get("coinQuantity").asLong }

    /**
     * getLatestAlertDialog is null before any dialog has shown, so callers wait for one first.
     */
    private fun prompt() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun homeCardsComeInTypeOrderAndThoseWithoutServerDataAreHiddenOnRefresh() {
        val main = signIn()
        homeLoaded(main)
        assertTrue(texts(main.card(1)).containsAll(listOf("Tom", "Sunny English-Riverside Campus", "120")))
        assertTrue(texts(main.card(3)).containsAll(listOf("今日任务", "Phonics A1 Saturday")))
        // the update check at the start finds the installed version and offers nothing
        assertTrue(server.requests().contains("GET /app/version/getLatest"))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // An empty class list for the child; after the refresh only types 1, 3 and 6 may remain,
        // with 3 showing its no-data view.
        synchronized(server) { server.student(101).add("classIds", JsonArray()) }
        main.pullToRefresh()
        waitFor("cards hidden") { main.types() == listOf(1, 3, 6) && main.adapter().getDataByType(3)!!.viewType == noData }
    }

    @Test
    fun moreOfThePhaseTestCardOpensTheTasksOfItsClass() {
        // The first class gets no phases, and the task list is then expected to open for class 2.
        synchronized(server) { (server.data().getAsJsonArray("classes")[0] as JsonObject).add("phases", JsonArray()) }
        val main = signIn()
        homeLoaded(main)
        main.card(5).findViewById<View>(R.id.btn_show_more_task).performClick()
        val intent = startIntent(TaskListActivity::class.java)
        assertEquals(2, intent.getIntExtra("classId", -1))
    }

    @Test
    fun coinsOfTheHomeCardAreRefusedUntilListenedAndWatchedThenClaimedOnce() {
        val main = signIn()
        homeLoaded(main)
        // Before listening and watching, the coin step only shows a prompt.
        main.tapTodayTaskStep(2)
        waitFor("prompt") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("完成任务才可以领取金币哦~", prompt())

        listenedAndWatchedToday()
        main.pullToRefresh()
        // The refreshed card must show the watch task complete first, or the tap would only prompt
        // again.
        waitFor("task done") { main.adapter().getDataByType(3)?.todayTaskEntity?.selectClassTaskEntity?.classTask?.isWatchCompleted == true }
        val animation = coinAnimation(main)
        main.tapTodayTaskStep(2)
        // 20 coins on top of 120 gives the 140 checked below on the server and the first card.
        waitFor("coin animation") { animation() == "+20" }
        assertTrue(server.requests().any { it.startsWith("POST /inst/class/listenWatchTask/completed") })
        waitFor("coins") { coins() == 140L && texts(main.card(1)).contains("140") }

        waitFor("received") { main.adapter().getDataByType(3)?.todayTaskEntity?.selectClassTaskEntity?.classTask?.isReceivedGift == true }
        // A second claim on the same day is refused with a prompt.
        main.tapTodayTaskStep(2)
        waitFor("prompt") { prompt() == "今天已经领过了，明天再来吧~" }
        // class 2 has not had its gift today: the tasks are not all done, so the guide flag is not sent
        val task = main.adapter().getDataByType(3)!!.todayTaskEntity!!.todayTask
        main.pullToRefresh()
        waitFor("reloaded") { main.adapter().getDataByType(3)!!.todayTaskEntity!!.todayTask !== task }
        assertFalse(server.requests().any { it.contains("completedTaskGuide") })
    }

    @Test
    fun giftOfTheListenScreenClaimsTheCoinsAndTheHomeCardFollows() {
        listenedAndWatchedToday()
        // class 1 only, so its gift finishes all of today's tasks
        synchronized(server) { server.student(101).add("classIds", JsonArray().apply { add(1) }) }
        val main = signIn()
        homeLoaded(main)
        main.tapTodayTaskStep(0)
        val media = startedActivity(MediaStudyActivity::class.java)
        // The request check makes sure the screen's finished flag came from the server's task
        // summary.
        waitFor("task summary") { server.requests().any { it.startsWith("GET /inst/class/getListenWatchTask") } && media.mTodayTaskFinished }
        val animation = coinAnimation(media)
        media.findViewById<View>(R.id.iv_gift).performClick()
        waitFor("coin animation") { animation() == "+20" }
        assertEquals(140L, coins())
        // TaskSummaryUpdateEvent(afterReceivedCoin = true) reaches the home tab: it reloads and sends the guide flag
        waitFor("home follows") { texts(main.card(1)).contains("140") && server.requests().any { it.contains("completedTaskGuide") } }

        // The gift on the listen screen is refused a second time the same day too.
        media.findViewById<View>(R.id.iv_gift).performClick()
        waitFor("prompt") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("今天已经领过了，明天再来吧~", prompt())
    }

    @Test
    fun aTodayTaskCardThatFailedToLoadLoadsOnRetry() {
        // class1 is the object the server itself holds, so both changes below reach the server's
        // answers.
        val class1 = server.data().getAsJsonArray("classes")[0] as JsonObject
        // A string where a number is expected makes the card's load fail.
        synchronized(server) { class1.addProperty("dailyCoins", "none") }
        val main = signIn()
        // 2147483639 is the view type this test waits for as the failed card.
        waitFor("task card error") { main.adapter().getDataByType(3)!!.viewType == 2147483639 }
        synchronized(server) { class1.addProperty("dailyCoins", 20) }
        main.card(3).findViewById<View>(R.id.retry).performClick()
        waitFor("task card loaded") { main.adapter().getDataByType(3)!!.viewType == loaded }
    }

    @Test
    fun meTabShowsTheChildAndOpensItsEntries() {
        val main = signIn()
        main.findViewById<View>(R.id.navigation_me).performClick()
        val me = main.supportFragmentManager.fragments.first { it.javaClass.simpleName == "MeFragment" }.requireView()
        waitFor("me") { me.isShown && texts(me).containsAll(listOf("Tom", "120")) }
        // (the placeholder is a picture too: wait for Glide to finish the avatar's load)
        waitFor("avatar") { (me.findViewById<ImageView>(R.id.iv_headImg).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as? com.bumptech.glide.request.Request)?.isComplete == true }
        val entries = mapOf(
                R.id.layout_user_info to UserProfileActivity::class.java,
                R.id.layout_change_student to ChooseChildActivity::class.java,
                R.id.layout_setting to SettingActivity::class.java,
                R.id.layout_class_schedule to ClassScheduleActivity::class.java,
                R.id.layout_my_task to TaskListActivity::class.java,
                R.id.layout_study_report to StudyReportActivity::class.java)
        // Each entry must start its screen; startIntent passes over earlier starts, so the order
        // of the map does not matter.
        for ((id, screen) in entries) {
            me.findViewById<View>(id).performClick()
            startIntent(screen)
        }
    }

    @Test
    fun backTwiceExits() {
        val main = signIn()
        // The first back press only shows a toast and keeps the screen; the second finishes it.
        main.onBackPressed()
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun aCardMadeWhileLoadingKeepsShowingItsLoading() {
        // A bare activity hosts the today-task card layout wrapped with its title, away from the
        // app's data.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        screen.setContentView(wrapLayoutWithTitle(R.layout.item_card_today_task, FrameLayout(screen), true))
        val card = screen.findViewById<EmptyView>(R.id.emptyView)
        card.showLoading()
        // One second of looper time, so any delayed switch away from loading would already have
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // the content and the loading layer
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), (0..1).map { card.getChildAt(it).visibility })
    }

    @Test
    fun recolouringOneViewLeavesTheOthersOfTheSameColour() {
        // Both views take the same colour resource; recolouring one must leave the other's
        // drawable white.
        val (one, other) = List(2) { View(app).apply { setBackgroundResource(R.color.white) } }
        one.changeBackgroundColor(Color.RED)
        assertEquals(listOf(Color.RED, Color.WHITE), listOf(one, other).map { (it.background as ColorDrawable).color })
    }
}
