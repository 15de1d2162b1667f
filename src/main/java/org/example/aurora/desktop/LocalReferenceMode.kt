/*
 * Decides whether a startup mode is direct, and rejects a hash or index that the mode does not
 * allow.
 */
package org.example.aurora.desktop

/**
 * Null and aurora give false, while any other unknown mode throws; a failed require throws
 * IllegalArgumentException.
 */
internal fun localReferenceDirectMode(mode:String?,hash:String,index:Int):Boolean=when(mode){null->false; "aurora"->false
 "streaming"->require(hash.matches(Regex("[a-f0-9]{40}"))&&index in 0..2000){"invalid_source"}.let{true}
 "stremio"->require(hash=="9d86667f49f42712909c2888d346b37a17c44191"&&index==0){"direct_test_source_mismatch"}.let{true}
 else->throw IllegalStateException("unknown_local_reference_mode")}
