/*
 * Holds the video merge options: lateinit video, audio and target paths, which throw if read
 * unset, and seven nullable callbacks defaulting to null.
 */
package uts.sdk.modules.XFFfmpegPlusUTS

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class VideoMergeOptionsJSONObject: UTSJSONObject() {
    lateinit var videoPath: String
    lateinit var audioPath: String
    lateinit var targetPath: String
	var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
    var cancel: UTSCallback? = null
    var log: UTSCallback? = null
    var start: UTSCallback? = null
    var statistics: UTSCallback? = null
}
