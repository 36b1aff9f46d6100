/*
 * Which guidance PromptContainer shows: offline, add value or buy a ticket.
 */
package com.cynenix.rider.transitcard.ui

enum class PromptState { OFFLINE, ADD_VALUE, BUY_TICKET }
