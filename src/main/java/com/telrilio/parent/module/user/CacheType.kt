/*
 * Cache categories, each with a numeric id and a display title.
 */
package com.telrilio.parent.module.user

enum class CacheType(val id: Int, val title: String) {
    STANDARD_COURSE(1, "爱秀课"),
    OTHER_COURSE(3, "其他课程(专属课、四六级等)"),
    REPEATER(4, "复读机"),
    WORD(5, "背单词"),
    TEST(6, "水平测试"),
    ALL(0, "全部");

    companion object {
        /**
         * A null or unknown id falls back to ALL; for example, parse(2) gives ALL.
         */
        fun parse(id: Int?) = values().firstOrNull { it.id == id } ?: ALL
    }
}
