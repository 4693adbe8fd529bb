/*
 * Value pairing an Int id and a name with a nullable record type.
 */
package com.wellatro.app

data class PromptOption(
    val id: Int,
    val name: String,
    val recordType: Int?
)
