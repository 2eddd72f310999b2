package com.telrilio.parent.module.user.bean

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * 用户数据
 */
data class UserEntity (
        /**
         * 存储用户请求时需要的验证信息
         */
        var token : String?,
        /**
         * 用户的手机号
         */
       var mobile: String?,
        /**
         * 该用户绑定的所有孩子
         */
        @SerializedName(value = "studentList")
        var childrenList : ArrayList<Child>?
)
