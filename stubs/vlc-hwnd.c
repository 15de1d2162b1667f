/*
 * Stand-in for the Windows libvlc.dll's window embedding. On Windows, libVLC draws into the HWND
 * handed to libvlc_media_player_set_hwnd; Debian's libVLC turns video off for that call. This
 * library is laid out as vlc/libvlc.dll: it is linked to Debian's libvlc.so.5, so every other
 * function resolves there, and it hands the window (the X11 id that JNA gives for a Canvas on
 * Linux) to libvlc_media_player_set_xwindow instead.
 */
#include <stdint.h>

typedef struct libvlc_media_player_t libvlc_media_player_t;
void libvlc_media_player_set_xwindow(libvlc_media_player_t *player, uint32_t drawable);

void libvlc_media_player_set_hwnd(libvlc_media_player_t *player, void *drawable)
{
    libvlc_media_player_set_xwindow(player, (uint32_t) (uintptr_t) drawable);
}
