// Stand-in for Tauri's Android runtime (app.tauri.*): the base class of a plugin that lives on the
// app's activity. The activity hands its results to onActivityResult and onRequestPermissionsResult.
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin

/**
 * Unlike Tauri's own Plugin, this stub has only the activity-result and permission routing: it has
 * no load, trigger, checkPermissions or requestPermissions members.
 */
abstract class Plugin(private val activity: Activity) {
    private val pendentes = HashMap<Int, Pair<Invoke, String>>()
    private var proximoCodigo = 0x7A00

    private fun guardar(invoke: Invoke, callbackName: String): Int {
        pendentes[++proximoCodigo] = invoke to callbackName
        return proximoCodigo
    }

    private fun callback(nome: String, anotacao: Class<out Annotation>) =
        javaClass.methods.first { it.name == nome && it.isAnnotationPresent(anotacao) }

    fun startActivityForResult(invoke: Invoke, intent: Intent, callbackName: String) =
        activity.startActivityForResult(intent, guardar(invoke, callbackName))

    fun requestPermissionForAliases(aliases: Array<String>, invoke: Invoke, callbackName: String) {
        val declaradas = javaClass.getAnnotation(TauriPlugin::class.java).permissions
        val strings = aliases.flatMap { a -> declaradas.first { it.alias == a }.strings.asList() }
        activity.requestPermissions(strings.toTypedArray(), guardar(invoke, callbackName))
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val (invoke, nome) = pendentes.remove(requestCode) ?: return
        callback(nome, ActivityCallback::class.java).invoke(this, invoke, ActivityResult(resultCode, data))
    }

    fun onRequestPermissionsResult(requestCode: Int) {
        val (invoke, nome) = pendentes.remove(requestCode) ?: return
        callback(nome, PermissionCallback::class.java).invoke(this, invoke)
    }
}
