package me.rensalio.xiaotonghua.parent

import java.security.SecureRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom

/**
 * 配对码：由 LENGTH 位数字组成。
 */
object PairingCode {
    const val LENGTH = 4

    private val secureRandom: Random = SecureRandom().asKotlinRandom()

    /**
     * Each digit is drawn on its own from 0–9, so leading zeros are kept, e.g. "0472".
     */
    fun generate(random: Random = secureRandom): String =
        (1..LENGTH).map { random.nextInt(10) }.joinToString("")

    /** 展示用字符：只保留数字，不足 LENGTH 用占位符补满，超出部分截掉。 */
    fun digits(code: String): List<Char> =
        code.filter { it.isDigit() }
            .padEnd(LENGTH, '·')
            .take(LENGTH)
            .toList()
}

/**
 * 解析儿童端是否已配对：有持久化的 `paired` 标记时以它为准，否则退回旧设备数据的兼容判定。
 *
 * @param storedPaired 持久化的 `paired` 标记（null = 从未写过）
 * @param hasExistingDeviceData 旧设备数据的兼容判定
 */
fun resolveDevicePaired(storedPaired: Boolean?, hasExistingDeviceData: Boolean): Boolean =
    storedPaired ?: hasExistingDeviceData
