/*
 * Runs a workout as an ongoing, publicly visible notification on the lock screen, keeping the
 * exercise list, the current index and the timers in memory. iniciar parses the JSON payload,
 * starts the foreground service and takes a partial wake lock. Later taps on the notification come
 * back through onStartCommand as actions that change the load, record a series or send spoken
 * text. Recording and speaking call the server on one background thread through http, then change
 * state under the service lock and redraw with atualizar and montar. When the index passes the
 * last exercise, concluir leaves a final summary and stops the service.
 */
package br.com.welvevel.orbe.nativo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Treino na TELA DE BLOQUEIO. Foreground service com visibilidade PÚBLICA
 * (aparece no lockscreen sem desbloquear). Ações que rodam o app: serviço.
 * Ação que abre microfone: Activity.
 */
class BloqueioService : Service() {

    /**
     * The action strings are matched in onStartCommand. CHAVE_REPS is both the RemoteInput key for
     * the typed reply and the int extra that FalarActivity sends.
     */
    companion object {
        const val CANAL = "orbe_treino"
        const val ID = 4207
        const val ACAO_INICIAR = "orbe.INICIAR"
        const val ACAO_CONCLUI = "orbe.CONCLUI"
        const val ACAO_MENOS = "orbe.MENOS"
        const val ACAO_MAIS = "orbe.MAIS"
        const val ACAO_VOZ = "orbe.VOZ"
        const val ACAO_PARAR = "orbe.PARAR"
        const val CHAVE_REPS = "reps"
    }

    // estado do treino em memória
    private class Ex(
        val id: Long, val nome: String, var carga: Double,
        val series: Int, var feitas: Int, val descanso: Int,
    )

    /**
     * With a single thread, network calls run one at a time in the order they were queued, so two
     * quick Concluí replies are saved in sequence.
     */
    private val io = Executors.newSingleThreadExecutor()
    private var url = ""
    private var token = ""
    private var lista: List<Ex> = emptyList()
    private var idx = 0
    private var serieInicio = 0L   // elapsedRealtime do início da série atual
    private var descansoFim = 0L   // elapsedRealtime; 0 = sem cronômetro de descanso
    private var resposta = ""      // última resposta mostrada no chip
    /**
     * Held from iniciar until onDestroy or the three-hour timeout, whichever comes first.
     */
    private var wake: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * INICIAR has to arrive first. Before it, lista is empty, so ajustar and registrar find no
     * exercise and return. A null or unknown action does nothing. START_NOT_STICKY means the
     * system does not recreate the service after killing it, and the in-memory state is not
     * restored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACAO_INICIAR -> iniciar(intent.getStringExtra("payload") ?: "{}")
            ACAO_CONCLUI -> {
                val texto = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence(CHAVE_REPS)?.toString().orEmpty()
                // The typed reply is read under CHAVE_REPS and becomes an empty string when there
                // are no results. Parser decides whether it holds a rep count.
                val c = Parser.interpretar(texto)
                if (c.reps != null) registrar(c.reps, c.carga)
                else atualizar("Não entendi as repetições. Digite só o número.")
            }
            ACAO_MENOS -> ajustar(-2.5)
            ACAO_MAIS -> ajustar(2.5)
            ACAO_VOZ -> {
                // The default of -1, like 0, sends the intent to falar, which uses the "texto"
                // extra instead.
                val reps = intent.getIntExtra(CHAVE_REPS, -1)
                if (reps > 0) registrar(reps, if (intent.hasExtra("carga"))
                    intent.getDoubleExtra("carga", 0.0) else null)
                else falar(intent.getStringExtra("texto").orEmpty())
            }
            ACAO_PARAR -> encerrar()
        }
        return START_NOT_STICKY
    }

    private fun iniciar(payload: String) {
        // A malformed payload, or a missing url, token or exercicios, throws a JSONException.
        // Missing optional fields default to an empty name, load 0.0, 1 series, 0 done and 90 s of
        // rest.
        val o = JSONObject(payload)
        url = o.getString("url").trimEnd('/')
        token = o.getString("token")
        val arr = o.getJSONArray("exercicios")
        lista = (0 until arr.length()).map { i ->
            val e = arr.getJSONObject(i)
            Ex(e.getLong("id"), e.optString("nome"), e.optDouble("carga", 0.0),
                e.optInt("series", 1), e.optInt("feitas", 0), e.optInt("descanso_s", 90))
        }
        // Clamps the start index into the list. For example, with 3 exercises and indice 7 it
        // becomes 2. An empty list gives 0, getOrNull then returns null, and the notification
        // shows only "Orbe".
        idx = o.optInt("indice", 0).coerceIn(0, (lista.size - 1).coerceAtLeast(0))
        serieInicio = SystemClock.elapsedRealtime()
        descansoFim = 0
        resposta = ""
        criarCanal()
        val nt = montar()
        // On API 34 and later, the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(ID, nt, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(ID, nt)
        // CPU acordado sem precisar ligar a tela
        val pm = getSystemService(PowerManager::class.java)
        // A repeated start releases the lock it held before taking a new one.
        wake?.takeIf { it.isHeld }?.release()
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "orbe:treino")
        // 3 × 60 × 60 × 1000 = 10,800,000 ms. After that the lock releases itself.
        wake?.acquire(3 * 60 * 60 * 1000L)
    }

    @Synchronized
    private fun ajustar(delta: Double) {
        val ex = lista.getOrNull(idx) ?: return
        // The load never goes below zero. For example, 1.0 − 2.5 becomes 0.0. Passing null keeps
        // the chip text as it is.
        ex.carga = (ex.carga + delta).coerceAtLeast(0.0)
        atualizar(null)
    }

    // Registra uma série no servidor em background; só avança localmente
    // se salvou, senão avisa no chip.
    @Synchronized
    private fun registrar(reps: Int, cargaFalada: Double?) {
        val ex = lista.getOrNull(idx) ?: return
        // A load given with the reps replaces the stored load before the upload, so it stays
        // changed even if saving fails.
        if (cargaFalada != null) ex.carga = cargaFalada
        // The load is captured now, so an ajustar call made while the request runs changes neither
        // what is sent nor the success message.
        val carga = ex.carga
        io.execute {
            val erro = try {
                val (code, _) = http("POST", "/v1/serie", JSONObject()
                    .put("exercicio_id", ex.id).put("carga", carga).put("reps", reps))
                if (code in 200..299) null else "Falha ao salvar a série (HTTP $code)."
            } catch (e: Exception) { "Sem conexão: série não salva." }
            // Here `this` is the service, the same monitor that @Synchronized uses. State changes
            // from the worker therefore never overlap ajustar or atualizar. The outer lock was
            // already released once the task was queued.
            synchronized(this) {
                if (erro != null) { atualizar(erro); return@synchronized }
                ex.feitas++
                if (ex.feitas >= ex.series) {
                    // Only the exercise still on screen advances, so a repeated last series does
                    // not skip the next one.
                    if (lista.getOrNull(idx) === ex) idx++
                    descansoFim = 0
                    serieInicio = SystemClock.elapsedRealtime()
                } else {
                    // Example: with descanso 90, the rest ends at now + 90,000 ms.
                    descansoFim = SystemClock.elapsedRealtime() + ex.descanso * 1000L
                    // The next series starts when the rest ends.
                    serieInicio = descansoFim
                }
                // Once idx equals lista.size, no exercise is left and the workout ends.
                if (idx >= lista.size) concluir()
                else atualizar("Série salva: $reps × ${fmt(carga)} kg.")
            }
        }
    }

    // Transcrição falada vai ao servidor e a resposta aparece no chip.
    private fun falar(texto: String) {
        // Blank text is dropped without touching the network.
        if (texto.isBlank()) return
        io.execute {
            val resultado = try {
                val (code, body) = http("POST", "/v1/sistema/falar",
                    JSONObject().put("texto", texto))
                // Without a "resposta" key, the chip shows "Ok.".
                if (code in 200..299) JSONObject(body).optString("resposta", "Ok.")
                else "Falha ao falar com o Sistema (HTTP $code)."
            } catch (e: Exception) { "Sem conexão com o Sistema." }
            // atualizar takes the service lock itself, so this call from the worker thread is
            // serialized with the other state changes.
            atualizar(resultado)
        }
    }

    /**
     * DETACH keeps the current notification after foreground ends. notify with the same ID then
     * replaces it with a non-ongoing, auto-cancelling summary that remains after stopSelf.
     */
    private fun concluir() {
        val nm = getSystemService(NotificationManager::class.java)
        stopForeground(STOP_FOREGROUND_DETACH)
        nm.notify(ID, NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(android.R.drawable.ic_menu_agenda)
            .setContentTitle("Dungeon concluída")
            .setContentText("Todas as séries registradas. Bom trabalho.")
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true).build())
        stopSelf()
    }

    private fun encerrar() {
        // REMOVE takes the notification away together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // shutdownNow interrupts a request in progress and discards queued tasks that have not
        // started.
        io.shutdownNow()
        wake?.takeIf { it.isHeld }?.release()
        super.onDestroy()
    }

    // ── rede (uma conexão por chamada) ──────────────────────────────────
    private fun http(m: String, path: String, body: JSONObject): Pair<Int, String> {
        // The base url had its trailing slashes trimmed in iniciar, and every path starts with
        // "/".
        val conn = URL(url + path).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = m
            conn.connectTimeout = 10000
            conn.readTimeout = 30000
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json")
            // Kotlin's toByteArray encodes the JSON as UTF-8.
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            // For non-2xx codes the body comes from errorStream, which can be null and then yields
            // an empty string.
            val s = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.readText().orEmpty()
            // A non-2xx status does not throw, so callers check the code range. Connection and I/O
            // failures do throw, to the callers' catch blocks.
            code to s
        } finally { conn.disconnect() }
    }

    // ── notificação ──────────────────────────────────────────────────────
    /**
     * Redraws the notification; a non-null msg becomes the chip's text, null keeps the chip.
     */
    @Synchronized
    private fun atualizar(msg: String?) {
        if (msg != null) resposta = msg
        // Reusing ID replaces the notification in place. setOnlyAlertOnce in montar keeps these
        // redraws from alerting again.
        getSystemService(NotificationManager::class.java).notify(ID, montar())
    }

    private fun criarCanal() {
        val nm = getSystemService(NotificationManager::class.java)
        // Runs on every iniciar. A repeated call with the same CANAL ID does not create a second
        // channel.
        nm.createNotificationChannel(NotificationChannel(
            CANAL, "Treino na tela de bloqueio", NotificationManager.IMPORTANCE_DEFAULT)
            .apply {
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setSound(null, null)
                enableVibration(false)
            })
    }

    private fun pi(acao: String, cod: Int, mutavel: Boolean = false): PendingIntent {
        val intent = Intent(this, BloqueioService::class.java).setAction(acao)
        // Each action uses its own request code, 1 to 4, so their PendingIntents stay distinct.
        // Concluí must be mutable so RemoteInput can add the typed reply; before API 31 that is
        // the default, and FLAG_MUTABLE does not exist yet.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (!mutavel) PendingIntent.FLAG_IMMUTABLE
            else if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
        return PendingIntent.getService(this, cod, intent, flags)
    }

    private fun montar(): Notification {
        val ex = lista.getOrNull(idx)
        // Compared with the clock only at the moment the notification is built.
        val descansando = descansoFim > SystemClock.elapsedRealtime()
        val titulo = ex?.nome ?: "Orbe"
        val sub = if (ex == null) "" else {
            // Example: with series 3, feitas 1 and not resting, this shows "Série 2 de 3". After
            // the third series is saved, feitas 3 is capped, so the count never exceeds series.
            val n = (ex.feitas + if (descansando) 0 else 1).coerceAtMost(ex.series)
            (if (descansando) "Descanso" else "Série $n de ${ex.series}") +
                " · ${fmt(ex.carga)} kg"
        }
        // input inline: a resposta volta por onStartCommand, sem abrir o app
        val remote = RemoteInput.Builder(CHAVE_REPS)
            .setLabel("Repetições (ex.: 9 ou 8 com 42,5)").build()
        // Request code 3, and mutable, so the system can attach the RemoteInput reply.
        val acConcluir = NotificationCompat.Action.Builder(
            android.R.drawable.ic_menu_edit, "Concluí", pi(ACAO_CONCLUI, 3, true)
        ).addRemoteInput(remote)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_NONE).build()
        // microfone precisa de Activity
        val piVoz = PendingIntent.getActivity(this, 4,
            Intent(this, FalarActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The collapsed and expanded custom layouts share the same text, while title and text are
        // also set as plain fields. The action request codes are 1 to 4.
        return NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(android.R.drawable.ic_menu_agenda)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(montarRv(titulo, sub, descansando, R.layout.notif_pequena))
            .setCustomBigContentView(montarRv(titulo, sub, descansando, R.layout.notif_grande))
            .setContentTitle(titulo).setContentText(sub)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)   // a regra do lockscreen
            .setOngoing(true).setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_WORKOUT)
            .setColor(0xFF0B0E14.toInt())
            .addAction(android.R.drawable.ic_media_rew, "\u22122,5", pi(ACAO_MENOS, 1))
            .addAction(android.R.drawable.ic_media_ff, "+2,5", pi(ACAO_MAIS, 2))
            .addAction(acConcluir)
            .addAction(android.R.drawable.ic_btn_speak_now, "Falar", piVoz)
            .build()
    }

    /**
     * Builds one custom layout. The row label shows the 1-based exercise position, for example "EM
     * SÉRIE · 2/5".
     */
    private fun montarRv(
        titulo: String, sub: String, descansando: Boolean, layout: Int,
    ) = RemoteViews(packageName, layout).apply {
        setTextViewText(R.id.titulo, titulo)
        setTextViewText(R.id.sub, sub)
        setTextViewText(R.id.rotulo,
            if (descansando) "DESCANSO" else "EM SÉRIE · ${idx + 1}/${lista.size}")
        // cronômetro nativo da plataforma: conta sozinho
        setChronometer(R.id.cron,
            if (descansando) descansoFim else serieInicio, null, true)
        // During rest, the chronometer counts down to descansoFim. Otherwise it counts up from
        // serieInicio, which after a rest equals the moment the rest ended.
        setChronometerCountDown(R.id.cron, descansando)
        setTextViewText(R.id.resp, resposta)
        // The chip is hidden while no message has been set since iniciar.
        setViewVisibility(R.id.resp, if (resposta.isEmpty()) View.GONE else View.VISIBLE)
    }

    /**
     * Whole loads print without decimals, for example 40.0 becomes "40". Others get one decimal
     * with a Brazilian comma, for example 42.5 becomes "42,5".
     */
    private fun fmt(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString()
        else "%.1f".format(Locale("pt", "BR"), v)
}
