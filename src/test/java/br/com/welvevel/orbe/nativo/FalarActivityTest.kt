/*
 * Tests FalarActivity's failure paths: each ends with a toast and the activity finishing, without
 * starting BloqueioService.
 */
package br.com.welvevel.orbe.nativo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FalarActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun semReconhecedorOuMicrofoneMandaUsarConclui() {
        // reconhecedor() has not run yet, so no recognizer is registered.
        val a = Robolectric.buildActivity(FalarActivity::class.java).create().get()
        assertEquals("Voz indisponível: use Concluí e digite as repetições.", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        reconhecedor()
        // A recognizer is present now, but the mic is denied.
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO)
        Robolectric.buildActivity(FalarActivity::class.java).create()
        // The count covers the toasts from both activities.
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun erroDoReconhecedorAvisaQueNaoOuviu() {
        reconhecedor()
        val a = Robolectric.buildActivity(FalarActivity::class.java).create().get()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(7)
        assertEquals("Não ouvi nada. Tente de novo.", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        assertNull(shadowOf(app).nextStartedService)
    }
}
