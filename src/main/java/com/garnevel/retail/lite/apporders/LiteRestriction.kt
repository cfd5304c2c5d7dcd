/*
 * Restriction categories used as the values of LiteAppOrderSettings.restricted.
 */
package com.garnevel.retail.lite.apporders

enum class LiteRestriction { Tobacco, Cannabis, Alcohol, Lottery, Gambling, PassThrough }
