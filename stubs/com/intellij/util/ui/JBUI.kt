// Host stand-in: theme colours.
package com.intellij.util.ui

import java.awt.Color

object JBUI {
  object CurrentTheme {
    object Validator {
      /**
       * Fixed, whatever the theme.
       */
      fun warningBackgroundColor() = Color(0xFFF4D6)
    }
  }
}
