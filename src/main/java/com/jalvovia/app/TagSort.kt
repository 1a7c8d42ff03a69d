/*
 * Tag orderings: by name or by count, each ascending or descending.
 */
package com.jalvovia.app

enum class TagSort {
    NAME_ASC,
    NAME_DESC,
    COUNT_DESC,
    COUNT_ASC,
}
