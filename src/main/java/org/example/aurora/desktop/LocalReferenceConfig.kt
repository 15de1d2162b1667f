/*
 * Loads a JSON object from the file named by the aurora.local.reference system property, and
 * answers lookups from that snapshot. consumeDirectTest instead rereads the file, so it sees later
 * edits, and then writes it back with startupMode set to aurora.
 */
package org.example.aurora.desktop

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * value throws when the key is absent, because getValue fails, or when the entry is not a
 * primitive; direct passes a missing startupMode as null, which counts as not direct.
 */
internal data class LocalReferenceConfig(val path:Path, val json:JsonObject) { fun value(key:String):String=json.getValue(key).jsonPrimitive.content; fun direct(hash:String,index:Int):Boolean=localReferenceDirectMode(json["startupMode"]?.jsonPrimitive?.content,hash,index)
 // One-shot: the file must still hold the same direct test, which is then switched back to "aurora"
 fun consumeDirectTest() { val c=Json.parseToJsonElement(Files.readString(path)).jsonObject; check(c["startupMode"]?.jsonPrimitive?.content=="stremio"&&c["hash"]==json["hash"]) {"direct_test_already_consumed"}; Files.writeString(path,JsonObject(c+mapOf("startupMode" to JsonPrimitive("aurora"))).toString()) }
 /**
  * Returns null when the property is unset or the file cannot be read or parsed as a JSON object,
  * because runCatching swallows every failure.
  */
 companion object { fun configured():LocalReferenceConfig?=System.getProperty("aurora.local.reference")?.let{runCatching{val path=Path.of(it).toAbsolutePath();LocalReferenceConfig(path,Json.parseToJsonElement(Files.readString(path)).jsonObject)}.getOrNull()} } }
