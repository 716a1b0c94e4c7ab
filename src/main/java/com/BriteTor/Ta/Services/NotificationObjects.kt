/*
 * Holds shared notification constants; ON_GOING_KEY is widened to Int wherever it serves as the
 * notification id.
 */
package com.BriteTor.Ta.Services

object NotificationObjects {
    private const val PREFIX = "com.britetor.moyeee.meeting.action."

    const val CHANNEL_ID = "com.britetor.moyeee.meeting.breakoutCloudTomsk"
    const val GROUP_KEY = "moyeee"
    const val ON_GOING_KEY: Short = 4871

    const val EXTRA_MESSAGE = "message"


    const val NOTIFICATION_ACTION_SHOW_MSG = PREFIX + "show_msg"

}
