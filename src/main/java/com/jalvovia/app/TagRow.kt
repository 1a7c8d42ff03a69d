/*
 * Pairs a tag with a path string and an integer count.
 */
package com.jalvovia.app

import com.jalvovia.domain.Tag

data class TagRow(
    val tag: Tag,
    val path: String,
    val count: Int,
)
