package com.garnevel.core.designsystem.theme

import androidx.compose.ui.graphics.Color

/**
 * Brand colors, neutrals and alternative palettes for the pharmacy POS.
 */
val ForestGreen = Color(0xFF0E7A52)      // primary
/**
 * Literals are 0xAARRGGBB, so the leading FF means full alpha and every color here is opaque. For
 * example, 0xFF0A5E3E is alpha FF, red 0A, green 5E, blue 3E. Dropping the FF prefix would give
 * alpha 00, a fully transparent color.
 */
val ForestGreenDark = Color(0xFF0A5E3E)
val Mint = Color(0xFFE8F5EF)
val MintContainer = Color(0xFFD3EBE0)

val Amber = Color(0xFFF59E0B)
val AmberDark = Color(0xFFB45309)
val AmberContainer = Color(0xFFFDE9C8)

val SyncGreen = Color(0xFF16A34A)
val WarnGround = Color(0xFFFEF6E7)
/**
 * Keep WarnInk dark enough to stay readable on WarnGround if either value changes.
 */
val WarnInk = Color(0xFF7A3E06)          // text on WarnGround
val InkBlack = Color(0xFF14201B)
val SlateGrey = Color(0xFF5B6B63)
val CardWhite = Color(0xFFFFFFFF)
val TileHairline = Color(0xFFC6D6CE)
val ErrorRed = Color(0xFFDC2626)

// Audit / verify state
val AuditMint = Color(0xFFE9F9F2)
val AuditMintContainer = Color(0xFFD2EFE4)

val Teal = Color(0xFF00977D)
val TealDark = Color(0xFF006958)
val ScannerBlue = Color(0xFF0B81C6)
val Navy = Color(0xFF0D344B)

val VarianceRed = Color(0xFFD33A3C)

val EspressoBrown = Color(0xFF6F4E37)
val EspressoDark = Color(0xFF4E372A)
val LatteCream = Color(0xFFF4ECE2)
val MochaContainer = Color(0xFFE7D6C3)
val Caramel = Color(0xFFC8873E)

val TurmericOrange = Color(0xFFD98A2B)
val TurmericDark = Color(0xFF9C5E16)
val RiceCream = Color(0xFFFBF5E9)
val CurryContainer = Color(0xFFF3E0BC)
val ChiliRed = Color(0xFFC0492F)

val WineRed = Color(0xFF8C2F39)
val WineDark = Color(0xFF5E1F26)
val LinenCream = Color(0xFFF7F1EA)
val BlushContainer = Color(0xFFEAD6D4)
val BrassGold = Color(0xFFB08D57)

val Indigo = Color(0xFF3F4EA8)
val IndigoDark = Color(0xFF2A3576)
val SlateCanvas = Color(0xFFEEF0F7)
val IndigoContainer = Color(0xFFD9DEF2)
val SteelBlue = Color(0xFF5B7FB0)

val ForestGreenBright = Color(0xFF13A06E)
val MintAccent = Color(0xFF35C892)

// Dark surfaces
val InkCanvas = Color(0xFF0C1A15)
val InkSurface = Color(0xFF14241D)
val InkSurfaceVariant = Color(0xFF1E332A)
val MistGrey = Color(0xFFA9BBB2)
val SnowWhite = Color(0xFFEAF2EE)
/**
 * ErrorRedDark sits with the dark surfaces and is lighter than ErrorRed in every channel (F2/6D/6A
 * vs DC/26/26).
 */
val ErrorRedDark = Color(0xFFF26D6A)

/**
 * From here on each family uses the same suffix set: base, Container, Ink, Bright, OnBright, Deep
 * and DeepInk. Keep a new family on that set so the families stay interchangeable by name.
 */
val CoralRed = Color(0xFFB24039)
val CoralContainer = Color(0xFFF6DAD6)
val CoralInk = Color(0xFF7A2621)
val CoralTint = Color(0xFFFBEBE8)
val CoralBright = Color(0xFFE8776C)
val CoralDeep = Color(0xFF5C2420)

val MidnightNavy = Color(0xFF1F3F75)
val MidnightContainer = Color(0xFFDCE5F4)
val MidnightInk = Color(0xFF13284D)
val MidnightBright = Color(0xFF8FB0EA)
val MidnightOnBright = Color(0xFF0D1A33)
val MidnightDeep = Color(0xFF1E2E4C)
val MidnightDeepInk = Color(0xFFDCE7FA)

val CobaltBlue = Color(0xFF1F5FD1)
val CobaltContainer = Color(0xFFDCE7FB)
val CobaltInk = Color(0xFF123B85)
val CobaltBright = Color(0xFF7AA5F5)
val CobaltOnBright = Color(0xFF141B26)
val CobaltDeep = Color(0xFF1A2F57)
val CobaltDeepInk = Color(0xFFC9DAFB)

val MulberryPlum = Color(0xFF7A2B8A)
val MulberryContainer = Color(0xFFF1DEF5)
val MulberryInk = Color(0xFF561D62)
val MulberryBright = Color(0xFFDDA2EC)
val MulberryOnBright = Color(0xFF2A0E33)
val MulberryDeep = Color(0xFF3E1A48)
val MulberryDeepInk = Color(0xFFF3D8FA)

val PetrolTeal = Color(0xFF0E5F76)
val PetrolContainer = Color(0xFFD6E9F0)
val PetrolInk = Color(0xFF073645)
val PetrolBright = Color(0xFF6CC0D6)
val PetrolOnBright = Color(0xFF062A33)
val PetrolDeep = Color(0xFF123F4D)
val PetrolDeepInk = Color(0xFFD9F1F7)

val HomeTeal = Color(0xFF0F6B66)
/**
 * Pressed appears only in the HomeTeal family and is darker than HomeTeal (0B524E vs 0F6B66).
 */
val HomeTealPressed = Color(0xFF0B524E)
val HomeTealContainer = Color(0xFFD3EEEA)
val HomeTealInk = Color(0xFF073E3A)
val HomeTealBright = Color(0xFF5CC8BC)
val HomeTealOnBright = Color(0xFF04211F)
val HomeTealDeep = Color(0xFF12403C)
val HomeTealDeepInk = Color(0xFFD4F3EE)

val OrchidPurple = Color(0xFF904E95)
val OrchidContainer = Color(0xFFF1DFF3)
val OrchidInk = Color(0xFF5E2B63)
val OrchidBright = Color(0xFFDDA6E2)
val OrchidOnBright = Color(0xFF2E1231)
val OrchidDeep = Color(0xFF45204A)
val OrchidDeepInk = Color(0xFFF5DCF7)

val QsrIndigo = Color(0xFF3B3F9C)
val QsrIndigoContainer = Color(0xFFE2E3F6)
val QsrIndigoInk = Color(0xFF23265E)
val QsrIndigoBright = Color(0xFFA9ADF2)
val QsrIndigoOnBright = Color(0xFF15173D)
val QsrIndigoDeep = Color(0xFF2A2D63)
val QsrIndigoDeepInk = Color(0xFFE3E4FB)

val DaunMudaGreen = Color(0xFF3A5A0C)
val DaunMudaContainer = Color(0xFFE3ECC8)
val DaunMudaInk = Color(0xFF23380A)
val DaunMudaBright = Color(0xFFC3DF8A)
val DaunMudaOnBright = Color(0xFF172606)
val DaunMudaDeep = Color(0xFF2E3B12)
val DaunMudaDeepInk = Color(0xFFE3EFC6)

val EspressoRoast = Color(0xFF5B3A29)
val EspressoRoastContainer = Color(0xFFF1E4DA)
val EspressoRoastInk = Color(0xFF3B2418)
val EspressoRoastBright = Color(0xFFD9B49C)
val EspressoRoastOnBright = Color(0xFF2A1A11)
val EspressoRoastDeep = Color(0xFF3D2A1F)
val EspressoRoastDeepInk = Color(0xFFF3E3D7)
