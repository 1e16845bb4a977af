/*
 * Vector math for speaker embeddings: unit-length scaling, cosine similarity, and an averaged
 * voiceprint built from several clips, where average normalizes each input and then the mean
 * again.
 */
package me.rensalio.xiaotonghua.voiceprint

import kotlin.math.sqrt

object SpeakerEmbeddings {

    fun l2Normalize(vector: FloatArray): FloatArray {
        var sum = 0.0
        for (v in vector) sum += v.toDouble() * v
        val norm = sqrt(sum)
        // A near-zero vector (norm below 1e-9) yields an all-zero array of the same size instead
        // of dividing by zero.
        if (norm < 1e-9) return FloatArray(vector.size)
        val out = FloatArray(vector.size)
        val inv = (1.0 / norm)
        for (i in vector.indices) out[i] = (vector[i] * inv).toFloat()
        return out
    }

    /** Cosine similarity in [-1, 1]; expects L2-normalized inputs but handles raw vectors. */
    fun cosine(a: FloatArray, b: FloatArray): Float {
        // Empty or mismatched-length pairs score 0 rather than throwing.
        if (a.isEmpty() || a.size != b.size) return 0f
        var dot = 0.0
        var normA = 0.0
        var normB = 0.0
        for (i in a.indices) {
            val x = a[i].toDouble()
            val y = b[i].toDouble()
            dot += x * y
            normA += x * x
            normB += y * y
        }
        val denom = sqrt(normA) * sqrt(normB)
        if (denom < 1e-9) return 0f
        // The ratio can land slightly outside ±1 through rounding, so it is clamped.
        return (dot / denom).toFloat().coerceIn(-1f, 1f)
    }

    /** Mean vector after L2-normalizing each input, then L2-normalize the mean. */
    fun average(vectors: List<FloatArray>): FloatArray? {
        if (vectors.isEmpty()) return null
        val dim = vectors.first().size
        if (dim <= 0) return null
        // Any dimension mismatch rejects the whole list; normalizing each vector first gives every
        // clip equal weight regardless of loudness.
        if (vectors.any { it.size != dim }) return null
        val sum = DoubleArray(dim)
        for (vec in vectors) {
            val n = l2Normalize(vec)
            for (i in 0 until dim) sum[i] += n[i].toDouble()
        }
        val inv = 1.0 / vectors.size.toDouble()
        val mean = FloatArray(dim)
        for (i in 0 until dim) mean[i] = (sum[i] * inv).toFloat()
        return l2Normalize(mean)
    }
}
