package com.talnovik.triptz.feature.message

import android.net.Uri

/**
 * 记录用户选择但尚未发送的图片附件。
 *
 * uploadedFileIds 记录已上传成功的图片对应的文件 ID。
 */
internal data class PendingImageSend(
    val uris: List<Uri>,
    val uploadedFileIds: Map<String, String> = emptyMap()
)
