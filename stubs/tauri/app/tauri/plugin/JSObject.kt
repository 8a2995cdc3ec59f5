// Stand-in for Tauri's Android runtime (app.tauri.*): the object handed back to JS.
package app.tauri.plugin

import org.json.JSONObject

class JSObject : JSONObject() {
    override fun put(name: String, value: Any?): JSObject { super.put(name, value); return this }
}
