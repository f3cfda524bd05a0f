/*
 * Wraps a lambda as a LiveData Observer that passes each value to it; equality and hashCode follow
 * the lambda, so separate wrappers of one callback count as the same observer.
 */
package com.sylerel.medical.app.ui.mainscreen

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class LiveDataFunctionObserver(
    private val callback: (Any?) -> Unit,
) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = callback

    override fun onChanged(t: Any?) {
        callback(t)
    }

    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter && callback == other.functionDelegate
    }

    override fun hashCode(): Int = callback.hashCode()
}
