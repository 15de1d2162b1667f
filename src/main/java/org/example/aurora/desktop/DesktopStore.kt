/*
 * Keeps one Installation record in installation.json under the given directory, loading and
 * validating it on construction or seeding defaults when the file is missing, then applying
 * endpoint migration. Every later change goes through update, which writes the file atomically
 * before replacing value, so value only advances after the write succeeded.
 */
package org.example.aurora.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import org.example.aurora.addons.Addon
import org.example.aurora.addons.AuroraEndpoints
import org.example.aurora.addons.Manifest
import org.example.aurora.addons.Meta
import org.example.aurora.addons.UrlPolicy
import org.example.aurora.addons.protocolJson
import java.io.FileOutputStream
import java.nio.file.StandardCopyOption

class DesktopStore(val directory: Path, serviceEdition: Boolean = DesktopConfig.service) {
    private val file = directory.resolve("installation.json")
    var value: Installation
        private set
    init {
        // An existing file over 4 MiB is rejected before parsing; after parsing, the device id
        // must be a valid UUID, a managed record must carry a previousAddons snapshot, and every
        // current and previous addon must pass manifest and URL checks.
        Files.createDirectories(directory); value = if (Files.exists(file)) {require(Files.size(file)<=4_194_304){"Configuração demasiado grande."}
            protocolJson.decodeFromString<Installation>(Files.readString(file)).also{require(runCatching{UUID.fromString(it.deviceId)}.isSuccess);require(!it.managed||it.previousAddons!=null)
               (it.addons+(it.previousAddons?:emptyList())).forEach{addon->addon.manifest.validate();UrlPolicy(false).validate(addon.url,true)}}
        } else {Installation(addons=defaults()).also{write(if(serviceEdition)pack(it)else it)}}
        // Re-reading makes value match disk in both branches, including the packed form a service
        // edition writes on first start.
        value = protocolJson.decodeFromString<Installation>(Files.readString(file))
        val migratedAddons = AuroraEndpoints.migrate(value.addons, value.managed)
        val migratedPrevious = value.previousAddons?.let { AuroraEndpoints.migrate(it, false) }
        val migrated = value.copy(addons = migratedAddons, previousAddons = migratedPrevious)
        // Writing only on a difference avoids rewriting the file on every start.
        if (migrated != value) update(migrated)
    }
    private fun defaults()=listOf(Addon(url="https://addons.example/aurora/atlas/manifest.json",manifest=resource("/catalog-live.json"){protocolJson.decodeFromString<Manifest>(it)}))+
        resource("/default-addons.json"){protocolJson.decodeFromString<List<Addon>>(it)}
    /**
     * Already managed records pass through unchanged. Otherwise existing addons get installed set
     * by pack membership and missing pack addons are appended: existing [A,B] with pack [B,C]
     * gives A off, B on, then C. The original list is kept as previousAddons.
     */
    private fun pack(initial:Installation):Installation{if(initial.managed)return initial
        val remotePack=resource("/super-pack-addons.json"){protocolJson.decodeFromString<List<Addon>>(it)}
        return (remotePack+defaults().filter{it.manifest.id in setOf("org.example.aurora.catalog","org.stremio.opensubtitlesv3")}).let{packed->
            val ids=packed.map{it.manifest.id}.toSet();val snapshot=initial.addons
            initial.addons.map{it.copy(installed=it.manifest.id in ids)}.let{it+packed.filter{item->it.none{existing->existing.manifest.id==item.manifest.id}}}.let{addons->
                initial.copy(addons=AuroraEndpoints.migrate(addons,true),previousAddons=snapshot,managed=true)
            }
        }
    }
    fun installPack() {update(pack(value))}
    /**
     * Throws when no snapshot exists; restoring the snapshot discards addon edits made while the
     * pack was active.
     */
    fun removePack(){val previous=checkNotNull(value.previousAddons);update(value.copy(addons=previous,previousAddons=null,managed=false))}
    fun addons(addons:List<Addon>){require(addons.size<=100);addons.forEach{it.manifest.validate();UrlPolicy(false).validate(it.url,true)};update(value.copy(addons=addons))}
    /**
     * Toggles by id and type: a matching entry is removed, otherwise meta is appended and only the
     * newest 500 are kept.
     */
    fun favorite(scope:String,meta:Meta){val list=value.favorites[scope].orEmpty();val next=if(list.any{it.id==meta.id&&it.type==meta.type})list.filterNot{it.id==meta.id&&it.type==meta.type}else(list+meta).takeLast(500);update(value.copy(favorites=value.favorites+(scope to next)))}
    /**
     * The !! throws when the classpath resource is absent.
     */
    private fun <T> resource(path:String,decode:(String)->T):T=DesktopStore::class.java.getResourceAsStream(path)!!.bufferedReader().use{decode(it.readText())}
    private fun update(next:Installation){write(next);value=next}
    private fun write(next:Installation){val bytes=protocolJson.encodeToString(Installation.serializer(),next).toByteArray();require(bytes.size<=4_194_304);atomicWrite(file,bytes)}
}

/**
 * The temp file lives beside the target so the atomic move stays on one filesystem; bytes are
 * synced before the move, and finally deletes the temp file if the move failed.
 */
fun atomicWrite(path:Path,bytes:ByteArray){Files.createDirectories(path.parent);val temp=Files.createTempFile(path.parent,"aurora-",".tmp");try{FileOutputStream(temp.toFile()).use{it.write(bytes);it.fd.sync()};Files.move(temp,path,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE)}finally{Files.deleteIfExists(temp)}}
