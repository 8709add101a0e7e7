// Stand-in for the members of uni-app's UTS runtime that the UTS modules call.
package io.dcloud.uts

import android.app.Activity

/** A JS object handed to or from a UTS module; subclasses declare its fields. */
open class UTSJSONObject

/** A JS function handed to a UTS module; the host decides what invoking it does. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?)
}

object UTSAndroid {
    /** The activity of the page that runs the modules; set by the host. */
    var current: Activity? = null

    fun getUniActivity(): Activity? = current
}

object console {
    fun log(vararg args: Any?) {
        System.err.println(args.joinToString(" "))
    }
}

fun String.indexOf(searchString: String): Number = this.indexOf(searchString, 0, false)

fun numberEquals(a: Any?, b: Any?): Boolean = a is Number && b is Number && a.toDouble() == b.toDouble()

fun <T> _uA(vararg items: T): ArrayList<T> = arrayListOf(*items)
