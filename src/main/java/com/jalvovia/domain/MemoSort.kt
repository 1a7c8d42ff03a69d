/*
 * Four memo orderings: modified or created time, each descending or ascending.
 */
package com.jalvovia.domain

enum class MemoSort { MODIFIED_DESC, MODIFIED_ASC, CREATED_DESC, CREATED_ASC }
