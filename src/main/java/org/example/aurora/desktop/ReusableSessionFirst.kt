/*
 * Sorts torrents that have a reusable session ahead of those without, by comparing b to a.
 */
package org.example.aurora.desktop

private class ReusableSessionFirst : Comparator<DesktopTorrent> {
    override fun compare(a: DesktopTorrent, b: DesktopTorrent) = b.hasReusableSession().compareTo(a.hasReusableSession())
}
