/*
 * Holds a check-in response whose two flags Gson fills from the JSON keys completedFlag and
 * receiveCoinFlag.
 */
package com.telrilio.parent.module.checkin.bean

import com.google.gson.annotations.SerializedName

data class CheckInResult(val coinQuantity: Int,
                         @SerializedName(value = "completedFlag")
                         val isCompleted: Boolean,
                         @SerializedName(value = "receiveCoinFlag")
                         val canReceiveCoin: Boolean)
