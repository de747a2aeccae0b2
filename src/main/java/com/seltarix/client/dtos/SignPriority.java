/*
 * Urgency levels a SignParameter can carry; Normal is its default.
 */
package com.seltarix.client.dtos;

enum SignPriority { Low, Normal, High, Critical }
