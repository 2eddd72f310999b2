/*
 * Drives the child's profile screen and checks each change in three places: the fake server, the
 * locally stored child and the screen. The changes are a new avatar, taken by camera or picked
 * from the gallery, and edits to names, gender, grade and birthday. The top-level helpers find the
 * AlterDialog on screen, tap a visible text, and type into the dialog's field. The avatar tests
 * play the outside apps themselves: they write bytes to the output URI the app hands over, then
 * feed the result back to the activity. Before each test FileProvider's static root cache is
 * cleared, and the EventBus subscription made for avatar tests is dropped after each one.
 */
package com.telrilio.parent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import com.telrilio.parent.common.AlterDialog
import com.telrilio.parent.common.UserManager
import com.telrilio.parent.event.ChangeAvatarEvent
import com.telrilio.parent.module.user.UserProfileActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** The AlterDialog on screen. */
fun shownDialog(): AlterDialog = ShadowDialog.getShownDialogs().filterIsInstance<AlterDialog>().last { it.isShowing }

/** Taps the text, as a user does: scrolled into view, and only once it is in sight. */
fun tapText(root: View, text: String) {
    // Searches depth first, children in index order, and returns the first TextView whose whole
    // text equals the given text.
    fun find(v: View): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
        else -> null
    }
    // Without a layout pass the view may have zero size, and the visibility check below would
    // fail.
    shadowOf(android.os.Looper.getMainLooper()).idle() // the window lays out what it shows
    val view = find(root)!!
    // Passing true asks the scrolling parents to bring the view's bounds into sight at once.
    view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
    // getGlobalVisibleRect returns false when no part of the view is visible, so a hidden option
    // fails here instead of being clicked anyway.
    assertTrue("$text is out of sight", view.getGlobalVisibleRect(Rect()))
    view.performClick()
}

/** The dialog's input field. */
fun inputOf(dialog: AlterDialog): EditText {
    // Returns the first EditText found depth first under the decor view.
    fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(dialog.window!!.decorView)!!
}

/** Types into the dialog's input as a keyboard does (through its filters), then confirms. */
fun typeAndConfirm(dialog: AlterDialog, input: String) {
    // The field's Editable is cleared and appended to, so characters its filters reject never
    // appear; nameRules relies on this.
    inputOf(dialog).text.apply { clear(); append(input) }
    tapText(dialog.window!!.decorView, "确定")
}

class ProfileTest : AppTest() {

    /**
     * Collects the avatar events delivered while registered; awaitAvatarSaved expects exactly one.
     */
    private val avatarEvents = ArrayList<ChangeAvatarEvent>()

    @Subscribe
    fun onAvatar(event: ChangeAvatarEvent) {
        avatarEvents.add(event)
    }

    /** FileProvider keeps its roots in a static map across tests, while each test has its own storage folders. */
    @Before
    fun forgetFileProviderRoots() {
        // If cached roots from an earlier test were kept, a provider URI could point into that
        // test's folders, and write() would put the bytes where the app no longer reads them.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /**
     * Registration happens only in pickAvatarFrom; unregistering after every test stops this
     * instance from collecting events in later ones.
     */
    @After
    fun stopListening() = EventBus.getDefault().unregister(this)

    /**
     * Set by openProfile; the edit test reads the Me header from it at the end.
     */
    private lateinit var main: com.telrilio.parent.module.common.MainActivity

    private fun openProfile(): UserProfileActivity {
        main = signIn()
        main.findViewById<View>(R.id.navigation_me).performClick()
        main.findViewById<View>(R.id.layout_user_info).performClick()
        return startedActivity(UserProfileActivity::class.java)
    }

    private fun childId() = UserManager.getCurrentChild(app)!!.id

    /** Opens the profile and taps the avatar, then the source (camera or album) in its dialog. */
    private fun pickAvatarFrom(source: String): UserProfileActivity {
        val profile = openProfile()
        // Registering only now keeps events from before the avatar change out of avatarEvents.
        EventBus.getDefault().register(this)
        // With the permissions granted, choosing a source starts the camera or picker activity,
        // which the tests read next.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        profile.findViewById<View>(R.id.layout_headImg).performClick()
        tapText(shownDialog().window!!.decorView, source)
        return profile
    }

    private fun awaitAvatarSaved(profile: UserProfileActivity): String {
        // The toast is the sign that the upload and the save have both finished.
        waitFor("avatar saved") { ShadowToast.getTextOfLatestToast() == "头像修改成功" }
        // Exactly one stored upload is expected, under the student-avatar prefix.
        val key = server.uploads().keys.single()
        assertTrue(key.startsWith("inst_student_avatar/"))
        // The server stores the upload's file path, while the local child keeps the upload's
        // fileUrl.
        assertEquals("files/uploads/$key", server.student(childId()).get("avatarUrl").asString)
        assertEquals(server.upload(key)!!.get("fileUrl").asString, UserManager.getCurrentChild(profile)!!.avatarUrl)
        assertEquals(UserManager.getCurrentChild(profile)!!.avatarUrl, avatarEvents.single().child.avatarUrl)
        return key
    }

    @Test
    fun changesTheAvatarWithACroppedCameraPhoto() {
        val profile = pickAvatarFrom("拍照")
        // The camera writes its photo to the output it was given; then the crop app writes the square.
        val camera = shadowOf(profile).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        write(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, "photo".toByteArray())
        // No data comes back, so the app must read the photo from the output URI it chose.
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val crop = shadowOf(profile).nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", crop.intent.action)
        write(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, "cropped".toByteArray())
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, null)

        val key = awaitAvatarSaved(profile)
        // The uploaded bytes are the crop's, not the camera photo's.
        assertEquals("cropped", server.uploads()[key]!!.readText())
    }

    @Test
    fun aGalleryPictureIsUploadedUncroppedWhenNoCropAppIsThere() {
        val profile = pickAvatarFrom("相册")
        val pick = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val picked = Uri.parse("content://media/external/images/media/7")
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream("gallery".toByteArray()))
        // With activity checking on, starting an intent no activity resolves fails, as on a device
        // with no crop app. The picked bytes are then uploaded as they are.
        shadowOf(app).checkActivities(true) // the device has no crop app
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))

        val key = awaitAvatarSaved(profile)
        assertEquals("gallery", server.uploads()[key]!!.readText())
    }

    @Test
    fun editsNamesGenderGradeAndBirthdayOnTheServerAndLocally() {
        val profile = openProfile()
        val id = childId()
        // Each edit waits for its success toast before the next begins, so no two saves overlap.
        profile.findViewById<View>(R.id.layout_chinese_name).performClick()
        typeAndConfirm(shownDialog(), "王大明")
        waitFor("chinese name") { ShadowToast.getTextOfLatestToast() == "修改中文名成功" }
        profile.findViewById<View>(R.id.layout_english_name).performClick()
        typeAndConfirm(shownDialog(), "Jack")
        waitFor("english name") { ShadowToast.getTextOfLatestToast() == "修改英文名成功" }
        profile.findViewById<View>(R.id.layout_gender).performClick()
        tapText(shownDialog().window!!.decorView, "女")
        waitFor("gender") { ShadowToast.getTextOfLatestToast() == "修改性别成功" }
        profile.findViewById<View>(R.id.layout_grade).performClick()
        tapText(shownDialog().window!!.decorView, "六年级")
        waitFor("grade") { ShadowToast.getTextOfLatestToast() == "修改年级成功" }
        profile.findViewById<View>(R.id.layout_birthday).performClick()
        // Lets the date picker's dialog fragment be added before it is looked up by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val picker = profile.supportFragmentManager.findFragmentByTag("DatePickerDialogFragment")!!.requireView()
        picker.findViewById<com.ycuwq.datepicker.date.DatePicker>(R.id.datePicker).setDate(2016, 3, 8)
        picker.findViewById<View>(R.id.btn_dialog_date_confirm).performClick()
        waitFor("birthday") { ShadowToast.getTextOfLatestToast() == "修改生日成功" }

        val st = server.student(id)
        val child = UserManager.getCurrentChild(app)!!
        // Gender and grade go to the server and the local child as codes ("2", "6"), while the
        // screen shows their labels.
        assertEquals(listOf("王大明", "Jack", "2", "6"),
                listOf(st.get("realName").asString, st.get("englishName").asString, st.get("gender").asString, st.get("grade").asString))
        assertEquals(listOf("王大明", "Jack", "2", "6"), listOf(child.chineseName, child.englishName, child.gender, child.grade))
        assertEquals(st.get("birthdaySec").asLong, child.birthdaySec)
        // birthdaySec holds seconds, so it is multiplied by 1000 to make a Date.
        assertEquals("2016-03-08", SimpleDateFormat("yyyy-MM-dd").format(Date(child.birthdaySec!! * 1000)))
        assertEquals(listOf("王大明", "Jack", "女", "六年级", "2016-03-08"), listOf(R.id.tv_chinese_name, R.id.tv_english_name,
                R.id.tv_gender, R.id.tv_grade, R.id.tv_birthday).map { profile.findViewById<TextView>(it).text.toString() })
        assertEquals("Jack", main.findViewById<TextView>(R.id.tv_name).text.toString()) // the Me header, told by the name event
    }

    @Test
    fun nameRules() {
        val profile = openProfile()
        // The Chinese name takes Chinese only and is required.
        profile.findViewById<View>(R.id.layout_chinese_name).performClick()
        val chinese = shownDialog()
        val field = inputOf(chinese)
        field.text.apply { clear(); append("Tom") }
        // "Tom" is rejected as a whole, so the field stays empty.
        assertEquals("", field.text.toString())
        field.text.append("小红")
        assertEquals("小红", field.text.toString())
        typeAndConfirm(chinese, "")
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast())
        // An empty Chinese name shows a toast and keeps the dialog open, so it must be dismissed
        // by hand.
        assertTrue(chinese.isShowing)
        chinese.dismiss()
        // The English name takes English letters only, and may be emptied.
        profile.findViewById<View>(R.id.layout_english_name).performClick()
        val english = inputOf(shownDialog())
        english.text.apply { clear(); append("汤姆2") }
        // The mix of Chinese and a digit is rejected as a whole.
        assertEquals("", english.text.toString())
        english.text.append("Tom Lee")
        assertEquals("Tom Lee", english.text.toString())
        typeAndConfirm(shownDialog(), "")
        waitFor("english name") { ShadowToast.getTextOfLatestToast() == "修改英文名成功" }
        assertEquals("", server.student(childId()).get("englishName").asString)
        // Once the English name is emptied, the display name falls back to the Chinese form.
        assertEquals("王小明宝宝", UserManager.getCurrentChild(app)!!.displayName)
        // Only one save request reaches the server, because the empty Chinese name was never sent.
        assertEquals(1, server.requests().count { it.startsWith("POST /inst/student/save") })
    }

    /** Writes where the device's camera / crop app would: the file behind the app's FileProvider uri. */
    private fun write(uri: Uri, bytes: ByteArray) {
        // The provider URI's path begins with the "/external_cache/" root, which maps into the
        // app's external cache directory.
        File(app.externalCacheDir, uri.path!!.removePrefix("/external_cache/")).writeBytes(bytes)
    }
}
