/*
 * Holds one path and optional success, fail and complete callbacks, each taking a UTSJSONObject.
 */
package uts.sdk.modules.XFFfmpegPlusUTS

import io.dcloud.uts.UTSJSONObject

open class FileOptions(
    var path: String,
    var success: ((res: UTSJSONObject) -> Unit)? = null,
    var fail: ((res: UTSJSONObject) -> Unit)? = null,
    var complete: ((res: UTSJSONObject) -> Unit)? = null
) : UTSJSONObject()
