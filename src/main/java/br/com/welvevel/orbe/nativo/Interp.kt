/*
 * Holds one parsed utterance as repetition count and load, each null when absent.
 */
package br.com.welvevel.orbe.nativo

data class Interp(val reps: Int?, val carga: Double?)
