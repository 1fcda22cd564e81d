package com.rensavio.launcher.touch

/** What a control draws and sends. */
object TouchGamepadSprite {
    /** The body of a button, which picks its art from [TouchGamepadSkin.art]. */
    enum class Body { CIRCLE, WIDE }

    sealed class Skin {
        /** A button sending [code]; [art] overrides the skin's art for its [body]. */
        data class Button(val code: Int, val art: TouchGamepadSkin.Art?, val label: String, val body: Body) : Skin()

        /**
         * A stick sending its axes from [code]; [art] overrides the skin's stick art. A touch inside
         * [grace] (a fraction of the radius) sends centre. With [floating] the stick centres where
         * the touch lands.
         */
        data class Stick(val code: Int, val pressCode: Int?, val art: TouchGamepadSkin.StickArt?, val floating: Boolean, val grace: Float) : Skin()

        /** A d-pad sending [code] and its four directions. */
        data class Cross(val code: Int) : Skin()
    }
}
