/*
 * Holds the command options: the lateinit cmd string, which must be set before it is read, and
 * seven nullable callbacks that default to null.
 */
package uts.sdk.modules.XFFfmpegPlusUTS

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CommandOptionsJSONObject: UTSJSONObject() {
    lateinit var cmd: String
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
    var cancel: UTSCallback? = null
    var log: UTSCallback? = null
    var start: UTSCallback? = null
    var statistics: UTSCallback? = null
}
