package uts.sdk.modules.seldatiaHttp

import com.seldatia.http.LocalHttpServer

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.indexOf
import io.dcloud.uts.numberEquals

import java.net.NetworkInterface

/**
 * Null whenever no start has succeeded since the last stop; isRunning and getListeningPort both
 * read it.
 */
var server: LocalHttpServer? = null

/**
 * 启动本地 http 服务
 */
val start = fun(callback: (res: UTSJSONObject) -> Unit) {
    // Port 0 is passed straight through, and the port actually used is read back from
    // listeningPort after start.
    startWithPort(0, callback)
}

/*
* 指定端口启动本地http服务，如果输入端口被占用，将会启动不成功
* */
val startWithPort = fun(port: Int, callback: (res: UTSJSONObject) -> Unit) {
    // Stopping first keeps at most one running server. The reference is cleared with it and set
    // again only after a successful start.
    server?.stop()  // 先关闭先前的服务（保证只有一个）
    server = null

    val localHttpServer = LocalHttpServer(port)
    try {
        localHttpServer.start()
        // Assigned only after start() returns, so a failed start leaves server null.
        server = localHttpServer
        val actualPort = localHttpServer.listeningPort
        val ip = getIp()
        callback(
            StartWithPortSuccess(data = "http://${ip}:${actualPort}")
        )
    } catch (e: Throwable) {
        console.log("failed to start: ", e)
        // The failure payload carries the Throwable itself as data.
        callback(
            StartWithPortFailure(data = e)
        )
    }
}

/*
* 停止本地 http 服务
* */
val stop = fun(callback: (res: UTSJSONObject) -> Unit) {
    // Also runs with no server: the call is skipped, and StopSuccess is still reported.
    server?.stop()
    server = null
    callback(
        StopSuccess()
    )
}

/*
* 是否在运行本地 http 服务
* */
val isRunning = fun(): Boolean {
    // A null server counts as not running.
    return server?.isAlive ?: false
}

/*
* 获取本机IP地址
* */
val getDeviceIp = fun(): String {
    return getIp()
}

/*
* 获取本地服务监听的端口号
* */
val getListeningPort = fun(): Int? {
    return server?.listeningPort
}

/*
* 获取本机IP地址
* */
val getIp = fun(): String {
    try {
        val interfaces = NetworkInterface.getNetworkInterfaces()
        while (interfaces.hasMoreElements()) {
            val networkInterface = interfaces.nextElement()
            val addresses = networkInterface.inetAddresses
            while (addresses.hasMoreElements()) {
                val address = addresses.nextElement()
                if (!address.isLoopbackAddress && !address.isLinkLocalAddress && address.hostAddress != null) {
                    // 获取IPv4地址
                    if (numberEquals(address.hostAddress?.indexOf(":"), -1)) {
                        return address.hostAddress
                    }
                }
            }
        }
    } catch (e: Throwable) {
        console.log("getIp error: ", e)
    }
    // Reached when nothing matches or enumeration throws.
    return ""
}

/*
* 启动本地 http 服务
* */
fun startByJs(callback: UTSCallback) {
    // 复用回调上已缓存的 JS 函数，没有则创建并缓存
    start(
        (if (callback.fnJS != null) callback.fnJS else {
            // Cached on fnJS so later calls with the same callback reuse one wrapper function.
            callback.fnJS = fun(res: UTSJSONObject) {
                callback.invoke(res)
            }
            callback.fnJS
        }) as (res: UTSJSONObject) -> Unit
    )
}

/*
* 指定端口启动本地http服务
* */
fun startWithPortByJs(port: Int, callback: UTSCallback) {
    // 复用回调上已缓存的 JS 函数，没有则创建并缓存
    startWithPort(
        port,
        (if (callback.fnJS != null) callback.fnJS else {
            // Same caching as in startByJs.
            callback.fnJS = fun(res: UTSJSONObject) {
                callback.invoke(res)
            }
            callback.fnJS
        }) as (res: UTSJSONObject) -> Unit
    )
}

/*
* 停止本地 http 服务
* */
fun stopByJs(callback: UTSCallback) {
    // 复用回调上已缓存的 JS 函数，没有则创建并缓存
    stop(
        (if (callback.fnJS != null) callback.fnJS else {
            // Same caching as in startByJs.
            callback.fnJS = fun(res: UTSJSONObject) {
                callback.invoke(res)
            }
            callback.fnJS
        }) as (res: UTSJSONObject) -> Unit
    )
}

/*
* 是否在运行本地 http 服务
* */
fun isRunningByJs(): Boolean = isRunning()


/*
* 获取本机IP地址
* */
fun getDeviceIpByJs(): String = getDeviceIp()


/*
* 获取本地服务监听的端口号
* */
fun getListeningPortByJs(): Int? = getListeningPort()
