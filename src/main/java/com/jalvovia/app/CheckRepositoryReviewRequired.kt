/*
 * Returns the model store's answer to whether repository review is required.
 */
package com.jalvovia.app

internal suspend fun checkRepositoryReviewRequired(
    model: EditorModel
): Boolean = model.store.repositoryReviewRequired()
