/*
 * Turns a spoken Portuguese phrase into a repetition count and a load. tokens lowercases the text
 * and strips accents. It then splits the text into digit runs and words, giving each a numeric
 * value when it is a digit string, a number word, or "tens e unit". interpretar takes the load
 * from a number next to "com", "carga", "kg" or "quilo…". It then takes the first whole number in
 * 1..99 at another position as the repetitions.
 */
package br.com.welvevel.orbe.nativo

import java.text.Normalizer

// Extrai o intento como NÚMEROS da fala crua ("20 vezes com 60",
// "vinte vezes com oitenta quilos").
//
// Estratégia:
//   carga  = número imediatamente antes de "kg"/"quilo…", ou precedido por "com"/"carga"
//   reps   = inteiro plausível (1–99) que NÃO é a carga
object Parser {

    // Tokens numéricos como números; dezenas e unidades por extenso ("dez", "e nove").
    private val unid = listOf("zero","um","uma","dois","duas","tres","quatro","cinco","seis",
        "sete","oito","nove","dez","onze","doze","treze","catorze","quatorze","quinze",
        "dezesseis","dezessete","dezoito","dezenove")
    /**
     * Index-aligned with unid, so unid.indexOf(word) gives the value's position. Both lists have
     * 23 entries, with "uma", "duas" and "quatorze" as variant spellings.
     */
    private val unidVal = listOf(0,1,1,2,2,3,4,5,6,7,8,9,10,11,12,13,14,14,15,16,17,18,19)
    private val dezenas = mapOf("vinte" to 20, "trinta" to 30, "quarenta" to 40,
        "cinquenta" to 50, "sessenta" to 60, "setenta" to 70, "oitenta" to 80, "noventa" to 90)

    private class Token(val txt: String, val num: Double?)
    /**
     * Spaces and symbols are dropped, and "80kg" splits into "80" and "kg".
     */
    private val tok = Regex("\\d+(?:[.,]\\d+)?|\\p{L}+")

    private fun semAcento(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")

    private fun tokens(fala: String): List<Token> {
        val ts = tok.findAll(semAcento(fala)).map { it.value }.toList()
        val out = ArrayList<Token>()
        var i = 0
        while (i < ts.size) {
            val t = ts[i]
            val dez = dezenas[t]
            val uni = unid.indexOf(t)
            when {
                // The comma is turned into a dot so "60,5" parses as 60.5.
                t[0].isDigit() -> out.add(Token(t, t.replace(',','.').toDouble()))
                dez != null -> {
                    // "vinte e nove" → 29
                    val u = if (i + 2 < ts.size && ts[i+1] == "e") unid.indexOf(ts[i+2]) else -1
                    // Only units 1..9 combine, so "vinte e nove" becomes 29. Together with the i++
                    // below, i += 2 skips "e" and "nove". "vinte e dez" stays 20, then "e", then
                    // 10.
                    if (u >= 0 && unidVal[u] in 1..9) { out.add(Token(t, (dez + unidVal[u]).toDouble())); i += 2 }
                    else out.add(Token(t, dez.toDouble()))
                }
                uni >= 0 -> out.add(Token(t, unidVal[uni].toDouble()))
                else -> out.add(Token(t, null))
            }
            i++
        }
        return out
    }

    fun interpretar(fala: String): Interp {
        val ts = tokens(fala)
        var iCarga: Int? = null
        for (i in ts.indices) {
            if (ts[i].num == null) continue
            // The first qualifying number wins. In "20 vezes com 60", 20 has no "com" before it
            // and "vezes" after it, so the load is 60 at index 3.
            if (i > 0 && (ts[i-1].txt == "com" || ts[i-1].txt == "carga")) { iCarga = i; break }
            if (i + 1 < ts.size && (ts[i+1].txt == "kg" || ts[i+1].txt.startsWith("quilo"))) { iCarga = i; break }
        }
        var iReps: Int? = null
        for (i in ts.indices) {
            if (i == iCarga) continue
            val n = ts[i].num ?: continue
            // Accepts only whole values, so 0, 100 and 60.5 are never repetitions. "vinte vezes
            // com oitenta quilos" gives reps 20 and load 80.
            if (n % 1.0 == 0.0 && n >= 1 && n <= 99) { iReps = i; break }
        }
        // iReps is set only where num was non-null, so !! does not throw. The load keeps any
        // decimal part.
        return Interp(iReps?.let { ts[it].num!!.toInt() }, iCarga?.let { ts[it].num })
    }
}
