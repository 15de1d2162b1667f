@file:JvmName("DesktopStoreKt")

package org.example.aurora.desktop

import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Temp file sits in the target directory so the move is a rename; finally removes it if the move
 * fails.
 */
fun atomicWrite(path:Path,bytes:ByteArray){Files.createDirectories(path.parent);val temp=Files.createTempFile(path.parent,"aurora-",".tmp");try{FileOutputStream(temp.toFile()).use{it.write(bytes);it.fd.sync()};Files.move(temp,path,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE)}finally{Files.deleteIfExists(temp)}}
