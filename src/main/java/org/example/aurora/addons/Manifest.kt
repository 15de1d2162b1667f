/*
 * Holds a serializable add-on manifest, checks it with validate, and answers which resource, type
 * and id combinations it serves. validate throws on the first broken rule and otherwise returns
 * the same instance, so it can be chained after decoding. supports and capabilities read the
 * resources list, which mixes plain string entries with JSON objects that can narrow types and id
 * prefixes.
 */
package org.example.aurora.addons

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class Manifest(
    val id: String,
    val version: String,
    val name: String,
    val description: String,
    val types: List<String>,
    val resources: List<JsonElement>,
    val catalogs: List<Catalog>,
    val idPrefixes: List<String>? = null
) {
    fun validate(): Manifest {
        require(id.isNotBlank() && id.length <= 200 && name.isNotBlank() && name.length <= 200)
        // Requires a semantic-version form such as 1.2.3, 1.2.3-beta.1 or 1.2.3+build.5, so 1.2
        // fails.
        require(version.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+(?:-[0-9A-Za-z.-]+)?(?:\\+[0-9A-Za-z.-]+)?")))
        require(types.isNotEmpty() && types.size <= 20 && resources.isNotEmpty() && resources.size <= 20)
        require(description.length <= 8000)
        require(catalogs.size <= 100 && catalogs.all { it.id.isNotBlank() && it.type in types })
        // Two catalogs may share an id only if their types differ.
        require(catalogs.distinctBy { it.type to it.id }.size == catalogs.size)
        resources.forEach { resource ->
            when (resource) {
                is JsonPrimitive -> require(resource.isString && resource.content.isNotBlank())
                is JsonObject -> {
                    require(resource["name"]?.jsonPrimitive?.content?.isNotBlank() == true)
                    require(resource["types"] is JsonArray)
                    // The double-bang relies on the check above having shown that types is an
                    // array.
                    resource["types"]!!.jsonArray.forEach { require(it.jsonPrimitive.isString) }
                    resource["idPrefixes"]?.jsonArray?.forEach { require(it.jsonPrimitive.isString) }
                }
                else -> error("Invalid resource")
            }
        }
        return this
    }

    fun supports(resource: String, type: String, id: String): Boolean {
        // A catalog is served only when a catalog with that exact type and id exists and some
        // resource is named catalog.
        if (resource == "catalog") return catalogs.any { it.type == type && it.id == id } &&
            this.resources.any { it.resourceName() == "catalog" }
        return this.resources.any { element ->
            if (element.resourceName() != resource) return@any false
            val item = element as? JsonObject
            // A plain string resource, or an object without its own types, falls back to the
            // manifest-wide types.
            val supportedTypes = item?.get("types")?.jsonArray?.map { it.jsonPrimitive.content } ?: types
            // An object resource only uses its own prefixes; the manifest-wide ones apply to plain resources.
            val prefixes = if (item != null) item["idPrefixes"]?.jsonArray?.map { it.jsonPrimitive.content } else idPrefixes
            // A null prefix list accepts any id. With prefixes ["tt"], the id "tt123" passes and
            // "x1" fails, and an empty list rejects every id.
            type in supportedTypes && (prefixes == null || prefixes.any(id::startsWith))
        }
    }

    /**
     * Duplicates are dropped, and the first-seen order is kept.
     */
    fun capabilities(): List<String> = resources.map { it.resourceName() }.distinct()
}
