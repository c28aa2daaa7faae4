/*
 * Tests the Play Integrity plugin as a Robolectric GodotApp loads it, judging it by the signals it
 * emits to connections made when each test starts. Tests that need a reply from Play swap
 * IntegrityManagerFactory for a static Mockito mock, which manager() opens and closeFactory
 * closes. The other tests run the real library. Each request or dialog call drains the main looper
 * so that task listeners have run before the recorded signals are compared, mostly in the trimmed
 * form that codes() gives.
 */
package xy.godot.plugin.playintegrity

import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.*
import com.google.android.play.core.integrity.IntegrityDialogRequest.IntegrityResponse.ExceptionDetails
import com.google.android.play.core.integrity.IntegrityDialogRequest.IntegrityResponse.TokenResponse
import com.syvora.game.GodotApp
import org.godotengine.godot.Godot
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.argThat
import org.mockito.MockedStatic
import org.mockito.Mockito.*
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayIntegrityPluginTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with its own activity, plugin
     * and empty signal list.
     */
    private val activity = Robolectric.buildActivity(GodotApp::class.java).setup().get()
    private val signals = mutableListOf<List<Any?>>()
    private val plugin = listen(activity.godot.getPlugin("GodotPlayIntegrity") as PlayIntegrityPlugin)
    /**
     * Kept so that closeFactory can close it. A static mock stays registered on its thread until
     * it is closed, and registering a second one for the same class on that thread fails.
     */
    private var factory: MockedStatic<IntegrityManagerFactory>? = null

    private fun listen(plugin: PlayIntegrityPlugin) = plugin.apply {
        pluginSignals.forEach { signal -> connect(signal.name) { args -> signals += listOf(signal.name, *args) } }
    }

    /** The signals without the messages that follow a code. */
    private fun codes() = signals.map { it.take(2) + it.drop(3) }

    private fun request(plugin: PlayIntegrityPlugin = this.plugin, cloudProjectNumber: Long = 0) {
        plugin.requestIntegrityToken("nonce", cloudProjectNumber)
        // Robolectric keeps the main looper paused. Idling it runs the posted task listeners, so
        // their signals are recorded before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun showDialog(typeCode: Int = 1) {
        plugin.showIntegrityDialog(typeCode)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Replaces the real library by a manager whose token request ends in [token] and whose dialog closes with 2. */
    private fun manager(token: Task<IntegrityTokenResponse>): IntegrityManager {
        val manager = mock(IntegrityManager::class.java)
        `when`(manager.requestIntegrityToken(any())).thenReturn(token)
        `when`(manager.showDialog(any())).thenReturn(Tasks.forResult(2))
        // Any context gets the mocked manager, so the real Play library is never reached while
        // this static mock is open.
        factory = mockStatic(IntegrityManagerFactory::class.java)
        factory!!.`when`<IntegrityManager> { IntegrityManagerFactory.create(any()) }.thenReturn(manager)
        return manager
    }

    private fun failure(remediable: Boolean) = Tasks.forException<IntegrityTokenResponse>(
        mock(IntegrityServiceException::class.java).also {
            `when`(it.errorCode).thenReturn(-12)
            `when`(it.isRemediable).thenReturn(remediable)
        })

    @After
    fun closeFactory() {
        // This is null when the test never called manager(). Closing the mock restores the real
        // IntegrityManagerFactory for the next test.
        factory?.close()
    }

    @Test
    fun startingGodotAppLoadsThePluginWithItsSignals() {
        assertEquals(
            setOf("integrity_token_received", "integrity_token_failed", "integrity_dialog_closed", "integrity_dialog_failed"),
            plugin.pluginSignals.map { it.name }.toSet())
    }

    @Test
    fun versionCodeIsTheManifests() {
        assertEquals(7L, plugin.getVersionCode())
    }

    @Test
    fun tokenRequestWithoutPlayStoreFailsNotRemediable() {
        // No factory mock is opened, so the real library runs under Robolectric, and the test
        // expects code -2 with no remediation.
        request()
        assertEquals(listOf(listOf("integrity_token_failed", -2, false)), codes())
    }

    @Test
    fun dialogWithNothingKeptFails() {
        // No token request came first, so nothing is kept to back a dialog, and the test expects
        // code 1.
        showDialog()
        assertEquals(listOf(listOf("integrity_dialog_failed", 1)), codes())
    }

    @Test
    fun receivedTokenBacksExactlyOneDialog() {
        val response = mock(IntegrityTokenResponse::class.java)
        `when`(response.token()).thenReturn("token")
        val manager = manager(Tasks.forResult(response))
        request()
        showDialog(3)
        showDialog(3)
        // verify checks for exactly one call by default. So the second showDialog(3) never reached
        // the manager, because the first one used up the kept token response.
        verify(manager).showDialog(argThat { it.integrityResponse() is TokenResponse && it.typeCode() == 3 })
        assertEquals(
            listOf(listOf("integrity_token_received", "token"), listOf("integrity_dialog_closed", 2), listOf("integrity_dialog_failed", 1)),
            codes())
    }

    @Test
    fun onlyARemediableFailureIsKeptForADialog() {
        val manager = manager(failure(true))
        request()
        showDialog()
        verify(manager).showDialog(argThat { it.integrityResponse() is ExceptionDetails })
        val notRemediable = failure(false)
        // The same mock is re-stubbed instead of calling manager() again, which would open a
        // second static mock on this thread.
        `when`(manager.requestIntegrityToken(any())).thenReturn(notRemediable)
        request()
        showDialog()
        assertEquals(
            listOf(listOf("integrity_token_failed", -12, true), listOf("integrity_dialog_closed", 2),
                listOf("integrity_token_failed", -12, false), listOf("integrity_dialog_failed", 1)),
            codes())
    }

    @Test
    fun otherFailureReportsCodeOneAndItsClassName() {
        manager(Tasks.forException(IllegalStateException()))
        request()
        // single() is used here rather than codes(), so the third entry, the message, is checked
        // too. For an exception built without a message, the test expects its class name.
        assertEquals(listOf("integrity_token_failed", 1, "java.lang.IllegalStateException", false), signals.single())
    }

    @Test
    fun cloudProjectNumberZeroIsNotSet() {
        val manager = manager(failure(false))
        request()
        request(cloudProjectNumber = 42)
        val requests = ArgumentCaptor.forClass(IntegrityTokenRequest::class.java)
        verify(manager, times(2)).requestIntegrityToken(requests.capture())
        // A project number of 0 leaves the request's value unset, which reads back as null, while
        // 42 reads back as 42L.
        assertEquals(listOf(null, 42L), requests.allValues.map { it.cloudProjectNumber() })
    }

    @Test
    fun requestWithoutActivityThrowsAndDropsWhatWasKept() {
        manager(failure(true))
        val godot = mock(Godot::class.java)
        // thenReturn answers successive calls in order and then repeats its last value. The first
        // request gets the activity, the second sees null and throws, and the dialog call sees the
        // activity again. This sequence assumes each request looks up the activity once.
        `when`(godot.activity).thenReturn(activity, null, activity)
        // This plugin is built directly on the mocked Godot rather than loaded from the manifest,
        // and listen records its signals into the same list.
        val plugin = listen(PlayIntegrityPlugin(godot))
        request(plugin)
        assertThrows(IllegalStateException::class.java) { plugin.requestIntegrityToken("nonce", 0) }
        plugin.showIntegrityDialog(1)
        // The remediable failure kept by the first request was dropped by the request that threw,
        // so the dialog has nothing to show and fails with 1.
        assertEquals(listOf("integrity_dialog_failed", 1), codes().last())
    }
}
