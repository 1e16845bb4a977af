@file:JvmName("PairingCodeKt")

package me.rensalio.xiaotonghua.parent

/**
 * 解析儿童端是否已配对：有持久化的 `paired` 标记时以它为准，否则退回旧设备数据的兼容判定。
 *
 * @param storedPaired 持久化的 `paired` 标记（null = 从未写过）
 * @param hasExistingDeviceData 旧设备数据的兼容判定
 */
fun resolveDevicePaired(storedPaired: Boolean?, hasExistingDeviceData: Boolean): Boolean =
    storedPaired ?: hasExistingDeviceData
