/*
 * Defines top-level Compose Color constants, each an immutable val built from a 32-bit ARGB
 * literal whose leading FF makes it fully opaque. Related values sit together in named families,
 * and from midnightNavy onward every family has the roles base, Container, Ink, Bright, OnBright,
 * Deep and DeepInk. The values hold no state and need no call order; they are only read.
 */
package com.garnevel.core.designsystem.theme

import androidx.compose.ui.graphics.Color

/**
 * Brand colors, neutrals and alternative palettes for the pharmacy POS.
 */
val forestGreen = Color(0xFF0E7A52)      // primary
/**
 * forestGreenDark is lower than forestGreen in every channel (0A/5E/3E vs 0E/7A/52), so it is the
 * darker member of the pair.
 */
val forestGreenDark = Color(0xFF0A5E3E)
val mint = Color(0xFFE8F5EF)
val mintContainer = Color(0xFFD3EBE0)

val amber = Color(0xFFF59E0B)
/**
 * amberDark is lower than amber in every channel (B4/53/09 vs F5/9E/0B).
 */
val amberDark = Color(0xFFB45309)
val amberContainer = Color(0xFFFDE9C8)

val syncGreen = Color(0xFF16A34A)
val warnGround = Color(0xFFFEF6E7)
/**
 * Keep warnInk dark enough to stay readable on warnGround if either value changes.
 */
val warnInk = Color(0xFF7A3E06)          // text on warnGround
val inkBlack = Color(0xFF14201B)
val slateGrey = Color(0xFF5B6B63)
val cardWhite = Color(0xFFFFFFFF)
val tileHairline = Color(0xFFC6D6CE)
val errorRed = Color(0xFFDC2626)

// Audit / verify state
val auditMint = Color(0xFFE9F9F2)
val auditMintContainer = Color(0xFFD2EFE4)

val teal = Color(0xFF00977D)
val tealDark = Color(0xFF006958)
val scannerBlue = Color(0xFF0B81C6)
val navy = Color(0xFF0D344B)

val varianceRed = Color(0xFFD33A3C)

/**
 * The groups at espressoBrown, turmericOrange, wineRed and indigo each hold five values, with one
 * ...Container each, and do not follow the seven-role pattern used further down.
 */
val espressoBrown = Color(0xFF6F4E37)
val espressoDark = Color(0xFF4E372A)
val latteCream = Color(0xFFF4ECE2)
val mochaContainer = Color(0xFFE7D6C3)
val caramel = Color(0xFFC8873E)

val turmericOrange = Color(0xFFD98A2B)
val turmericDark = Color(0xFF9C5E16)
val riceCream = Color(0xFFFBF5E9)
val curryContainer = Color(0xFFF3E0BC)
val chiliRed = Color(0xFFC0492F)

val wineRed = Color(0xFF8C2F39)
val wineDark = Color(0xFF5E1F26)
val linenCream = Color(0xFFF7F1EA)
val blushContainer = Color(0xFFEAD6D4)
val brassGold = Color(0xFFB08D57)

val indigo = Color(0xFF3F4EA8)
val indigoDark = Color(0xFF2A3576)
val slateCanvas = Color(0xFFEEF0F7)
val indigoContainer = Color(0xFFD9DEF2)
val steelBlue = Color(0xFF5B7FB0)

/**
 * forestGreenBright is higher than forestGreen in every channel (13/A0/6E vs 0E/7A/52), and
 * mintAccent is higher again.
 */
val forestGreenBright = Color(0xFF13A06E)
val mintAccent = Color(0xFF35C892)

// Dark surfaces
val inkCanvas = Color(0xFF0C1A15)
val inkSurface = Color(0xFF14241D)
val inkSurfaceVariant = Color(0xFF1E332A)
/**
 * mistGrey and snowWhite are light values grouped with the dark surfaces; both are higher in every
 * channel than inkCanvas (0C/1A/15).
 */
val mistGrey = Color(0xFFA9BBB2)
val snowWhite = Color(0xFFEAF2EE)
/**
 * errorRedDark sits with the dark surfaces and is lighter than errorRed in every channel (F2/6D/6A
 * vs DC/26/26).
 */
val errorRedDark = Color(0xFFF26D6A)

/**
 * The coral family has a Tint but no OnBright or DeepInk; coralTint is higher than coralContainer
 * in every channel (FB/EB/E8 vs F6/DA/D6).
 */
val coralRed = Color(0xFFB24039)
val coralContainer = Color(0xFFF6DAD6)
val coralInk = Color(0xFF7A2621)
val coralTint = Color(0xFFFBEBE8)
val coralBright = Color(0xFFE8776C)
val coralDeep = Color(0xFF5C2420)

/**
 * Example of the role pattern: midnightBright is higher than midnightNavy in every channel
 * (8F/B0/EA vs 1F/3F/75), midnightDeep is lower (1E/2E/4C), and midnightDeepInk (DC/E7/FA) is
 * higher than midnightDeep.
 */
val midnightNavy = Color(0xFF1F3F75)
val midnightContainer = Color(0xFFDCE5F4)
val midnightInk = Color(0xFF13284D)
val midnightBright = Color(0xFF8FB0EA)
val midnightOnBright = Color(0xFF0D1A33)
val midnightDeep = Color(0xFF1E2E4C)
val midnightDeepInk = Color(0xFFDCE7FA)

val cobaltBlue = Color(0xFF1F5FD1)
val cobaltContainer = Color(0xFFDCE7FB)
val cobaltInk = Color(0xFF123B85)
val cobaltBright = Color(0xFF7AA5F5)
val cobaltOnBright = Color(0xFF141B26)
val cobaltDeep = Color(0xFF1A2F57)
val cobaltDeepInk = Color(0xFFC9DAFB)

val mulberryPlum = Color(0xFF7A2B8A)
val mulberryContainer = Color(0xFFF1DEF5)
val mulberryInk = Color(0xFF561D62)
val mulberryBright = Color(0xFFDDA2EC)
val mulberryOnBright = Color(0xFF2A0E33)
val mulberryDeep = Color(0xFF3E1A48)
val mulberryDeepInk = Color(0xFFF3D8FA)

val petrolTeal = Color(0xFF0E5F76)
val petrolContainer = Color(0xFFD6E9F0)
val petrolInk = Color(0xFF073645)
val petrolBright = Color(0xFF6CC0D6)
val petrolOnBright = Color(0xFF062A33)
val petrolDeep = Color(0xFF123F4D)
val petrolDeepInk = Color(0xFFD9F1F7)

val homeTeal = Color(0xFF0F6B66)
/**
 * Pressed appears only in the homeTeal family and is darker than homeTeal (0B524E vs 0F6B66).
 */
val homeTealPressed = Color(0xFF0B524E)
val homeTealContainer = Color(0xFFD3EEEA)
val homeTealInk = Color(0xFF073E3A)
val homeTealBright = Color(0xFF5CC8BC)
val homeTealOnBright = Color(0xFF04211F)
val homeTealDeep = Color(0xFF12403C)
val homeTealDeepInk = Color(0xFFD4F3EE)

val orchidPurple = Color(0xFF904E95)
val orchidContainer = Color(0xFFF1DFF3)
val orchidInk = Color(0xFF5E2B63)
val orchidBright = Color(0xFFDDA6E2)
val orchidOnBright = Color(0xFF2E1231)
val orchidDeep = Color(0xFF45204A)
val orchidDeepInk = Color(0xFFF5DCF7)

val qsrIndigo = Color(0xFF3B3F9C)
val qsrIndigoContainer = Color(0xFFE2E3F6)
val qsrIndigoInk = Color(0xFF23265E)
val qsrIndigoBright = Color(0xFFA9ADF2)
val qsrIndigoOnBright = Color(0xFF15173D)
val qsrIndigoDeep = Color(0xFF2A2D63)
val qsrIndigoDeepInk = Color(0xFFE3E4FB)

val daunMudaGreen = Color(0xFF3A5A0C)
val daunMudaContainer = Color(0xFFE3ECC8)
val daunMudaInk = Color(0xFF23380A)
val daunMudaBright = Color(0xFFC3DF8A)
val daunMudaOnBright = Color(0xFF172606)
val daunMudaDeep = Color(0xFF2E3B12)
val daunMudaDeepInk = Color(0xFFE3EFC6)

/**
 * espressoRoast is a separate family from espressoBrown, and its base is lower in every channel
 * (5B/3A/29 vs 6F/4E/37).
 */
val espressoRoast = Color(0xFF5B3A29)
val espressoRoastContainer = Color(0xFFF1E4DA)
val espressoRoastInk = Color(0xFF3B2418)
val espressoRoastBright = Color(0xFFD9B49C)
val espressoRoastOnBright = Color(0xFF2A1A11)
val espressoRoastDeep = Color(0xFF3D2A1F)
val espressoRoastDeepInk = Color(0xFFF3E3D7)
