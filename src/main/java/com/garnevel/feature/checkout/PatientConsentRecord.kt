package com.garnevel.feature.checkout

import com.garnevel.core.model.Customer
import com.garnevel.core.model.PatientConsent
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Builds the [PatientConsent] record for a pharmacy PDPA consent decision recorded
 * by staff at the counter, and reduces a consent ledger to the current outcome.
 */
object PatientConsentRecord {
    /** The consent type a pharmacy PDPA record stands for ([PatientConsent.consentType]). */
    const val CONSENT_TYPE = "PDPA"

    /** Notice version the counter wording is anchored to. */
    const val PDPA_NOTICE_VERSION = "pdpa-counter-notice-v1"

    /** How consent was captured when the patient agreed at the counter. */
    const val HOW_ASKED_AGREED = "asked at the counter and agreed, recorded by staff"

    /** How consent was captured when the patient declined at the counter. */
    const val HOW_ASKED_DECLINED = "asked at the counter and declined, recorded by staff"

    /** How consent was captured when it was explained and agreed at registration. */
    const val HOW_AT_REGISTRATION = "explained at registration and agreed, recorded by staff"

    /**
     * Reduce a patient's consent ledger to the effective current consent: the outcome
     * of the most recently captured non-revoked record ("latest wins"). Returns false
     * when there is no such record.
     */
    fun latestGranted(decisions: List<PatientConsent>): Boolean =
        decisions
            .filter { it.revokedAt == null }
            .maxByOrNull { it.consentedAt?.toInstant() ?: Instant.MIN }
            ?.isGranted ?: false

    /** The pharmacy record's scope string: patient health data for safe dispensing. */
    fun scope(how: String): String = "Health information (allergies, medicines, dispensing records) kept for safe dispensing; notice $PDPA_NOTICE_VERSION; $how"

    /**
     * Build the consent row for [patient]'s outcome. The identifier snapshot prefers
     * MyKad, then a national ID (with its [Customer.nationalIdType]), then a passport,
     * else null. [PatientConsent] holds no note, so [note] is not kept.
     */
    fun build(
        id: UUID,
        patient: Customer,
        granted: Boolean,
        how: String,
        recordedById: UUID?,
        note: String?,
        at: OffsetDateTime,
    ): PatientConsent {
        // A patient with no usable identifier gets a null type and a null number.
        val (idType, idNumber) = identityOf(patient)
        // The purpose text embeds PDPA_NOTICE_VERSION, so changing that constant changes the text
        // of rows built afterwards.
        return PatientConsent(
            patientConsentId = id,
            customerId = patient.customerId,
            customerName = patient.name,
            consentType = CONSENT_TYPE,
            scope = scope(how),
            isGranted = granted,
            patientIdType = idType,
            patientIdValue = idNumber,
            recordedByEmployeeId = recordedById,
            consentedAt = at,
        )
    }

    /** Document type and value for the identifier snapshot. */
    private fun identityOf(c: Customer): Pair<String?, String?> =
        when {
            // Blank values count as absent, so a blank MyKad number falls through to the next
            // identifier; MyKad wins when several are present.
            !c.icNumber.isNullOrBlank() -> "MyKad" to c.icNumber
            // A null nationalIdType is labelled ThaiNationalId.
            !c.nationalId.isNullOrBlank() -> (c.nationalIdType ?: "ThaiNationalId") to c.nationalId
            // A passport number is always labelled "Passport".
            !c.passportNumber.isNullOrBlank() -> "Passport" to c.passportNumber
            else -> null to null
        }
}
