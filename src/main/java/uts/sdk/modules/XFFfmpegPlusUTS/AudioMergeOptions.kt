/*
 * Holds two source paths, a target path and seven optional callbacks, each taking a UTSJSONObject;
 * extending UTSJSONObject lets the object itself pass where that JSON type is expected.
 */
package uts.sdk.modules.XFFfmpegPlusUTS

import io.dcloud.uts.UTSJSONObject

open class AudioMergeOptions(
    var onePath: String,
    var twoPath: String,
    var targetPath: String,
    var start: ((res: UTSJSONObject) -> Unit)? = null,
    var success: ((res: UTSJSONObject) -> Unit)? = null,
    var cancel: ((res: UTSJSONObject) -> Unit)? = null,
    var fail: ((res: UTSJSONObject) -> Unit)? = null,
    var log: ((res: UTSJSONObject) -> Unit)? = null,
    var statistics: ((res: UTSJSONObject) -> Unit)? = null,
    var complete: ((res: UTSJSONObject) -> Unit)? = null
) : UTSJSONObject()
