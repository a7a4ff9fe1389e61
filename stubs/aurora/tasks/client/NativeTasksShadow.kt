// Stands in for the native library aurora_tasks_client behind io.github.quatetix.tasks.NativeTasks.
package aurora.tasks.client

import io.github.quatetix.tasks.NativeTasks
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = NativeTasks::class, isInAndroidSdk = false)
class NativeTasksShadow {
    @Implementation
    fun execute(path: String, request: String): String = answer(request) { command -> Store.open(path).tx { local(this, command) } }

    /** The CalDAV/WebDAV half; it takes the store's lock (Store.tx) only around its database work. */
    @Implementation
    fun network(path: String, request: String, secret: ByteArray, roots: ByteArray): String =
        answer(request) { command -> networkOp(Store.open(path), command, secret, roots) }

    companion object {
        /** Replaces NativeTasks' static initializer (System.loadLibrary): only creates its INSTANCE. */
        @JvmStatic
        fun __staticInitializer__() {
            val field = NativeTasks::class.java.getDeclaredField("INSTANCE")
            val instance = NativeTasks::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), instance)
        }

        /** {"api":1,"command":{…}} in; {"api":1,"ok":true,"data":…} or {"api":1,"ok":false,"error":{kind, message}} out. */
        internal fun answer(request: String, body: (JSONObject) -> JSONObject): String {
            val reply = JSONObject().put("api", 1)
            try {
                val json = JSONObject(request)
                if (json.optInt("api") != 1) fail("unsupported", "Unsupported protocol version ${json.opt("api")}")
                reply.put("data", body(json.getJSONObject("command"))).put("ok", true)
            } catch (error: Exception) {
                val kind = when (error) {
                    is Failure -> error.kind
                    is org.json.JSONException -> "invalid"
                    is android.database.SQLException -> "database"
                    else -> "internal"
                }
                reply.put("ok", false).put("error", JSONObject().put("kind", kind).put("message", error.message ?: error.toString()))
            }
            return reply.toString()
        }
    }
}
