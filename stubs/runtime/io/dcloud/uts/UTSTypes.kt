// Stand-in for the uni-app runtime (io.dcloud.uts): the UTS types and JavaScript built-ins that the
// plug-in calls, and only those.
package io.dcloud.uts

open class UTSObject

open class UTSJSONObject : UTSObject()

/** A JavaScript function handed in by the bridge. */
abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?): Any?
}

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSArray<E> : ArrayList<E>()

fun <E> _uA(vararg items: E): UTSArray<E> = UTSArray<E>().apply { addAll(items) }

/** Settles once; `then` runs the callback for how it settled, whether it is added before or after. */
@Suppress("UNCHECKED_CAST")
class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var settled = false
    private var fulfilled = false
    private var value: Any? = null
    private val callbacks = mutableListOf<Pair<(T) -> Unit, ((Any?) -> Unit)?>>()

    init {
        executor({ result -> settle(true, result) }, { reason -> settle(false, reason) })
    }

    private fun settle(success: Boolean, result: Any?) {
        if (settled) return
        settled = true
        fulfilled = success
        value = result
        callbacks.toList().forEach { (onFulfilled, onRejected) -> deliver(onFulfilled, onRejected) }
        callbacks.clear()
    }

    private fun deliver(onFulfilled: (T) -> Unit, onRejected: ((Any?) -> Unit)?) {
        if (fulfilled) onFulfilled(value as T) else onRejected?.invoke(value)
    }

    fun then(onFulfilled: (T) -> Unit, onRejected: ((Any?) -> Unit)? = null) {
        // then returns nothing here, where JavaScript's returns a new promise to chain on.
        if (!settled) callbacks.add(onFulfilled to onRejected) else deliver(onFulfilled, onRejected)
    }
}

object console {
    fun log(vararg messages: Any?) {
        println(messages.joinToString(" "))
    }
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

/** JavaScript's Number.prototype.toString(radix), for whole numbers. */
fun Number.toString(radix: Number): String = java.lang.Long.toString(toLong(), radix.toInt())

/** JavaScript's String.prototype.replace with a string pattern: only the first match is replaced. */
fun String.replace(searchValue: String, replaceValue: String): String = replaceFirst(searchValue, replaceValue)
