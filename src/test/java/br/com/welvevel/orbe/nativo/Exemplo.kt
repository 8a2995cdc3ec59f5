package br.com.welvevel.orbe.nativo

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import app.tauri.plugin.Invoke
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/**
 * The start: does the host's part for the steps in the file named by -Dpassos. Tauri creates the
 * plugin on its activity and calls its commands; the phone's user taps the notification's actions,
 * types and speaks. Run with the README's command; it is not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class Exemplo {
    private val act = Robolectric.buildActivity(Hospedeiro::class.java).create().get()
    private val plugin = OrbeNativoPlugin(act).also { act.plugin = it }
    private var servico: ServiceController<BloqueioService>? = null
    private var negar = emptySet<String>()
    private var respondido: Any? = null

    private fun chamada(args: String = "{}") =
        Invoke(args) { ok, erro -> println(if (erro == null) "  resolveu $ok" else "  rejeitou: $erro") }

    /** Android hands what the app started to the service, and destroys it once it stopped itself. */
    private fun entregar(i: Intent?) {
        if (i != null) servico = (servico?.withIntent(i) ?: Robolectric.buildService(BloqueioService::class.java, i).create()).startCommand(0, 1)
    }

    private fun destruirSeParou() = servico?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); servico = null }

    /** The user answers Android's permission prompt: yes, unless told to refuse that alias. */
    private fun responderPrompt() {
        val p = shadowOf(act).lastRequestedPermission?.takeIf { it !== respondido } ?: return
        respondido = p
        val dar = p.requestedPermissions.filter { !(it.endsWith("POST_NOTIFICATIONS") && "notif" in negar) }
        shadowOf(act).grantPermissions(*dar.toTypedArray())
        act.onRequestPermissionsResult(p.requestCode, p.requestedPermissions,
            IntArray(p.requestedPermissions.size) { if (p.requestedPermissions[it] in dar) 0 else PackageManager.PERMISSION_DENIED })
    }

    private fun mostrar(n: Notification?) = when {
        n == null -> "  sem notificação"
        n.contentView != null -> "  tela: ${tela(n.contentView)}"
        else -> "  tela: ${n.extras.getString(Notification.EXTRA_TITLE)} · ${n.extras.getString(Notification.EXTRA_TEXT)}"
    }

    @Test fun executar() {
        reconhecedor()
        for (linha in File(System.getProperty("passos")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $linha")
            val texto = linha.substringAfter(' ', "")
            val antes = notificacao()
            val toasts = ShadowToast.shownToastCount()
            when (linha.substringBefore(' ')) {
                "negar" -> negar = negar + texto
                "iniciar" -> { plugin.bloqueioIniciar(chamada(texto)); responderPrompt(); entregar(shadowOf(act.application).nextStartedService) }
                "menos" -> entregar(acao(0))
                "mais" -> entregar(acao(1))
                "concluir" -> { entregar(digitar(2, texto)); esperarOutra(antes) }
                "falar" -> { entregar(falarNaTela(texto)); esperarOutra(antes) }
                "ouvir" -> {
                    plugin.ouvir(chamada())
                    val pedido = shadowOf(act).nextStartedActivityForResult.intent
                    if (texto.isEmpty()) shadowOf(act).receiveResult(pedido, Activity.RESULT_CANCELED, null)
                    else shadowOf(act).receiveResult(pedido, Activity.RESULT_OK,
                        Intent().putStringArrayListExtra("android.speech.extra.RESULTS", arrayListOf(texto)))
                }
                "parar" -> { plugin.bloqueioParar(chamada()); entregar(shadowOf(act.application).nextStartedService) }
                else -> println("  passo desconhecido")
            }
            destruirSeParou()
            println(mostrar(notificacao()))
            if (ShadowToast.shownToastCount() > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }
}
