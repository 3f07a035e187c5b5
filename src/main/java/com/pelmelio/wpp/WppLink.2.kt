package com.pelmelio.wpp

// -----------------------------------------------------------------------------
// Watch-side WPP link constants and helpers.
// -----------------------------------------------------------------------------

const val CMD_WATCH_INITIATED: Int = 0xC000
/**
 * 0x4000 is 0xC000 with its top bit cleared, so the two command codes differ only in bit 15.
 */
const val CMD_WATCH_REQUEST: Int = 0x4000
/**
 * A reply holding only this structure type still counts as empty in isEmptyReply.
 */
const val ST_END_OF_TRANSMISSION: Int = 0x100

/**
 * Number of list entries sent per batch.
 */
const val LIST_BATCH: Int = 8

/**
 * True when the reply carries no structures, or only end-of-transmission
 * structures.
 */
val Message.isEmptyReply: Boolean
    get() = structures.isEmpty() || structures.all { it.type == ST_END_OF_TRANSMISSION }
