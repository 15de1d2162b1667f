package org.example.aurora.desktop

import okhttp3.HttpUrl

import org.example.aurora.iptv.iptvUrl

/**
 * Holds iptvUrl as a function value; it throws for a string it rejects.
 */
internal val iptvUrlReference: (String) -> HttpUrl = ::iptvUrl
