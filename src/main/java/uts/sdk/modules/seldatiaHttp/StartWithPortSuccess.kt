/*
 * Result object with code "0" that carries the server URL string as data.
 */
package uts.sdk.modules.seldatiaHttp

import io.dcloud.uts.UTSJSONObject

/**
 *{
 *   code: "0",
 *   desc: "启动成功",
 *   data: "http://ip:port"
 *}
 */
class StartWithPortSuccess(data: String) : UTSJSONObject() {
    var code: String = "0";
    var desc: String = "启动成功";
    var data: String = data;
}
