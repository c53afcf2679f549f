/*
 * Forwards workspace user actions to the member workspace model. Verification edits copy the
 * current verification with one field replaced and capped in length. Product paging and the
 * product files screen use values from the current draft. Product and submission edits pass the
 * field's name with the new text, and the file picker is opened through the stored chooser
 * launcher.
 */
package com.dorvaren.android.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.dorvaren.android.AppModel
import com.dorvaren.android.MemberModel
import com.dorvaren.android.MemberRoute
import com.dorvaren.android.MemberWorkspaceModel
import com.dorvaren.android.data.EditorField
import com.dorvaren.android.data.MemberVerification
import com.dorvaren.android.data.ProductDraft

// Content lambda of MemberWorkspace: the state it captures, and the handlers it uses to
// update verification, product and submission data and to launch the file chooser.
internal class MemberWorkspaceHandlers(
    private val model: MemberWorkspaceModel,
    private val zh: Boolean,
    private val app: AppModel,
    private val me: MemberModel,
    private val close: () -> Unit,
    private val body: String,
    private val confirmTextDelegate: MutableState<String>,
    private val confirmDelegate: MutableState<() -> Unit>,
    private val chooser: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    /**
     * Picks the accepted MIME types from the current route feature and upload role, then opens the
     * chooser with them.
     */
    private fun pickImageTypes() {
        // Personal files and the three image roles are restricted to images.
        val image = model.route.feature == "files" || model.uploadRole in setOf("product_image", "logo", "cover")
        chooser.launch(
            if (image) arrayOf("image/jpeg", "image/png", "image/webp") else {
                // Outside the image-only cases, the same three image types are offered plus PDF.
                arrayOf(
                    "image/jpeg",
                    "image/png",
                    "image/webp",
                    "application/pdf"
                )
            }
        )
    }

    /**
     * take keeps at most 150 characters, so a 200-character title is stored as its first 150.
     */
    private fun limitVerificationFirst(verification: MemberVerification, it: String) =
        model.editVerification(verification.copy(title = it.take(150)))

    private fun limitVerificationSecond(verification: MemberVerification, it: String) =
        model.editVerification(verification.copy(issuer = it.take(190)))

    /**
     * Uppercases before truncating, so "deu" becomes "DE" and "d" stays "D".
     */
    private fun uppercaseVerificationThird(verification: MemberVerification, it: String) =
        model.editVerification(verification.copy(country = it.uppercase().take(2)))

    private fun limitVerificationFourth(verification: MemberVerification, it: String) =
        model.editVerification(verification.copy(url = it.take(700)))

    /**
     * Reloads with the draft's previous page value passed as productPage.
     */
    private fun reloadPrevious(app: AppModel, draft: ProductDraft) =
        model.reload(app, productPage = draft.previous)

    private fun reloadNext(app: AppModel, draft: ProductDraft) =
        model.reload(app, productPage = draft.next)

    /**
     * The model receives the field by name, not the EditorField itself.
     */
    private fun updateProductField(field: EditorField, it: String) =
        model.editProduct(field.name, it)

    /**
     * Opens a "productFiles" route for this draft's id.
     */
    private fun openProductFiles(app: AppModel, draft: ProductDraft) =
        model.open(MemberRoute("productFiles", draft.id), app)

    private fun updateSubmissionField(field: EditorField, it: String) =
        model.editSubmission(field.name, it)
}
