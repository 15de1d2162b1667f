/*
 * Signals that a plain HTTP request was blocked until the user consents.
 */
package org.example.aurora.iptv

import java.io.IOException

class IptvHttpConsentRequired : IOException("Este fornecedor precisa de autorização para usar HTTP.")
