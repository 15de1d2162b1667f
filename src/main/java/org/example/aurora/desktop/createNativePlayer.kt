/*
 * Creates a native player for the bridge's URL, with null as its second argument.
 */
package org.example.aurora.desktop

internal suspend fun createNativePlayer(proxy: IptvPlaybackBridge) = NativePlayer(proxy.url, null)
