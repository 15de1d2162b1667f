package org.example.aurora.diagnostics

import java.io.IOException

/** An HTTP failure carrying the response status. */
class HttpFailure(val status: Int, message: String = "Pedido recusado.") : IOException(message)
