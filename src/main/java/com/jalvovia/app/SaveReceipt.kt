/*
 * Holds a memo id, a sequence number, and the memo, which may be null.
 */
package com.jalvovia.app

import com.jalvovia.domain.Memo

data class SaveReceipt(
    val memoId: String,
    val sequence: Long,
    val memo: Memo?,
)
