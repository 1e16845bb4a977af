/*
 * Keeps both role records in one JSON document, so saveRole reloads the other role from storage
 * and rewrites the whole document. Vectors are parsed afresh from the secrets store on every
 * childVector or adultVector call. The snapshot flow is seeded once at construction and afterwards
 * changes only through saveRole and clear. Unparseable JSON, a missing role entry or a vector
 * shorter than 8 values all read as no enrolment for that role.
 */
package me.rensalio.xiaotonghua.voiceprint

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.rensalio.xiaotonghua.parent.SecureSecretsStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the child and adult voiceprint embeddings as JSON in the secure secrets store
 * and exposes their enrolment times as a [StateFlow].
 */
class VoiceprintStore(private val secrets: SecureSecretsStore) {
    /**
     * read runs in the constructor, so the flow starts from whatever is stored when the store is
     * built.
     */
    private val _snapshot = MutableStateFlow(read())
    val snapshot: StateFlow<VoiceprintSnapshot> = _snapshot.asStateFlow()

    fun current(): VoiceprintSnapshot = _snapshot.value

    fun childVector(): FloatArray? = loadRole(VoiceprintRole.Child)?.vector
    fun adultVector(): FloatArray? = loadRole(VoiceprintRole.Adult)?.vector

    fun saveRole(role: VoiceprintRole, vector: FloatArray, enrolledAt: Long = System.currentTimeMillis()) {
        // Copied so later changes to the caller's array do not affect the record that is written.
        val record = RoleRecord(vector.copyOf(), enrolledAt)
        // If the other role's stored record cannot be read, it loads as null and the rewrite drops
        // it.
        val childRec = if (role == VoiceprintRole.Child) record else loadRole(VoiceprintRole.Child)
        val adultRec = if (role == VoiceprintRole.Adult) record else loadRole(VoiceprintRole.Adult)
        write(childRec, adultRec)
    }

    fun clear() {
        secrets.clearVoiceprint()
        _snapshot.value = VoiceprintSnapshot()
    }

    private fun read(): VoiceprintSnapshot {
        val child = loadRole(VoiceprintRole.Child)
        val adult = loadRole(VoiceprintRole.Adult)
        return VoiceprintSnapshot(
            childEnrolledAt = child?.enrolledAt,
            adultEnrolledAt = adult?.enrolledAt,
        )
    }

    private fun loadRole(role: VoiceprintRole): RoleRecord? {
        val raw = secrets.readVoiceprintJson() ?: return null
        return runCatching {
            val obj = JSONObject(raw)
            val roleObj = obj.optJSONObject(role.key) ?: return@runCatching null
            val vec = roleObj.optJSONArray("vec") ?: return@runCatching null
            // A 4-value vec, for example, returns null, just as a missing role would.
            if (vec.length() < 8) return@runCatching null
            val vector = FloatArray(vec.length()) { i -> vec.getDouble(i).toFloat() }
            // A missing enrolledAt becomes 0, and the role still counts as enrolled in the
            // snapshot.
            RoleRecord(vector, roleObj.optLong("enrolledAt", 0L))
        }.getOrNull()
    }

    private fun write(child: RoleRecord?, adult: RoleRecord?) {
        // With neither role left, storage is cleared instead of holding an empty payload.
        if (child == null && adult == null) {
            secrets.clearVoiceprint()
            _snapshot.value = VoiceprintSnapshot()
            return
        }
        val payload = JSONObject().put("version", 1)
        if (child != null) payload.put("child", encode(child))
        if (adult != null) payload.put("adult", encode(adult))
        secrets.setVoiceprintJson(payload.toString())
        _snapshot.value = VoiceprintSnapshot(
            childEnrolledAt = child?.enrolledAt,
            adultEnrolledAt = adult?.enrolledAt,
        )
    }

    private fun encode(rec: RoleRecord): JSONObject {
        val arr = JSONArray()
        // Each float is widened to double for JSON, and loadRole narrows it back to float.
        for (f in rec.vector) arr.put(f.toDouble())
        return JSONObject()
            .put("dim", rec.vector.size)
            .put("vec", arr)
            .put("enrolledAt", rec.enrolledAt)
    }

    private val VoiceprintRole.key: String
        get() = when (this) {
            VoiceprintRole.Child -> "child"
            VoiceprintRole.Adult -> "adult"
        }

    private data class RoleRecord(val vector: FloatArray, val enrolledAt: Long)
}
