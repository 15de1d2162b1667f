/*
 * Holds a member together with its list of profiles as one value.
 */
package org.example.aurora.desktop

data class Session(val member: Member, val profiles: List<Profile>)
