/*
 * Returns whatever the vault's read yields, possibly null, without change.
 */
package org.example.aurora.desktop

private suspend fun readVault(vault: WindowsVault): String? = vault.read()
