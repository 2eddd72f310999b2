/*
 * Declares the Retrofit endpoints behind the study screens: calendar and schedule queries bounded
 * by a date range, home-page summaries, per-class lists fetched by instClassId, and three POST
 * uploads. Retrofit generates the implementation. Each method returns an Observable of HttpResult,
 * so no request is sent until something subscribes, and the choice of thread is left to callers
 * such as StudyModel. The POST methods take a ready-made RequestBody, so the caller sets the field
 * names and encoding.
 */
package com.telrilio.parent.module.study.model

import com.telrilio.parent.module.common.bean.CheckInfo
import com.telrilio.parent.module.common.bean.CoursePlan
import com.telrilio.parent.module.common.bean.TodayTask
import com.telrilio.parent.module.media.bean.MediaStudyEntity
import com.telrilio.parent.module.parentclass.bean.ParentClass
import com.telrilio.parent.module.study.bean.CourseCheckIn
import com.telrilio.parent.module.study.bean.CourseDate
import com.telrilio.parent.module.study.bean.InstClass
import com.telrilio.parent.module.study.bean.LessonTask
import com.telrilio.parent.module.study.bean.MonthTest
import com.telrilio.parent.module.study.bean.StudentStudyReport
import com.telrilio.parent.module.study.bean.TaskSummary
import com.melmemex.http.HttpResult

import io.reactivex.Observable

import java.util.ArrayList

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The two getCoursePlan overloads share a name but not an endpoint. The no-argument one calls
 * home/getInstClassLesson and returns a single CoursePlan, while the ranged one calls
 * inst/class/lesson/schedule and returns a list. Adding or dropping the range arguments therefore
 * changes both the request and the result type. Range bounds go out as raw Long query values under
 * the gmtEstimatedStartStartSec and gmtEstimatedStartEndSec keys, with no conversion here.
 * getCourseCheckInByClass and getCourseReportByClass both return CourseCheckIn lists, but from
 * lesson/task/list and lesson/task/listReport respectively. Most list results are typed ArrayList,
 * while getStudyContent uses List.
 */
interface StudyApi {

    /**
     * 日历显示
     */
    @GET("inst/class/lesson/calendar")
    fun getCalenderStatus(
            @Query("gmtEstimatedStartStartSec") startTime: Long,
            @Query("gmtEstimatedStartEndSec") endTime: Long): Observable<HttpResult<CourseDate>>

    /**
     * 今日打卡
     */
    @GET("home/lessonTask")
    fun getCheckInData(): Observable<HttpResult<CheckInfo>>

    /**
     * 今日任务计划
     */
    @GET("home/getInstClassLesson")
    fun getCoursePlan(): Observable<HttpResult<CoursePlan>>

    /**
     * 今日任务
     */
    @GET("home/dailyTask")
    fun getTodayTask(): Observable<HttpResult<TodayTask>>

    /**
     * 月测报告
     */
    @GET("home/phaseTask")
    fun getMonthTestData(): Observable<HttpResult<MonthTest>>

    /**
     * 课程计划
     */
    @GET("inst/class/lesson/schedule")
    fun getCoursePlan(
            @Query("gmtEstimatedStartStartSec") startTime: Long,
            @Query("gmtEstimatedStartEndSec") endTime: Long
    ): Observable<HttpResult<ArrayList<CoursePlan>>>

    /**
     * 课程练习
     */
    @GET("course/lesson/listByStudy")
    fun getStudyContent(@Query("instClassId") classId: Int): Observable<HttpResult<List<MediaStudyEntity>>>

    /**
     * 课程回顾
     */
    @GET("course/lesson/getByReview")
    fun getReviewContent(
            @Query("courseLessonId") courseLessonId: Int,//课程计划Id
            @Query("formalLessonType") formalLessonType: String,//课程讲次类型
            @Query("instClassId") instClassId: Int
    ): Observable<HttpResult<MediaStudyEntity>>

    /**
     * 打卡列表
     */
    @GET("inst/class/listByChild")
    fun getAllClass(): Observable<HttpResult<ArrayList<InstClass>>>

    /**
     * 根据班级Id获取课程列表
     */
    @GET("inst/class/lesson/listByInstClass")
    fun getLessonTaskByClass(@Query("instClassId") classId: Int): Observable<HttpResult<ArrayList<LessonTask>>>

    /**
     * 根据班级Id获取打卡列表
     */
    @GET("lesson/task/list")
    fun getCourseCheckInByClass(@Query("instClassId") classId: Int): Observable<HttpResult<ArrayList<CourseCheckIn>>>

    /**
     * 根据班级Id获取月测列表
     */
    @GET("phase/task/list")
    fun getMonthTestListByClass(@Query("instClassId") classId: Int): Observable<HttpResult<ArrayList<MonthTest>>>

    /**
     * 上传已观看视频
     */
    @POST("course/lesson/video/watched")
    fun submitVideoWatched(@Body requestBody: RequestBody): Observable<HttpResult<Any>>

    /**
     * 今日完成情况
     */
    @POST("inst/class/listenWatchTask/completed")
    fun submitTodayTaskFinish(@Body requestBody: RequestBody): Observable<HttpResult<Any>>

    /**
     * 上传课程学习时长
     */
    @POST("inst/student/study/record/upload")
    fun submitStudyTime(@Body requestBody: RequestBody):Observable<HttpResult<Any>>

    /**
     * 学生学习报告
     */
    @GET("inst/student/study/report")
    fun getStudentStudyReport():Observable<HttpResult<StudentStudyReport>>

    /**
     * 根据班级Id获取课程回顾
     */
    @GET("lesson/task/listReport")
    fun getCourseReportByClass(@Query("instClassId") classId: Int): Observable<HttpResult<ArrayList<CourseCheckIn>>>
    /**
     * 家长端课程列表
     */
    @GET("parent/course/list")
    fun getParentClassList():Observable<HttpResult<ArrayList<ParentClass>>>

    /**
     * 任务总计
     */
    @GET("inst/class/getListenWatchTask")
    fun getTaskSummary(@Query("instClassId") instClassId: Int):Observable<HttpResult<TaskSummary>>
}
