package com.example.agesignals

/**
 * Receives the one result of playAgeSignals or testAgeRange, on the main thread. The game hands
 * in its own implementation.
 */
interface AgeSignalsCallback {
    fun onResult(result: AgeSignalsResultData)
}
