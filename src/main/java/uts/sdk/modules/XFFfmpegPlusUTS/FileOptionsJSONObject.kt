/*
 * Holds the file options: a lateinit path that must be set before it is read, and three optional
 * callbacks.
 */
package uts.sdk.modules.XFFfmpegPlusUTS

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class FileOptionsJSONObject: UTSJSONObject() {
    lateinit var path: String
	var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
