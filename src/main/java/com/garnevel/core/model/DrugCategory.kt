/*
 * Lists drug classifications, each exposing a fixed integer cs code through CsEnum.
 */
package com.garnevel.core.model

/**
 * Drug classification, carried as its [cs] value.
 */
enum class DrugCategory(override val cs: Int) : CsEnum {
    /**
     * Codes run from 0 to 11 in declaration order.
     */
    OTC(0),
    GroupC(1),
    GroupB(2),
    GroupA(3),
    DangerousDrug(4),
    PsychotropicSubstance(5),
    YaAntaray(6),
    YaKhuanKumPiset(7),
    NarcoticSchedule3(8),
    HouseholdRemedy(9),
    GppTracked(10),
    Precursor(11),
}
