// Stand-in for Tauri's Android runtime (app.tauri.*), which loads the plugin in the app and is
// served by no registry here: only the annotations the plugin uses.
package app.tauri.annotation

/** Names the plugin's permission aliases; Plugin.requestPermissionForAliases reads it. */
@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin(val permissions: Array<Permission> = [])

@Target()
annotation class Permission(val alias: String, val strings: Array<String>)

/** A method that JS calls by its name. */
@Target(AnnotationTarget.FUNCTION)
annotation class Command

/** Receives (Invoke, ActivityResult) once an activity started by startActivityForResult returns. */
@Target(AnnotationTarget.FUNCTION)
annotation class ActivityCallback

/** Receives (Invoke) once Android has answered requestPermissionForAliases. */
@Target(AnnotationTarget.FUNCTION)
annotation class PermissionCallback
