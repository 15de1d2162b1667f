/*
 * Writes the member client's current token into the Windows vault.
 */
package org.example.aurora.desktop

internal fun storeMemberToken(vault: WindowsVault, client: MemberClient) { vault.write(client.token) }
