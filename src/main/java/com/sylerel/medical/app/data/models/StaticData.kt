package com.sylerel.medical.app.data.models

object StaticData {
    /** A stable id of this install, set when the app starts. */
    var userId: String = ""
}
