/*
 * Three alert levels, declared in order so compareTo ranks INFO below WARNING below URGENT.
 */
package com.pelmelio.alerts

enum class Severity { INFO, WARNING, URGENT }
