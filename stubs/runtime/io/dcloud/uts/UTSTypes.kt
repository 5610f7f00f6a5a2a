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

/** Settles once; `then` runs on fulfilment, whether it is added before or after. */
@Suppress("UNCHECKED_CAST")
class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var settled = false
    private var fulfilled = false
    private var value: T? = null
    private val onFulfilled = mutableListOf<(T) -> Unit>()

    init {
        executor({ result -> settle(true, result) }, { _ -> settle(false, null) })
    }

    private fun settle(success: Boolean, result: T?) {
        if (settled) return
        settled = true
        fulfilled = success
        value = result
        if (success) onFulfilled.toList().forEach { it(result as T) }
        onFulfilled.clear()
    }

    fun then(callback: (T) -> Unit) {
        if (!settled) onFulfilled.add(callback) else if (fulfilled) callback(value as T)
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
