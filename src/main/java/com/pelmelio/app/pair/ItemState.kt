/*
 * Four item states, whose declaration order gives ordinals 0 to 3.
 */
package com.pelmelio.app.pair

enum class ItemState {
    PENDING,
    RUNNING,
    DONE,
    FAILED,
}
