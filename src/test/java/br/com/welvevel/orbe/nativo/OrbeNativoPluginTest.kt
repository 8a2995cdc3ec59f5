/*
 * Tests the plugin's ouvir, bloqueioIniciar and bloqueioParar commands on a Hospedeiro, which
 * passes activity and permission results on to the plugin. Each Invoke adds its outcome to
 * respostas, as "ok <json>" or the rejection text, so tests compare the list in order. The test
 * plays Android's part by feeding results through receiveResult or by calling
 * onRequestPermissionsResult directly.
 */
package br.com.welvevel.orbe.nativo

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import app.tauri.plugin.Invoke
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrbeNativoPluginTest {
    private val act = Robolectric.buildActivity(Hospedeiro::class.java).create().get()
    private val plugin = OrbeNativoPlugin(act).also { act.plugin = it }
    private val respostas = ArrayList<String>()
    private fun invoke(args: String = "{}") = Invoke(args) { ok, erro -> respostas.add(erro ?: "ok $ok") }

    private fun ouvir(codigo: Int, vararg resultados: String) {
        reconhecedor()
        plugin.ouvir(invoke())
        val pedido = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals("pt-BR" to "Fale com o Sistema", pedido.getStringExtra("android.speech.extra.LANGUAGE") to
            pedido.getStringExtra("android.speech.extra.PROMPT"))
        // The result reaches the plugin's callback through Hospedeiro.onActivityResult.
        shadowOf(act).receiveResult(pedido, codigo,
            Intent().putStringArrayListExtra("android.speech.extra.RESULTS", arrayListOf(*resultados)))
    }

    @Test fun ouvirDevolveOPrimeiroResultado() {
        // Two alternatives are given, and only the first is resolved.
        ouvir(Activity.RESULT_OK, "oito com quarenta", "oito com quarenta e")
        assertEquals(listOf("ok {\"texto\":\"oito com quarenta\"}"), respostas)
    }

    @Test fun ouvirRejeitaCanceladoEIndisponivel() {
        // This call comes before reconhecedor() has run, so it is rejected as "indisponível".
        plugin.ouvir(invoke())
        ouvir(Activity.RESULT_CANCELED, "nove")
        // A blank result is rejected like a cancel.
        ouvir(Activity.RESULT_OK, " ")
        assertEquals(listOf("indisponível", "cancelado", "cancelado"), respostas)
    }

    /** Tauri's bloqueioIniciar, with Android's prompt answered: [notif] grants notifications or refuses them. */
    private fun iniciar(args: String, notif: Boolean): Intent? {
        plugin.bloqueioIniciar(invoke(args))
        val pedido = shadowOf(act).lastRequestedPermission
        // Both permissions are asked for in one prompt, mic first.
        assertEquals(listOf(RECORD_AUDIO, POST_NOTIFICATIONS), pedido.requestedPermissions.toList())
        shadowOf(act).grantPermissions(RECORD_AUDIO)
        if (notif) shadowOf(act).grantPermissions(POST_NOTIFICATIONS)
        // The all-zero results array is dropped by Hospedeiro. The plugin can only see what was
        // actually granted on the shadow, so notif alone decides the outcome.
        act.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, IntArray(2))
        // Null when the plugin started no service.
        return shadowOf(act.application).nextStartedService
    }

    @Test fun bloqueioIniciarPedePermissoesEIniciaOServico() {
        val args = """{"url":"http://127.0.0.1:1","token":"t","exercicios":[],"indice":0}"""
        val servico = iniciar(args, notif = true)!!
        assertEquals(listOf("ok {}"), respostas)
        assertEquals(BloqueioService::class.java.name to "orbe.INICIAR", servico.component!!.className to servico.action)
        // The raw args are passed on unchanged as the service's payload.
        assertEquals(args, servico.getStringExtra("payload"))
    }

    @Test fun bloqueioIniciarSemNotificacoesRejeita() {
        assertEquals(null, iniciar("{}", notif = false))
        assertEquals(listOf("Permita as notificações do Orbe para usar a tela de bloqueio."), respostas)
    }

    @Test fun bloqueioPararParaOServico() {
        plugin.bloqueioParar(invoke())
        // Stopping asks for no permission: it only sends PARAR to the service and resolves.
        assertEquals("orbe.PARAR", shadowOf(act.application).nextStartedService.action)
        assertEquals(listOf("ok {}"), respostas)
    }
}
