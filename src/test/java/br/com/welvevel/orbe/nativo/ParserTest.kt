/*
 * Tests Parser.interpretar, which turns a typed or spoken Portuguese phrase into Interp(reps,
 * carga), either of them null when missing.
 */
package br.com.welvevel.orbe.nativo

import org.junit.Assert.assertEquals
import org.junit.Test

class ParserTest {
    private fun le(fala: String) = Parser.interpretar(fala)

    @Test fun digitosComVirgulaOuPonto() {
        assertEquals(Interp(8, 42.5), le("8 com 42,5"))
        assertEquals(Interp(10, 37.5), le("10 com 37.5"))
        assertEquals(Interp(9, null), le("9"))
    }

    @Test fun numerosPorExtenso() {
        assertEquals(Interp(29, null), le("vinte e nove vezes"))
        // The number after "com" is the carga.
        assertEquals(Interp(14, 3.0), le("catorze com três"))
        // only units 1 to 9 join a tens word
        assertEquals(Interp(20, null), le("vinte e dez"))
    }

    @Test fun cargaPorComCargaKgOuQuilo() {
        // The "kg" suffix marks the carga even when it comes before the reps.
        assertEquals(Interp(12, 60.0), le("60kg 12 vezes"))
        assertEquals(Interp(20, 80.0), le("oitenta quilos vinte vezes"))
        assertEquals(Interp(10, 50.0), le("carga 50 e 10 repetições"))
    }

    @Test fun repsSaoOPrimeiroInteiroDe1a99QueNaoECarga() {
        assertEquals(Interp(null, 100.0), le("com 100"))
        // 0 and 120 fall outside 1–99 and 8,5 is not a whole number, so 7 is the reps.
        assertEquals(Interp(7, null), le("0 ou 120 ou 8,5 ou 7"))
        assertEquals(Interp(null, null), le("quanto falta para acabar?"))
    }
}
