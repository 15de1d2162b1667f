package org.example.aurora.desktop

// Default content type for every item: none.
private val ContinueWatchingDefaultKey: (Any?) -> Nothing? = { null }
