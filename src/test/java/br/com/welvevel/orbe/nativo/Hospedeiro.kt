package br.com.welvevel.orbe.nativo

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.core.app.RemoteInput
import app.tauri.plugin.Plugin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The app's activity as Tauri runs it: it hands the results it gets to the plugin on it. */
class Hospedeiro : Activity() {
    lateinit var plugin: Plugin
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        plugin.onActivityResult(requestCode, resultCode, data)
    override fun onRequestPermissionsResult(requestCode: Int, p: Array<String>, r: IntArray) =
        plugin.onRequestPermissionsResult(requestCode)
}

/** What the lock screen shows of a notification view. */
data class Tela(val titulo: String, val sub: String, val rotulo: String, val resp: String?, val regressivo: Boolean)

fun notificacao(): Notification? {
    val app = RuntimeEnvironment.getApplication()
    return shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(BloqueioService.ID)
}

fun tela(rv: RemoteViews): Tela {
    val app = RuntimeEnvironment.getApplication()
    val v = rv.apply(app, FrameLayout(app))
    fun t(id: Int) = v.findViewById<TextView>(id)
    return Tela(t(R.id.titulo).text.toString(), t(R.id.sub).text.toString(), t(R.id.rotulo).text.toString(),
        t(R.id.resp).takeIf { it.visibility == View.VISIBLE }?.text?.toString(),
        v.findViewById<Chronometer>(R.id.cron).isCountDown)
}

/** Waits until the worker has posted a notification other than [anterior]. */
fun esperarOutra(anterior: Notification?): Notification? {
    val fim = System.currentTimeMillis() + 15000
    while (notificacao() === anterior && System.currentTimeMillis() < fim) Thread.sleep(20)
    return notificacao()
}

/** The phone's recognizers: a RecognitionService, a RECOGNIZE_SPEECH activity, and the mic granted. */
fun reconhecedor() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
        ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "voz"; name = "Servico" } })
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent("android.speech.action.RECOGNIZE_SPEECH"),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "voz"; name = "Tela" } })
}

/** The intent behind action [n] of the posted notification, as a tap sends it. */
fun acao(n: Int): Intent = shadowOf(notificacao()!!.actions[n].actionIntent).savedIntent

/** The system sends action [n]'s PendingIntent with [texto] typed into its reply: the intent that reaches the service. */
fun digitar(n: Int, texto: String): Intent {
    val app = RuntimeEnvironment.getApplication()
    notificacao()!!.actions[n].actionIntent.send(app, 0, Intent().also {
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(BloqueioService.CHAVE_REPS).build()), it,
            Bundle().apply { putCharSequence(BloqueioService.CHAVE_REPS, texto) })
    })
    return shadowOf(app).nextStartedService
}

/** The user taps Falar and says [fala]: FalarActivity hears it and closes; the intent that reaches the service. */
fun falarNaTela(fala: String): Intent {
    val tela = Robolectric.buildActivity(FalarActivity::class.java, acao(3)).create()
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(fala)) })
    tela.destroy()
    return shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
}
