/*
 * Holds a nullable session number with optional success and complete callbacks taking a
 * UTSJSONObject.
 */
package uts.sdk.modules.XFFfmpegPlusUTS

import io.dcloud.uts.UTSJSONObject

open class StopCommandOptions(
    var sessionId: Number?,
    var success: ((res: UTSJSONObject) -> Unit)? = null,
    var complete: ((res: UTSJSONObject) -> Unit)? = null
) : UTSJSONObject()
