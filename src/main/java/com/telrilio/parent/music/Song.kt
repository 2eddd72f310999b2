/*
 * Base for playable items; each property defaults to empty text or zero.
 */
package com.telrilio.parent.music

/**
 * 音乐实体
 */
abstract class Song {

    open val songName: String get() = ""

    open val songUrl: String get() =""

    open val songId: String get() = ""

    open val songDuration: Int get() = 0

    open val songCover: String get() = ""
}
