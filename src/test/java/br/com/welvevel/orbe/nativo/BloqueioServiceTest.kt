/*
 * Tests BloqueioService under Robolectric against a local HttpServer on a free port, reading what
 * the lock screen shows through tela on the posted notification's RemoteViews. Every test starts
 * with iniciar, which builds the service from an ACAO_INICIAR intent whose JSON payload holds the
 * server url, token "tk", the exercise list and an index. Later taps reuse the same controller sc
 * through tocar or falar. Each request the service makes is kept in pedidos, and codigo sets the
 * status of every reply, so a test can turn on failures partway through.
 */
package br.com.welvevel.orbe.nativo

import android.app.Notification
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.widget.Chronometer
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BloqueioServiceTest {
    /** The app's server: keeps each request's path, Authorization and body, and answers [codigo]. */
    private val pedidos = ArrayList<Triple<String, String?, String>>()
    /**
     * Status of every reply. A test may change it at any point; 500 makes the series save fail.
     */
    private var codigo = 201
    /**
     * Port 0 lets the OS choose a free port, which url then reads back. Each test instance starts
     * its own server, and parar stops it.
     */
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { t ->
            pedidos.add(Triple(t.requestURI.path, t.requestHeaders.getFirst("Authorization"),
                String(t.requestBody.readAllBytes())))
            // Every path gets the same body; only the falar test expects its resposta text on
            // screen.
            val b = """{"resposta":"Faltam 2 séries."}""".toByteArray()
            // The length is counted in bytes, not chars: the é takes two bytes in UTF-8.
            t.sendResponseHeaders(codigo, b.size.toLong()); t.responseBody.write(b); t.close()
        }
        start()
    }
    private val url = "http://127.0.0.1:${servidor.address.port}/"
    /**
     * Set by iniciar, and used by tocar, falar and the stop test, so iniciar must run first. A
     * second iniciar replaces it with a new service.
     */
    private lateinit var sc: ServiceController<BloqueioService>

    @After fun parar() = servidor.stop(0)

    private fun exercicios(vararg e: String) = e.joinToString(",", "[", "]")
    /**
     * feitas defaults to 0 and every exercise rests 60 s, which is why the rest test idles 61 s.
     */
    private fun ex(id: Int, nome: String, carga: Double, series: Int, feitas: Int = 0) =
        """{"id":$id,"nome":"$nome","carga":$carga,"series":$series,"feitas":$feitas,"descanso_s":60}"""

    /**
     * base lets a test point the service at a port where nothing listens.
     */
    private fun iniciar(lista: String, indice: Int = 0, base: String = url): Notification {
        val payload = """{"url":"$base","token":"tk","exercicios":$lista,"indice":$indice}"""
        sc = Robolectric.buildService(BloqueioService::class.java,
            Intent().setAction(BloqueioService.ACAO_INICIAR).putExtra("payload", payload)).create().startCommand(0, 1)
        // The start must post its notification before startCommand returns, hence the !!.
        return notificacao()!!
    }

    /** Taps action [n] of the posted notification; Concluí gets [resposta] typed into its reply. */
    private fun tocar(n: Int, resposta: String? = null): Notification? {
        val antes = notificacao()
        sc.withIntent(if (resposta == null) acao(n) else digitar(n, resposta)).startCommand(0, 2)
        // Plain taps are read at once, while typed replies wait for a notification other than
        // antes.
        return if (resposta == null) notificacao() else esperarOutra(antes)
    }

    @Test fun iniciarMostraOTreinoNaTelaDeBloqueio() {
        val n = iniciar(exercicios(ex(1, "Supino", 40.0, 3), ex(2, "Remada", 30.0, 3)))
        assertEquals("orbe_treino", n.channelId)
        assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility)
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Fields are title, "Série done+1 de series · carga", state with exercise position, no
        // reply line, and a chronometer counting up.
        val esperado = Tela("Supino", "Série 1 de 3 · 40 kg", "EM SÉRIE · 1/2", null, false)
        assertEquals(esperado, tela(n.contentView))
        assertEquals(esperado, tela(n.bigContentView))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test fun indiceFicaDentroDaListaEContaAsFeitas() {
        val n = iniciar(exercicios(ex(1, "Supino", 40.0, 3), ex(2, "Remada", 30.0, 4, feitas = 2)), indice = 7)
        // Index 7 lies past a two-item list, so the service shows the last exercise (2/2), and
        // feitas = 2 makes this series the 3rd of 4.
        assertEquals(Tela("Remada", "Série 3 de 4 · 30 kg", "EM SÉRIE · 2/2", null, false), tela(n.contentView))
    }

    @Test fun cargaMudaDe2e5SemFicarNegativa() {
        iniciar(exercicios(ex(1, "Supino", 1.0, 3)))
        // Action 0 lowers 1 kg by 2.5, which stops at 0 rather than -1.5. Action 1 then gives 2.5,
        // written with a decimal comma.
        assertEquals("Série 1 de 3 · 0 kg", tela(tocar(0)!!.contentView).sub)
        assertEquals("Série 1 de 3 · 2,5 kg", tela(tocar(1)!!.contentView).sub)
    }

    @Test fun concluiDigitadoSalvaASerieEComecaODescanso() {
        iniciar(exercicios(ex(7, "Supino", 40.0, 3), ex(8, "Remada", 30.0, 3)))
        // Action 2 is Concluí; "8 com 42,5" is read as 8 reps at 42.5 kg.
        val n = tocar(2, "8 com 42,5")!!
        // single() also proves that exactly one request was made.
        val (caminho, auth, corpo) = pedidos.single()
        assertEquals("/v1/serie" to "Bearer tk", caminho to auth)
        JSONObject(corpo).let { assertEquals(listOf(7L, 42.5, 8), listOf(it.getLong("exercicio_id"), it.getDouble("carga"), it.getInt("reps"))) }
        // The saved carga replaces the old 40 kg, and the chronometer now counts down for the
        // rest.
        assertEquals(Tela("Supino", "Descanso · 42,5 kg", "DESCANSO", "Série salva: 8 × 42,5 kg.", true), tela(n.contentView))
        // Once the rest is over, the next series counts up from the rest's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // After the rest, action 1 raises 42.5 to 45 for series 2 of 3, and the last reply line
        // stays.
        assertEquals(Tela("Supino", "Série 2 de 3 · 45 kg", "EM SÉRIE · 1/2", "Série salva: 8 × 42,5 kg.", false), tela(tocar(1)!!.contentView))
        assertEquals(cronometro(n), cronometro(notificacao()!!))
        // Before Android 12 the reply reaches the service too.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static final field. Overwriting it makes the service see API 30; the
        // finally block puts back the runner's value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            iniciar(exercicios(ex(7, "Supino", 40.0, 3)))
            // "9" alone keeps the current 40 kg.
            assertEquals("Série salva: 9 × 40 kg.", tela(tocar(2, "9")!!.contentView).resp)
        } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
    }

    private fun cronometro(n: Notification): Long {
        val app = RuntimeEnvironment.getApplication()
        // The cron base is not part of Tela, so it is read by inflating the view into a throwaway
        // layout.
        return n.contentView.apply(app, FrameLayout(app)).findViewById<Chronometer>(R.id.cron).base
    }

    @Test fun falhaOuTextoSemRepsDeixaASeriePendente() {
        iniciar(exercicios(ex(1, "Supino", 40.0, 3)))
        assertEquals("Não entendi as repetições. Digite só o número.", tela(tocar(2, "pronto")!!.contentView).resp)
        // From here on the server answers 500: the series stays 1 of 3, not in rest, and the reply
        // line gives the status.
        codigo = 500
        assertEquals(Tela("Supino", "Série 1 de 3 · 40 kg", "EM SÉRIE · 1/1", "Falha ao salvar a série (HTTP 500).", false),
            tela(tocar(2, "9")!!.contentView))
        // The port is bound and released at once, so nothing listens on it and the request cannot
        // connect.
        val fechada = ServerSocket(0).use { it.localPort }
        iniciar(exercicios(ex(1, "Supino", 40.0, 3)), base = "http://127.0.0.1:$fechada")
        assertEquals("Sem conexão: série não salva.", tela(tocar(2, "9")!!.contentView).resp)
    }

    @Test fun ultimaSerieDoExercicioPassaAoProximoEAUltimaConclui() {
        // Supino has 1 of 2 series done, so one save finishes it and moves on to Remada.
        iniciar(exercicios(ex(1, "Supino", 40.0, 2, feitas = 1), ex(2, "Remada", 30.0, 1)))
        assertEquals(Tela("Remada", "Série 1 de 1 · 30 kg", "EM SÉRIE · 2/2", "Série salva: 9 × 40 kg.", false),
            tela(tocar(2, "9")!!.contentView))
        // The last series of the last exercise ends the workout: the notification is no longer
        // ongoing and the service stops itself.
        val fim = tocar(2, "10")!!
        assertEquals("Dungeon concluída", fim.extras.getString(Notification.EXTRA_TITLE))
        assertFalse(fim.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(shadowOf(sc.get()).isStoppedBySelf)
    }

    /** Taps Falar and says [fala]; the service gets the result. */
    private fun falar(fala: String): Notification? {
        val antes = notificacao()
        sc.withIntent(falarNaTela(fala)).startCommand(0, 3)
        return esperarOutra(antes)
    }

    @Test fun falarRegistraRepsFaladasOuPerguntaAoSistema() {
        iniciar(exercicios(ex(3, "Agachamento", 60.0, 3)))
        reconhecedor()
        // Spoken reps and carga are saved just like typed ones.
        assertEquals(Tela("Agachamento", "Descanso · 62,5 kg", "DESCANSO", "Série salva: 12 × 62,5 kg.", true),
            tela(falar("doze com 62,5 quilos")!!.contentView))
        // A phrase with no reps goes to the server as a question, and its resposta is shown.
        assertEquals("Faltam 2 séries.", tela(falar("quanto falta?")!!.contentView).resp)
        // Index 1, because pedidos[0] is the series save above.
        assertEquals(Triple("/v1/sistema/falar", "Bearer tk", "quanto falta?"),
            pedidos[1].let { Triple(it.first, it.second, JSONObject(it.third).getString("texto")) })
    }

    @Test fun pararTiraANotificacao() {
        iniciar(exercicios(ex(1, "Supino", 40.0, 3)))
        // Stopping removes the notification and the service stops itself.
        sc.withIntent(Intent().setAction(BloqueioService.ACAO_PARAR)).startCommand(0, 2)
        assertNull(notificacao())
        assertTrue(shadowOf(sc.get()).isStoppedBySelf)
    }
}
