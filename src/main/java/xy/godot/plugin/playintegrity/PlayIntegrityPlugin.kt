/*
 * Wraps Play Integrity token requests and their remediation dialogs for Godot, reporting every
 * outcome through signals instead of return values. requestIntegrityToken clears old state and
 * starts an asynchronous request. Its callbacks keep either the token response or a remediable
 * exception, and they emit the token signals. showIntegrityDialog takes that stored result only
 * once and builds the dialog request from it, so a dialog call needs a completed request before
 * it. getVersionCode is a separate synchronous lookup of the app's version code.
 */
package xy.godot.plugin.playintegrity

import android.content.pm.PackageManager
import android.util.Log
import com.google.android.play.core.integrity.IntegrityDialogRequest
import com.google.android.play.core.integrity.IntegrityManager
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityServiceException
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot
import android.os.Build

/**
 * Thin layer over Play Integrity token requests and their remediation dialogs.
 *
 * Each bridge call returns nothing; the caller must wait for the matching result signal
 * emitted later.
 *
 * Signal contract:
 *  - `integrity_token_received(token: String)`
 *  - `integrity_token_failed(code: Int, message: String, remediable: Boolean)`
 *  - `integrity_dialog_closed(result: Int)`
 *  - `integrity_dialog_failed(code: Int, message: String)`
 */
class PlayIntegrityPlugin(godot: Godot) : GodotPlugin(godot) {

    private companion object {
        const val TAG = "GodotPlayIntegrity"

        /**
         * When the caller passes this value, the builder is left without a cloud project number.
         */
        const val CLOUD_PROJECT_NUMBER_UNSET = 0L
        /**
         * Used whenever a failure is not an IntegrityServiceException, because then no library
         * error code exists.
         */
        const val ERROR_CODE_UNEXPECTED_EXCEPTION = 1

        const val SIGNAL_TOKEN_RECEIVED = "integrity_token_received"
        const val SIGNAL_TOKEN_FAILED = "integrity_token_failed"
        const val SIGNAL_DIALOG_CLOSED = "integrity_dialog_closed"
        const val SIGNAL_DIALOG_FAILED = "integrity_dialog_failed"
    }

    override fun getPluginName(): String = TAG

    /**
     * The argument classes and their order must match the emitSignal calls below. Boxed
     * javaObjectType classes are used for the Int and Boolean arguments.
     */
    override fun getPluginSignals(): Set<SignalInfo> {
        return mutableSetOf(
            SignalInfo(SIGNAL_TOKEN_RECEIVED, String::class.java),
            SignalInfo(
                SIGNAL_TOKEN_FAILED,
                Int::class.javaObjectType,
                String::class.java,
                Boolean::class.javaObjectType
            ),
            SignalInfo(SIGNAL_DIALOG_CLOSED, Int::class.javaObjectType),
            SignalInfo(SIGNAL_DIALOG_FAILED, Int::class.javaObjectType, String::class.java)
        )
    }

    /**
     * The token callbacks fill these fields, and takeIntegrityResponse consumes them once for the
     * next dialog.
     */
    private var latestTokenResponse: IntegrityTokenResponse? = null
    private var latestRemediableException: IntegrityServiceException? = null

    @UsedByGodot
    fun requestIntegrityToken(nonce: String, cloudProjectNumber: Long) {
        // Drop any response or exception left over from an earlier request.
        clearRemediationState()
        // A missing activity throws here synchronously, before any state or signal changes beyond
        // the clear above.
        val appContext = getActivity()?.applicationContext
            ?: throw IllegalStateException("Godot host activity is null, cannot create IntegrityManager")
        val builder = IntegrityTokenRequest.builder().setNonce(nonce)
        // For example, 0 leaves the project number off the request, while 123456 is set on it.
        if (cloudProjectNumber != CLOUD_PROJECT_NUMBER_UNSET) {
            builder.setCloudProjectNumber(cloudProjectNumber)
        }

        Log.i(TAG, "Requesting integrity token, cloudProjectNumber=$cloudProjectNumber")

        // The call returns at once, and the result arrives later through onTokenReceived or
        // onTokenFailed.
        IntegrityManagerFactory.create(appContext)
            .requestIntegrityToken(builder.build())
            .addOnSuccessListener(::onTokenReceived)
            .addOnFailureListener { exception -> onTokenFailed(exception) }
    }

    @UsedByGodot
    fun showIntegrityDialog(dialogTypeCode: Int) {
        val activity = getActivity()
            ?: throw IllegalStateException("Godot host activity is null, cannot show integrity dialog")
        // This consumes the stored state. A second call without a new token request reaches the
        // failure branch.
        val integrityResponse = takeIntegrityResponse()

        // The dialog request must reference the token or exception from the latest request.
        if (integrityResponse == null) {
            // This is an IllegalStateException, so the failure signal carries
            // ERROR_CODE_UNEXPECTED_EXCEPTION (1).
            onDialogFailed(IllegalStateException("没有可用于修复对话框的 Integrity 响应"))
            return
        }

        val request = IntegrityDialogRequest.builder()
            .setActivity(activity)
            .setTypeCode(dialogTypeCode)
            .setIntegrityResponse(integrityResponse)
            .build()

        createManager()
            .showDialog(request)
            .addOnSuccessListener(::onDialogClosed)
            .addOnFailureListener(::onDialogFailed)
    }

    @UsedByGodot
    @Throws(PackageManager.NameNotFoundException::class)
    fun getVersionCode(): Long {
        val context = getActivity()?.applicationContext
            ?: throw IllegalStateException("Godot host activity is null, cannot read package info")
        // Flags of 0 ask only for the basic package info, which is enough to read the version
        // fields.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return packageInfo.let {
            // On API 28 and above, longVersionCode holds the full 64-bit code. Older releases only
            // offer the int versionCode, which is widened here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                it.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                it.versionCode.toLong()
            }
        }
    }

    private fun createManager(): IntegrityManager {
        val context = getActivity()?.applicationContext
            ?: throw IllegalStateException("Godot host activity is null, cannot create IntegrityManager")
        return IntegrityManagerFactory.create(context)
    }

    /**
     * The response is kept so that a later showIntegrityDialog can reference it.
     */
    private fun onTokenReceived(response: IntegrityTokenResponse) {
        latestTokenResponse = response
        val token = response.token()
        Log.i(TAG, "Integrity token received, length=${token.length}")
        emitSignal(SIGNAL_TOKEN_RECEIVED, token)
    }

    private fun onTokenFailed(exception: Exception) {
        val integrityException = exception as? IntegrityServiceException
        // Only a remediable IntegrityServiceException is kept. A non-remediable one or any other
        // exception sets the field to null.
        val remediable = integrityException?.isRemediable == true
        latestRemediableException = if (remediable) integrityException else null

        val errorCode = integrityException?.errorCode ?: ERROR_CODE_UNEXPECTED_EXCEPTION
        // If the exception has no message, its class name is used, for example
        // "java.lang.RuntimeException".
        val message = exception.message ?: exception.javaClass.name
        Log.w(TAG, "Integrity token request failed, code=$errorCode message=$message")
        emitSignal(SIGNAL_TOKEN_FAILED, errorCode, message, remediable)
    }

    /**
     * A stored token response wins over a stored exception. Taking either one clears both fields,
     * so each result can feed at most one dialog.
     */
    private fun takeIntegrityResponse(): IntegrityDialogRequest.IntegrityResponse? {
        val tokenResponse = latestTokenResponse
        if (tokenResponse != null) {
            clearRemediationState()
            return IntegrityDialogRequest.IntegrityResponse.TokenResponse(tokenResponse)
        }

        val exception = latestRemediableException
        if (exception != null) {
            clearRemediationState()
            return IntegrityDialogRequest.IntegrityResponse.ExceptionDetails(exception)
        }

        return null
    }

    /**
     * The response code from the dialog task is forwarded unchanged to Godot.
     */
    private fun onDialogClosed(responseCode: Int) {
        Log.i(TAG, "Integrity dialog closed, responseCode=$responseCode")
        emitSignal(SIGNAL_DIALOG_CLOSED, responseCode)
    }

    private fun onDialogFailed(exception: Exception) {
        val integrityException = exception as? IntegrityServiceException
        val errorCode = integrityException?.errorCode ?: ERROR_CODE_UNEXPECTED_EXCEPTION
        val message = exception.message ?: exception.javaClass.name
        Log.e(TAG, "Integrity dialog failed, code=$errorCode message=$message")
        emitSignal(SIGNAL_DIALOG_FAILED, errorCode, message)
    }

    /**
     * Called when a new token request starts and whenever takeIntegrityResponse hands out a
     * result.
     */
    private fun clearRemediationState() {
        latestTokenResponse = null
        latestRemediableException = null
    }
}
