package textstyle

import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import w0.l_2
import x0.j1_2

/**
 * Implementation of [CharacterStyle] that uses a [j1_2] to create the underlying shader when [updateDrawState]
 * is invoked. Call [setSize] to define a size for the shader; this must be set prior to drawing, otherwise shader
 * won't be created.
 */
class ShaderSpan(private val shaderBrush: j1_2) : CharacterStyle(), UpdateAppearance {

    private var size: l_2? = null

    /**
     * Assign a size value to be used when creating the shader.
     */
    fun setSize(size: l_2?) {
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
                val shader = shaderBrush.b(size)
                paint.shader = shader
            }
        }
    }
}
