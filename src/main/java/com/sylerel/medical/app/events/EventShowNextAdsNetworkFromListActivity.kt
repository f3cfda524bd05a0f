package com.sylerel.medical.app.events

/** Asks the list screen to show its ads; [from] names who asked. */
class EventShowNextAdsNetworkFromListActivity(val from: String)
