/*
 * Builds chip drawables that show a mention inline in edited text, and resolves each mention's
 * avatar icon. createMentionChip returns a chip at once with a placeholder icon. It then launches
 * a coroutine in the caller's scope that asks getAvatarDrawable for the real icon and swaps it in.
 * getAvatarDrawable checks a shared per-username cache, then loads the avatar URL through the
 * given Coil loader, falling back to a generated or placeholder drawable; any non-null result is
 * cached.
 */
package app.mentions

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources
import app.feed.video.Mention
import resources.R.dimen as DimenRes
import resources.R.drawable as DrawableRes
import coil.ImageLoader
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.google.android.material.chip.ChipDrawable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ui.util.AvatarPalette
import util.truncate

internal object MentionChipUtil {
    /**
     * Keyed by username and never cleared, so the first drawable resolved for a username, fallback
     * included, is reused on every later call.
     */
    @Transient
    private val drawableCache = mutableMapOf<String, Drawable>()

    private fun loadFallbackDrawable(
        context: Context,
        mention: Mention,
    ): Drawable? {
        val size = context.resources.getDimensionPixelSize(DimenRes.AVATAR_SIZE)
        return AvatarPalette.drawableFactory(mention.displayName, size)
            ?: AppCompatResources.getDrawable(context, DrawableRes.PLACEHOLDER)
    }

    fun createMentionChip(
        context: Context,
        mention: Mention,
        ctxScope: CoroutineScope,
        imageLoader: ImageLoader,
    ): ChipDrawable =
        ChipDrawable.createFromResource(context, R.xml.mention_chip).apply {
            chipIcon = context.getDrawable(DrawableRes.PLACEHOLDER)
            text = mention.displayName.truncate(30)
            setTextAppearanceResource(R.style.MentionChipText)
            // ImageSpan sizes and draws the drawable by its bounds, so they are set here to the
            // chip's intrinsic size.
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            ctxScope.launch {
                getAvatarDrawable(context, mention, imageLoader).also { drawable ->
                    chipIcon = drawable
                }
            }
        }

    suspend fun getAvatarDrawable(
        context: Context,
        mention: Mention,
        imageLoader: ImageLoader,
    ): Drawable? {
        // A cache hit returns early; a null outcome is never stored, so a mention that got no
        // drawable is tried again on the next call.
        drawableCache[mention.username]?.let {
            return it
        }
        return if (mention.avatarUrl == null) {
            loadFallbackDrawable(context, mention)
        } else {
            ImageRequest
                .Builder(context)
                .data(mention.avatarUrl)
                .transformations(CircleCropTransformation())
                .build()
                .let { request ->
                    (
                        imageLoader
                            .execute(request)
                            .drawable ?: loadFallbackDrawable(context, mention)
                    )
                }
        }?.also { drawableCache[mention.username] = it }
    }
}
