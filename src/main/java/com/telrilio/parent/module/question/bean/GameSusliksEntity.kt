package com.telrilio.parent.module.question.bean

/**
 * @Description   ArtSusliks数据
 */
data class GameSusliksEntity(
    //题目图片
    val questionImageUrl: String,
    //题目音频
    val questionAudioUrl: String,
    //正确答案图片
    val correctImageUrl: String,
    //错误答案图片
    val wrongImageUrls: List<String>,
    //错误答案时，老师提示音频
    val wrongPromptAudioUrl: String,
    //是否为游戏第一关
    val isFirst: Boolean
)
