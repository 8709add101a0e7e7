/*
 * Result object with code "0" and no data, reported after every stop call.
 */
package uts.sdk.modules.seldatiaHttp

import io.dcloud.uts.UTSJSONObject

/**
 *{
 *   code: "0",
 *   desc: "停止服务成功",
 *}
 */
class StopSuccess : UTSJSONObject() {
    var code: String = "0";
    var desc: String = "停止服务成功";
}
