package com.sylerel.medical.app.data.unzip

/** Receives the steps of a long database operation. */
interface ProcessNotify {
    fun setProgress(nameStep: String, progress: Int)
}
