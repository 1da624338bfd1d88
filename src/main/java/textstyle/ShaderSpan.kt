package textstyle

import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ShaderBrush

/**
 * Implementation of [CharacterStyle] that uses a [ShaderBrush] to create the underlying shader when [updateDrawState]
 * is invoked. Call [setSize] to define a size for the shader; this must be set prior to drawing, otherwise shader
 * won't be created.
 */
class ShaderSpan(private val shaderBrush: ShaderBrush) : CharacterStyle(), UpdateAppearance {

    private var size: Size? = null

    /**
     * Assign a size value to be used when creating the shader.
     */
    fun setSize(size: Size?) {
        // Passing null stops later draws from building a shader.
        this.size = size
    }

    /**
     * Builds a new shader from the brush on every call.
     */
    override fun updateDrawState(paint: TextPaint?) {
        if (paint != null) {
            // With no size set, the paint's existing shader is left as it is.
            size?.let { size ->
                val shader = shaderBrush.createShader(size)
                paint.shader = shader
            }
        }
    }
}
