// Stand-in for Tauri's Android runtime (app.tauri.*): one call from JS to a @Command.
package app.tauri.plugin

/**
 * Carries the raw JSON args of a call and hands its one outcome to whoever made it (the host):
 * `aoResponder(dados, null)` on resolve, `aoResponder(null, erro)` on reject.
 */
class Invoke(private val rawArgs: String, private val aoResponder: (JSObject?, String?) -> Unit) {
    fun getRawArgs(): String = rawArgs
    fun resolve() = aoResponder(JSObject(), null)
    fun resolve(dados: JSObject) = aoResponder(dados, null)
    fun reject(erro: String) = aoResponder(null, erro)
}
