/*
 * Five compliance states, with Unknown kept separate from NoDocuments and Ok.
 */
package com.garnevel.core.stockops

enum class ConsignmentCompliance { Ok, ExpiringSoon, Expired, NoDocuments, Unknown }
