package com.example.agesignals

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.android.play.agesignals.AgeSignalsAccessRequest
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.model.AgeRangeSource
import com.google.android.play.agesignals.model.AgeSignalsErrorCode
import com.google.android.play.agesignals.model.AgeSignalsStatus
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus
import com.google.android.play.agesignals.model.SignificantChangeStatus
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager

class AndroidAgeSignals {

    companion object {
        private const val TAG = "PlayAgeSignals"
    }

    /**
     * Used for log text only. An unlisted code logs as UNKNOWN_ERROR, but the raw code is still
     * returned.
     */
    private fun errorCodeName(errorCode: Int): String = when (errorCode) {
        AgeSignalsErrorCode.NO_ERROR -> "NO_ERROR"
        AgeSignalsErrorCode.API_NOT_AVAILABLE -> "API_NOT_AVAILABLE"
        AgeSignalsErrorCode.PLAY_STORE_NOT_FOUND -> "PLAY_STORE_NOT_FOUND"
        AgeSignalsErrorCode.NETWORK_ERROR -> "NETWORK_ERROR"
        AgeSignalsErrorCode.PLAY_SERVICES_NOT_FOUND -> "PLAY_SERVICES_NOT_FOUND"
        AgeSignalsErrorCode.CANNOT_BIND_TO_SERVICE -> "CANNOT_BIND_TO_SERVICE"
        AgeSignalsErrorCode.PLAY_STORE_VERSION_OUTDATED -> "PLAY_STORE_VERSION_OUTDATED"
        AgeSignalsErrorCode.PLAY_SERVICES_VERSION_OUTDATED -> "PLAY_SERVICES_VERSION_OUTDATED"
        AgeSignalsErrorCode.CLIENT_TRANSIENT_ERROR -> "CLIENT_TRANSIENT_ERROR"
        AgeSignalsErrorCode.APP_NOT_OWNED -> "APP_NOT_OWNED"
        AgeSignalsErrorCode.SDK_VERSION_OUTDATED -> "SDK_VERSION_OUTDATED"
        AgeSignalsErrorCode.INTERNAL_ERROR -> "INTERNAL_ERROR"
        else -> "UNKNOWN_ERROR"
    }

    // Logs the failure and returns the AgeSignalsException error code, or INTERNAL_ERROR for any
    // other exception.
    private fun logFailure(stage: String, e: Exception): Int {
        return if (e is AgeSignalsException) {
            Log.e(TAG, "$stage failed: ${errorCodeName(e.errorCode)} (${e.errorCode}) on SDK ${Build.VERSION.SDK_INT}", e)
            e.errorCode
        } else {
            Log.e(TAG, "$stage failed on SDK ${Build.VERSION.SDK_INT}", e)
            AgeSignalsErrorCode.INTERNAL_ERROR
        }
    }

    fun getDeviceSdkVersion(): Int = Build.VERSION.SDK_INT

    // Maps the Play Age Signals (ageRangeSource, significantChangeStatus) pair onto a single
    // user status code.
    private fun deriveUserStatus(
        ageRangeSource: Int?,
        significantChangeStatus: Int?
    ): Int = when (ageRangeSource) {
        // Only TIER_B uses significantChangeStatus: DECLINED and PENDING give the matching
        // supervised approval status, and anything else, including null, gives SUPERVISED. A null or
        // unlisted source gives UNKNOWN.
        AgeRangeSource.TIER_B -> when (significantChangeStatus) {
            SignificantChangeStatus.DECLINED -> AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED
            SignificantChangeStatus.PENDING -> AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING
            else -> AgeSignalsVerificationStatus.SUPERVISED
        }
        AgeRangeSource.TIER_A -> AgeSignalsVerificationStatus.DECLARED
        AgeRangeSource.TIER_C,
        AgeRangeSource.TIER_D -> AgeSignalsVerificationStatus.VERIFIED
        else -> AgeSignalsVerificationStatus.UNKNOWN
    }

    // Inverse of deriveUserStatus, used only by testAgeRange. Returns a
    // (ageRangeSource, significantChangeStatus) pair that round-trips back to the given status.
    private fun statusToAgeRangeFields(userStatus: Int?): Pair<Int?, Int?> = when (userStatus) {
        // VERIFIED maps to TIER_C, though TIER_D would also derive VERIFIED. UNKNOWN and null map to
        // a null source, which derives UNKNOWN, so every status round-trips.
        AgeSignalsVerificationStatus.VERIFIED -> AgeRangeSource.TIER_C to null
        AgeSignalsVerificationStatus.DECLARED -> AgeRangeSource.TIER_A to null
        AgeSignalsVerificationStatus.SUPERVISED -> AgeRangeSource.TIER_B to SignificantChangeStatus.APPROVED
        AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING -> AgeRangeSource.TIER_B to SignificantChangeStatus.PENDING
        AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED -> AgeRangeSource.TIER_B to SignificantChangeStatus.DECLINED
        else -> null to null
    }

    /**
     * accessStatus stays null here. Callers that know it must copy it in.
     */
    private fun toResultData(result: AgeSignalsResult): AgeSignalsResultData =
        AgeSignalsResultData(
            success = true,
            userStatus = deriveUserStatus(result.ageRangeSource(), result.significantChangeStatus()),
            ageLower = result.ageLower(),
            ageUpper = result.ageUpper(),
            installID = result.installId()
        )

    /**
     * Each outcome posts one result: access failure, refused access, check failure or check
     * success.
     */
    fun playAgeSignals(activity: Activity, callback: AgeSignalsCallback) {
        // Create an instance of AgeSignalsManager.
        val manager: AgeSignalsManager = AgeSignalsManagerFactory.create(activity)
        // Results are posted to the main looper, so the callback runs on the main thread whichever
        // thread the task listeners use.
        val handler = Handler(Looper.getMainLooper())

        // 1. Build the AgeSignalsAccessRequest with the current activity.
        val ageSignalsAccessRequest = AgeSignalsAccessRequest.builder()
            .setActivity(activity)
            .build()

        // 2. Call requestAgeSignalsAccess **first** to get the user's consent.
        val accessTask = manager.requestAgeSignalsAccess(ageSignalsAccessRequest)

        // Add a listener to handle the failure case of requesting access.
        accessTask.addOnFailureListener { e ->
            val errorCode = logFailure("requestAgeSignalsAccess", e)
            handler.post {
                callback.onResult(AgeSignalsResultData(success = false, errorCode = errorCode))
            }
        }

        // Add an OnSuccessListener to deal with the access result.
        accessTask.addOnSuccessListener { accessResult ->
            // 3. Branch on ageSignalsStatus to determine if the user gave consent.
            val ageSignalsStatus = accessResult.ageSignalsStatus()
            // Any value other than SHARED, including null, is treated as no consent.
            val isSharing = ageSignalsStatus == AgeSignalsStatus.SHARED

            // accessStatus falls back to UNSPECIFIED so the caller always gets a non-null status on
            // this path.
            if (!isSharing) {
                Log.w(TAG, "requestAgeSignalsAccess returned ageSignalsStatus=$ageSignalsStatus, not SHARED")
                handler.post {
                    callback.onResult(
                        AgeSignalsResultData(
                            success = false,
                            accessStatus = ageSignalsStatus ?: AgeSignalsStatus.UNSPECIFIED
                        )
                    )
                }
                // Returning here means checkAgeSignals is never called without consent.
                return@addOnSuccessListener
            }

            // 4. User has given consent. Now call checkAgeSignals() to get the age signals.
            val ageSignalsRequest = AgeSignalsRequest.builder().build()
            val checkTask = manager.checkAgeSignals(ageSignalsRequest)

            checkTask.addOnFailureListener { e ->
                val errorCode = logFailure("checkAgeSignals", e)
                // accessStatus is kept so the caller can tell a failed check after consent from a
                // failed access request.
                handler.post {
                    callback.onResult(
                        AgeSignalsResultData(
                            success = false,
                            errorCode = errorCode,
                            accessStatus = ageSignalsStatus
                        )
                    )
                }
            }

            checkTask.addOnSuccessListener { checkResult ->
                // 5. Handle the result of checkAgeSignals().
                val ageData = toResultData(checkResult).copy(accessStatus = ageSignalsStatus)

                handler.post {
                    callback.onResult(ageData)
                }

                if (ageData.userStatus != AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED) {
                    Log.d(TAG, "Do something else if the user is SUPERVISED, VERIFIED, etc.")
                }
            }
        }
    }

    // testing purposes only, does not require consent
    fun testAgeRange(
        context: Context,
        ageLower: Int?,
        ageUpper: Int?,
        userStatus: Int?,
        callback: AgeSignalsCallback
    ) {
        // Map the user-selected status back to the Play Age Signals fields so the round-trip
        // (AgeSignalsResult -> checkAgeSignals -> deriveUserStatus) returns the same status.
        val (ageRangeSource, significantChangeStatus) = statusToAgeRangeFields(userStatus)

        val fakeResult = AgeSignalsResult.builder()
            .setAgeRangeSource(ageRangeSource)
            .setSignificantChangeStatus(significantChangeStatus)
            .setAgeLower(ageLower)
            .setAgeUpper(ageUpper)
            .setInstallId("fake_install_id")
            .build()

        // The next result must be set before checkAgeSignals is called. No consent step runs.
        val fakeAgeSignalsManager = FakeAgeSignalsManager()
        fakeAgeSignalsManager.setNextAgeSignalsResult(fakeResult)

        // Posts to the main thread, as playAgeSignals does.
        val handler = Handler(context.mainLooper)
        fakeAgeSignalsManager
            .checkAgeSignals(AgeSignalsRequest.builder().build())
            .addOnSuccessListener { ageSignalsResult ->
                val ageData  = toResultData(ageSignalsResult)

                handler.post {
                    callback.onResult(ageData)
                }

                // Log the whole object
                Log.d("TestAgeRange","Lower Age: ${ageData.ageLower}, Upper Age: ${ageData.ageUpper}, " +
                    "User Status: ${ageData.userStatus}, Install ID: ${ageData.installID}")
            }
            .addOnFailureListener {
                // Neither errorCode nor accessStatus is set, so this failure carries no cause.
                val ageData = AgeSignalsResultData(
                    success = false
                )

                handler.post {
                    callback.onResult(ageData)
                }

                Log.d("TestAgeRange","Failure")
            }
    }
}
