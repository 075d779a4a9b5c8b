package com.obletec.hermex.ui.features

/**
 * Pairs a model id with provider and providerName; equality compares all three fields.
 */
internal data class CatalogModel(
    val id: String,
    val provider: String,
    val providerName: String
)
