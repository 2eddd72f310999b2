/*
 * Holds one child bound to a parent account, as read from JSON by Gson, where each @SerializedName
 * maps a server key such as instStudentId or realName onto a Kotlin property name. The mutable
 * fields can be changed after parsing, while displayName is recomputed from englishName and
 * chineseName on every read.
 */
package com.telrilio.parent.module.user.bean

import com.google.gson.annotations.SerializedName

/**
 * 家长绑定的孩子的信息
 */
data class Child(
        /**
         * 孩子在系统中的编号
         */
        @SerializedName(value = "instStudentId")
        val id: Int,
        /**
         * 孩子的性别
         */
        var gender: String?,
        /**
         * 孩子的性别（显示字）
         */
        var genderText: String?,
        /**
         * 孩子的英文名字
         */
        var englishName: String?,
        /**
         * 孩子头像的Url，可以为空
         */
        var avatarUrl: String?,
        /**
         * 孩子的生日
         */
        var birthdaySec: Long?,
        /**
         * 孩子的年级
         */
        var grade: String?,
        /**
         * 孩子的年级名（显示字）
         */
        var gradeText: String?,
        /**
         * 孩子所属的机构名称
         */
        @SerializedName(value = "instName")
        val organizationName: String?,
        /**
         * 孩子所属机构校区名称
         */
        @SerializedName(value = "instCampusName")
        val campusName: String?,
        /**
         * 孩子的中文名字
         */
        @SerializedName(value = ("realName"))
        var chineseName: String?,
        /**
         * 是否为当前选中的学生
         */
        @SerializedName(value = "selectedFlag")
        var isSelected: Boolean,
        /**
         * 孩子得到的金币的数量
         */
        @SerializedName(value = ("coinQuantity"))
        val coinNum: Long,
        /**
         * 累计学习天数
         */
        val studyDays: Int,
        /**
         * 累计学习时长
         */
        val studyDuration: Long,

        @SerializedName(value = ("taskGuideFlag"))
        val hasFinishedTodayTask: Boolean

) {
    /**
     * 作为显示用的名字：英文名存在则使用英文名，否则使用中文名加“宝宝”，两者都不存在则返回空值
     */
    val displayName : String? get() = if ( englishName.isNullOrEmpty() ) {
        // Reached only when englishName is null or empty. A chineseName of "小明" gives "小明宝宝",
        // while a null or empty chineseName gives null rather than the bare suffix.
        if (chineseName.isNullOrEmpty()) null else "${chineseName}宝宝"
    } else {
        // A non-empty englishName always wins, even when chineseName is also set.
        englishName
    }
}
