package app.ads

object AdViewability {
    /**
     * Returns whether the scaled image exceeds the target by no more than twice the scaled
     * safe zone, both in width and in height.
     */
    @JvmStatic
    fun fitsWithinSafeZone(
        imageWidth: Int,
        imageHeight: Int,
        targetWidth: Int,
        targetHeight: Int,
        scale: Float,
        safeZone: Int,
    ): Boolean {
        // The safe zone applies to each side, hence the doubling. With scale 2, safeZone 10, image
        // 110 and target 200: 220 - 200 = 20 <= 40, so it fits. Images smaller than the target
        // always pass.
        val safeX = safeZone * scale * 2
        val scaledWidth = imageWidth * scale
        val scaledHeight = imageHeight * scale
        return scaledWidth - targetWidth <= safeX && scaledHeight - targetHeight <= safeX
    }
}
