/*
 * Forwards each call to ImApi and unwraps the response with requireData, or with requireSuccess
 * for the read markers. Callers therefore get ImBootstrap, paged results or message items rather
 * than raw responses.
 */
package com.talnovik.triptz.feature.im

import com.talnovik.triptz.core.network.MultipartUploadParts
import com.talnovik.triptz.core.network.PagedResult
import com.talnovik.triptz.core.network.requireSuccess

class ImRepository(
  private val api: ImApi,
) {
  suspend fun getBootstrap(): ImBootstrap =
    api.getBootstrap().requireData()

  suspend fun getImagePolicy(): ImImagePolicy =
    api.getImagePolicy().requireData()

  /**
   * The clientMessageId is sent as its own text part beside the file part, and maxBytes is handed
   * to filePart along with the bytes.
   */
  suspend fun uploadImage(
    clientMessageId: String,
    fileName: String,
    mimeType: String?,
    bytes: ByteArray,
    maxBytes: Long,
  ): ImImageUploadResult =
    api.uploadImage(
      clientMessageId = MultipartUploadParts.textPart(clientMessageId),
      file = MultipartUploadParts.filePart(
        fileName = fileName,
        mimeType = mimeType,
        bytes = bytes,
        maxBytes = maxBytes,
      ),
    ).requireData()

  /**
   * By default the first page is requested with 20 items, and a null keyword is passed through
   * unchanged.
   */
  suspend fun getMyImConversations(
    keyword: String? = null,
    page: Int = 1,
    pageSize: Int = 20,
  ): PagedResult<ImConversationListItem> =
    api.getMyImConversations(keyword = keyword, page = page, pageSize = pageSize).requireData()

  /**
   * Both before-parameters default to null and are forwarded with page and pageSize unchanged.
   */
  suspend fun getMyImMessages(
    id: String,
    page: Int = 1,
    pageSize: Int = 20,
    beforeSentAtUtc: String? = null,
    beforeMessageId: String? = null,
  ): PagedResult<ImMessageListItem> =
    api.getMyImMessages(
      id = id,
      page = page,
      pageSize = pageSize,
      beforeSentAtUtc = beforeSentAtUtc,
      beforeMessageId = beforeMessageId,
    ).requireData()

  /**
   * mergeImMessages matches entries by a non-blank clientMessageId, so reusing the same id lets
   * the returned message replace a local entry that carries it.
   */
  suspend fun sendMyImMessage(
    id: String,
    content: String,
    clientMessageId: String,
  ): ImMessageListItem =
    api.sendMyImMessage(
      id = id,
      request = SendMyImMessageRequest(
        content = content,
        clientMessageId = clientMessageId,
      ),
    ).requireData()

  /**
   * Sends file ids instead of bytes, in the order given, together with the clientMessageId.
   */
  suspend fun sendMyImImageMessage(
    id: String,
    clientMessageId: String,
    fileIds: List<String>,
  ): ImMessageListItem =
    api.sendMyImImageMessage(
      id = id,
      request = SendMyImImageMessageRequest(
        clientMessageId = clientMessageId,
        fileIds = fileIds,
      ),
    ).requireData()

  suspend fun markMyImConversationRead(
    id: String,
  ) {
    // Nothing is returned; the response is only checked with requireSuccess.
    api.markMyImConversationRead(id).requireSuccess()
  }

  suspend fun markMyImConversationReadThrough(
    id: String,
    messageId: String,
  ) {
    // Like markMyImConversationRead, but it also sends messageId; both arguments are passed by
    // position.
    api.markMyImConversationReadThrough(
      id,
      messageId,
    ).requireSuccess()
  }
}
