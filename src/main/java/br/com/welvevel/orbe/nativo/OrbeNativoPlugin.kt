/*
 * Exposes two features to the app's JavaScript through a Tauri plugin: speech capture and starting
 * or stopping BloqueioService. ouvir launches the system speech recognizer, and its result comes
 * back through aoOuvir, which resolves with the first transcript. bloqueioIniciar requests any
 * missing permissions and continues in aoPermitir; otherwise it calls iniciar directly. iniciar
 * passes the command's raw arguments to the service. bloqueioParar sends the stop action.
 */
package br.com.welvevel.orbe.nativo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.speech.RecognizerIntent
import androidx.activity.result.ActivityResult
import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.Permission
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

// Reconhecimento de voz nativo: delega ao reconhecedor do sistema (RecognizerIntent)
// e devolve o primeiro resultado ao JS.
@TauriPlugin(
    permissions = [
        Permission(alias = "mic", strings = [Manifest.permission.RECORD_AUDIO]),
        Permission(alias = "notif", strings = [Manifest.permission.POST_NOTIFICATIONS])
    ]
)
class OrbeNativoPlugin(private val act: Activity) : Plugin(act) {
    @Command
    fun ouvir(invoke: Invoke) {
        // The prompt is shown in the system dialog.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Fale com o Sistema")
        // Rejects with "indisponível" when no installed activity can handle the speech intent, so
        // nothing is launched.
        if (intent.resolveActivity(act.packageManager) == null) { invoke.reject("indisponível"); return }
        // "aoOuvir" must match the @ActivityCallback method's name below.
        startActivityForResult(invoke, intent, "aoOuvir")
    }

    @ActivityCallback
    fun aoOuvir(invoke: Invoke, r: ActivityResult) {
        // A missing data intent, a missing results list or an empty list all give null here, which
        // then leads to rejection with "cancelado".
        val texto = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (r.resultCode == Activity.RESULT_OK && !texto.isNullOrBlank())
            invoke.resolve(JSObject().put("texto", texto))
        else invoke.reject("cancelado")
    }

    // Inicia o serviço de bloqueio. Pede mic + notificação se faltarem;
    // se já concedidas, liga direto.
    @Command
    fun bloqueioIniciar(invoke: Invoke) {
        val falta = ArrayList<String>()
        if (!tem(Manifest.permission.RECORD_AUDIO)) falta.add("mic")
        // Notification permission is only requested from API 33, so older versions need just the
        // microphone.
        if (Build.VERSION.SDK_INT >= 33 && !tem(Manifest.permission.POST_NOTIFICATIONS)) falta.add("notif")
        if (falta.isEmpty()) { iniciar(invoke); return }
        // The aliases match those declared in @TauriPlugin, and "aoPermitir" names the
        // @PermissionCallback method.
        requestPermissionForAliases(falta.toTypedArray(), invoke, "aoPermitir")
    }

    @PermissionCallback
    fun aoPermitir(invoke: Invoke) {
        // Only the notification grant is rechecked after the dialog; the microphone result is not
        // examined before iniciar runs.
        if (Build.VERSION.SDK_INT >= 33 && !tem(Manifest.permission.POST_NOTIFICATIONS)) {
            invoke.reject("Permita as notificações do Orbe para usar a tela de bloqueio."); return
        }
        iniciar(invoke)
    }

    private fun tem(p: String): Boolean =
        act.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    private fun iniciar(invoke: Invoke) {
        // The command's raw JSON arguments are forwarded unchanged as the "payload" extra.
        act.startForegroundService(
            Intent(act, BloqueioService::class.java)
                .setAction(BloqueioService.ACAO_INICIAR)
                .putExtra("payload", invoke.getRawArgs())
        )
        // The promise resolves once the start is requested, not once the service is running.
        invoke.resolve()
    }

    @Command
    fun bloqueioParar(invoke: Invoke) {
        // Stopping is sent as the ACAO_PARAR action through startService, and the call resolves
        // right away.
        act.startService(Intent(act, BloqueioService::class.java).setAction(BloqueioService.ACAO_PARAR))
        invoke.resolve()
    }
}
