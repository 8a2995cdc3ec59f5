/*
 * Opened by the notification's Falar action, it shows over the lock screen, runs one speech
 * recognition pass in pt-BR and hands the first result to BloqueioService as an ACAO_VOZ intent.
 * Successful results, recognizer errors and a missing microphone or permission all go through
 * entregar, which ends in finish.
 */
package br.com.welvevel.orbe.nativo

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.Toast

/**
 * Ponte para o microfone: a notificação abre esta Activity, que ouve via
 * SpeechRecognizer nativo, entrega o RESULTADO ao serviço e fecha. Vira série
 * direto se o texto tiver repetições; senão vai para o Sistema.
 */
class FalarActivity : Activity() {

    /**
     * Kept only so onDestroy can release it. It stays null when the unavailable path returns
     * early.
     */
    private var sr: SpeechRecognizer? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // funciona com a tela bloqueada
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        // The permission is only checked, never requested. Without it the activity shows the
        // fallback toast and closes.
        if (!SpeechRecognizer.isRecognitionAvailable(this) ||
            checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            entregar(null, "Voz indisponível: use Concluí e digite as repetições.")
            return
        }
        sr = SpeechRecognizer.createSpeechRecognizer(this).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onResults(r: Bundle?) {
                    // The first entry is the top hypothesis. A missing bundle or list gives null,
                    // and entregar then just closes.
                    val texto = r?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()
                    entregar(texto, null)
                }
                // Every error code leads to the same message.
                override fun onError(error: Int) =
                    entregar(null, "Não ouvi nada. Tente de novo.")
                override fun onReadyForSpeech(params: Bundle?) =
                    Toast.makeText(this@FalarActivity, "Fale agora…", Toast.LENGTH_SHORT).show()
                override fun onBeginningOfSpeech() {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onRmsChanged(rmsdB: Float) {}
            })
            startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR"))
        }
    }

    /**
     * Null or blank text sends nothing. When Parser finds reps, the service records a series
     * directly. Otherwise the raw text goes to the service's falar. "carga" is added only when
     * parsed, so the service's hasExtra check can tell a missing load from 0.0.
     */
    private fun entregar(texto: String?, aviso: String?) {
        aviso?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        if (!texto.isNullOrBlank()) {
            val c = Parser.interpretar(texto)
            startService(Intent(this, BloqueioService::class.java)
                .setAction(BloqueioService.ACAO_VOZ).let { i ->
                    if (c.reps != null) {
                        i.putExtra(BloqueioService.CHAVE_REPS, c.reps)
                        c.carga?.let { carga -> i.putExtra("carga", carga) }
                    } else i.putExtra("texto", texto)
                    i
                })
        }
        finish()
    }

    /**
     * Releases the recognizer, when one was created, when the activity closes.
     */
    override fun onDestroy() { sr?.destroy(); super.onDestroy() }
}
