/*
 * Holds one custom regex rule as immutable data: the pattern text, an optional precompiled
 * Pattern, and capture-group numbers for each extracted field.
 */
package com.wellatro.app

import java.util.regex.Pattern

/**
 * Every group number defaults to null, and compiledPattern is not built from pattern here.
 */
data class NativeCustomRegexRule(
  val id: String,
  val name: String,
  val enabled: Boolean = true,
  val sourceFilter: String = "",
  val pattern: String,
  val fixedRecordType: String = "auto",
  val defaultCurrency: String = "CNY",
  val amountGroup: Int? = null,
  val discountGroup: Int? = null,
  val merchantGroup: Int? = null,
  val accountGroup: Int? = null,
  val toAccountGroup: Int? = null,
  val timeGroup: Int? = null,
  val currencyGroup: Int? = null,
  val compiledPattern: Pattern? = null
)
