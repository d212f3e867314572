package com.example.agesignals

/**
 * On failure, errorCode, accessStatus, both or neither may be set, depending on which stage
 * failed.
 */
data class AgeSignalsResultData(
    val success: Boolean,
    val userStatus: Int? = null,  // Derived from the age range source and significant change status
    val ageLower: Int? = null,
    val ageUpper: Int? = null,
    var installID: String? = null,
    val errorCode: Int? = null,
    // Status returned by requestAgeSignalsAccess (1 = SHARED). Null when no access
    // status is known, e.g. the access request itself failed.
    val accessStatus: Int? = null,
)
