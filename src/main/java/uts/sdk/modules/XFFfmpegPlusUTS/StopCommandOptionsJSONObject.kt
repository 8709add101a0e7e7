/*
 * Holds the stop options: a nullable session id and two optional callbacks, all null by default.
 */
package uts.sdk.modules.XFFfmpegPlusUTS

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StopCommandOptionsJSONObject: UTSJSONObject() {
    var sessionId: Number? = null
	var success: UTSCallback? = null
    var complete: UTSCallback? = null
}
