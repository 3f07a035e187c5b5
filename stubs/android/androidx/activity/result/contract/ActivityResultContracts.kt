// Stand-in for androidx.activity.result.contract (Google's Maven repository can't be reached
// here): the contracts that the app launches.
package androidx.activity.result.contract

abstract class ActivityResultContract<I, O>

object ActivityResultContracts {
    /** Asks for several runtime permissions at once; the result maps each to whether it was granted. */
    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>()
}
