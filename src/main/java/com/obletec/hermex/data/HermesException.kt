package com.obletec.hermex.data

/** A failed Hermes request, with its HTTP status or 0. */
class HermesException(val statusCode: Int = 0, message: String) : Exception(message)
