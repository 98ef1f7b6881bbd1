/*
 * Holds the records from a dbGet query, null when none came back.
 */
package com.lanrinor.safety.cloud

data class DbGetResult(
    val records: List<Map<String, Any?>>?
)
