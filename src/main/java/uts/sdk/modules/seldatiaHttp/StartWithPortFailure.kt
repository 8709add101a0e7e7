/*
 * Result object with code "1" that carries the startup Throwable as data.
 */
package uts.sdk.modules.seldatiaHttp

import io.dcloud.uts.UTSJSONObject

/**
 *{
 *   code: "1",
 *   desc: "启动失败",
 *   data: Error
 *}
 */
class StartWithPortFailure(data: Throwable) : UTSJSONObject() {
    var code: String = "1";
    var desc: String = "启动失败";
    var data: Throwable = data;
}
